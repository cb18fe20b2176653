/*
 * Concrete contact that adds an ordered list of strings, seeded with a group id, plus
 * session-aware status changes, pinned-contact icons and list items for the UI. setStatus consults
 * MessengerController.session before storing the new code. The icon methods and createItem read
 * the shared session maps and UiSettings, and toBytes and fromBytes serialise address, nickname,
 * status message, status and the list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Contact extends AbstractContact
{
	public Vector messages = new Vector(1, 1);
	
	public Contact(final String address, final String nickname, final String groupId)
	{
		super(address, nickname);
		
		// The superclass has already set "" for a null nickname; this replaces it with the
		// stripped address.
		if (nickname == null) this.nickname = super.address;
		if (groupId != null && !groupId.equals("")) this.messages.addElement(groupId);
		
		// Status 1 is OFFLINE.
		this.status = 1;
	}
	
	public final void setStatus(final byte status)
	{
		final ChatSession session = MessengerController.session;
		
		// Compares the new code with the old one, so it must run before super.setStatus; it calls
		// addOnline when entering status 1 and removeOnline when leaving it, and does so only when
		// the address is already in onlineContacts.
		if (session.onlineContacts.containsKey(super.address))
		{
			if (status == 1)
			{
				if (this.status != 1) session.addOnline(this, false, false);
			}
			else
			{
				if (this.status == 1) session.removeOnline(this, false);
			}
		}
		
		super.setStatus(status);
	}
	
	public final boolean isPinned()
	{
		return MessengerController.session.pinnedContacts.containsKey(super.address);
	}
	
	public final ButtonItem getStatusIcon()
	{
		final UiSettings ui = (UiSettings)GameCanvas.settings;
		ButtonItem icon = null;
		
		if (this.isPinned())
		{
			// Pinned contacts get a two-image icon: the offline or online image chosen by status,
			// then the blocked image.
			icon = new ButtonItem(new Image[] {this.status == AbstractContact.OFFLINE ? ui.offlineIcon.images[0] : ui.onlineIcon.images[0], ui.blockedImage});
		}
		else icon = super.getStatusIcon();
		
		return icon;
	}
	
	public final ButtonItem getIconForState(final boolean unreadMessages)
	{
		final ButtonItem statusIcon = this.getStatusIcon();
		Image[] img = null;
		ButtonItem icon = null;
		final UiSettings ui = (UiSettings)GameCanvas.settings;
		
		img = statusIcon.images;
		
		// For a pinned contact, img[1] exists because getStatusIcon built a two-image icon for it;
		// the conversation image is appended after the status images.
		if (this.isPinned())
		{
			icon = new ButtonItem(new Image[] {img[0], img[1], unreadMessages ? ui.inConversationUnreadImage : ui.inConversationImage});
		}
		else
		{
			icon = new ButtonItem(new Image[] {img[0], unreadMessages ? ui.inConversationUnreadImage : ui.inConversationImage});
		}
		
		return icon;
	}
	
	public final FormItem createItem()
	{
		final UiSettings ui = (UiSettings)GameCanvas.settings;
		final FormItem item = new FormItem(ui.onlineIcon.width + ui.contentWidth / 2);
		
		item.setText(this.nickname);
		item.focusedSkin = ui.contactFocusedBg;
		item.selected = true;
		
		// The action is -9 when the contact is blocked, or when it is neither pinned nor in either
		// offline status; otherwise it is 0. Example: an unblocked, unpinned contact with status
		// ONLINE gets -9, and the same contact with OFFLINE gets 0.
		if (MessengerController.session.blockedContacts.containsKey(super.address) || !(this.isPinned() || this.status == AbstractContact.OFFLINE || this.status == AbstractContact.OFFLINE_ACTUAL))
		{
			item.setAction(new Event((byte)-9, (Entity)this));
		}
		else item.setAction(new Event((byte)0, (Entity)this));
		
		return item;
	}
	
	public final FormItem createDetailedItem()
	{
		final FormItem item = this.createItem();
		
		// Appends the status message after " - " only when it is non-empty.
		if (this.statusMessage != null && this.statusMessage.length() > 0) item.setText(this.nickname + " - " + this.statusMessage); 
		
		return item;
	}
	
	public final byte[] toBytes() throws IOException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		
		dos.writeUTF(super.address);
		dos.writeUTF(this.nickname);
		dos.writeUTF(this.statusMessage);
		dos.writeByte(this.status);
		
		dos.writeInt(this.messages.size());
		final Enumeration e = this.messages.elements();
		
		while (e.hasMoreElements())
		{
			dos.writeUTF((String)e.nextElement());
		}
		
		return baos.toByteArray();
	}
	
	public final Contact fromBytes(final byte[] bytes) throws IOException
	{
		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		final DataInputStream dis = new DataInputStream(bais);
		
		super.address = dis.readUTF();
		this.nickname = dis.readUTF();
		this.statusMessage = dis.readUTF();
		this.status = dis.readByte();
		
		int size = dis.readInt();
		
		// Entries read here are appended after anything already in messages rather than replacing
		// it.
		for (int i = 0; i < size; i++)
		{
			this.messages.addElement(dis.readUTF());
		}
		
		return this;
	}
}
