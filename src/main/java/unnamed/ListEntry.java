package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Presence entry for the contact list; status 1 is treated as offline throughout.
 */
public final class ListEntry extends PresenceItem {

	/**
	 * Extra values associated with this entry
	 */
	public Vector extras = new Vector(1, 1);

	/**
	 * Constructor
	 * 
	 * @param	userId		userId associated with this entry
	 * @param	alias		displayName associated with this entry
	 * @param	lookupURL	Extra value to attach to this entry
	 */
	public ListEntry(String userId, String alias, String lookupURL) {

		super(userId, alias);
		// Without an alias, the userId is shown.
		if(alias == null) displayName = this.userId;

		// Check extra value
		if(lookupURL != null && lookupURL.equals("") == false) extras.addElement(lookupURL);

		// Assume offline state by default
		status = 1;

	}

	/**
	 * Sets the presence status associated with this presence item
	 * 
	 * @param	status		Presence status to set as new status of this presence item
	 */
	public final void setStatus(byte status) {
		
		// Check if contact is added to contact list
		if(ChatController.account.contacts.containsKey(this.userId)) {

			// Resort item in offline list view
			if(status == 1) {
				// Runs before super.setStatus so this.status still holds the old value. Entering
				// status 1 sorts the entry into the offline list, and leaving it sorts the entry
				// into the busy list. Only entries present in contacts are moved.
				if(this.status != 1) ChatController.account.sortIntoOfflineList(this, false, false);
			} else if(this.status == 1) ChatController.account.sortIntoBusyList(this, false);
			
		}
		
		super.setStatus(status);
		
	}

	/**
	 * Checks whether this entry is marked as a blocked one
	 * 
	 * @return		true if marked as blocked, false if not blocked
	 */
	public final boolean isMarked() {
		return ChatController.account.blockedIds.containsKey(this.userId);
	}
	
	/**
	 * @see unnamed.PresenceItem#getIcon()
	 */
	public final ImageStrip getIcon() {

		AppTheme theme = Navigator.theme;

		// Check if blocked
		if(isMarked()) {

			// Marked entries get two images: the first status image, then blockedImage.
			// getStateIcons relies on this count.
			Image images[] = {
				
				status == 1 ? theme.offlineIcon.images[0] : theme.onlineIcon.images[0],
				theme.blockedImage
				
			};

			return new ImageStrip(images);

		} else return super.getIcon();

	}

	/**
	 * Returns the icons of this entry together with the conversation icon
	 * 
	 * @param	hasUnreadMessages	true to use the unread conversation icon
	 */
	public final ImageStrip getStateIcons(boolean hasUnreadMessages) {

		// Index 1 exists only for marked entries, matching getIcon.
		Image images[] = getIcon().images;

		// If blocked
		if(isMarked()) return new ImageStrip(new Image[] {

			images[0],
			images[1],
			hasUnreadMessages ? Navigator.theme.inConversationUnreadImage : Navigator.theme.inConversationImage

		});

		// ... or simply two icons
		else return new ImageStrip(new Image[] {

			images[0],
			hasUnreadMessages ? Navigator.theme.inConversationUnreadImage : Navigator.theme.inConversationImage

		});

	}

	/**
	 * @see unnamed.PresenceItem#buildView()
	 */
	public final FormItem buildView() {

		AppTheme theme = Navigator.theme;

		// Check packed state
		FormItem entry = new FormItem(theme.onlineIcon.height + theme.itemsSeparator / 2);

		// Generic entry
		entry.setLabelText(this.displayName);
		
		// Generic highlighting
		entry.selectedIcon = theme.contactFocusedBackground;
		entry.highlighted = true;

		// Attach command 0 if no conversation exists and the contact is blocked or has status 1 or 8, command -9 otherwise
		if(ChatController.account.conversations.containsKey(this.userId) == false && (isMarked() || status == 1 || status == 8)) entry.setCommand(new Attribute((byte) 0, this));
		else entry.setCommand(new Attribute((byte) -9, this));
		
		return entry;

	}
	
	/**
	 * Builds the view and appends the status message, if any
	 */
	public final FormItem buildDetailView() {

		FormItem entry = buildView();
		
		// Check status message length
		if(statusMessage != null && statusMessage.length() > 0) entry.setLabelText(displayName + " - " + statusMessage);
			
		return entry;
			
	}
	
	/**
	 * Serializes this entry into a byte array
	 */
	public final byte[] serialize() throws IOException {

		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(dataStream);
		// Field order must match deserialize. writeUTF rejects null and strings over 65535 encoded
		// bytes, so statusMessage in particular must be non-null.
		out.writeUTF(this.userId);
		out.writeUTF(this.displayName);
		out.writeUTF(this.statusMessage);
		out.writeByte(this.status);
		out.writeInt(extras.size());
		for(Enumeration e = extras.elements(); e.hasMoreElements(); ) out.writeUTF((String) e.nextElement());
		
		return dataStream.toByteArray();
		
	}

	/**
	 * Restores this entry from a byte array
	 */
	public final ListEntry deserialize(byte buffer[]) throws IOException {

		ByteArrayInputStream dataStream = new ByteArrayInputStream(buffer);
		DataInputStream in = new DataInputStream(dataStream);
		userId = in.readUTF();
		displayName = in.readUTF();
		statusMessage = in.readUTF();
		status = in.readByte();
		
		// Get number of entries
		int size = in.readInt();
		// Extras are appended to those already present, not replaced.
		for(int i = 0; i < size; i++) extras.addElement(in.readUTF());
		
		return this;
		
	}

}
