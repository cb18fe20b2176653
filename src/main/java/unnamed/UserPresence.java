package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents the current user's presence
 */
public final class UserPresence extends PresenceItem {
	public String password = "";

	public boolean autoLogin = false;
	public boolean soundsEnabled = true;
	public boolean showOffline = true;
	public boolean showGroups = true;
	public boolean contactLimitReached = false;

	public Hashtable groups = new Hashtable();
	public Hashtable contacts = new Hashtable();
	public Vector onlineContacts = new Vector();
	public Vector awayContacts = new Vector();
	public Vector busyContacts = new Vector();
	public Vector offlineContacts = new Vector();
	public Hashtable conversations = new Hashtable();	// Active conversations, keyed by the ID of the other user

	public String currentChatId = null;
	public Hashtable blockedIds = new Hashtable();

	public Vector extraAttributes = null;

	public boolean exitAfterLogout = false;
	public boolean pendingBlockChange = false;

	public UserPresence(String id, String displayName) {
		super(id, displayName);
		// A new user starts at status 2, which reads as online, "Available" and AVAILABLE.
		status = 2;
	}

	public final void setUserId(String id) {
		userId = id;
	}

	/**
	 * Inserts the given contact into the online contacts list, to be called only internally
	 * Preserves listing in alphabetical order, case insensitive
	 * @param entry the contact to insert
	 * @param preserve if true, the contact is not looked up or removed from the other lists first
	 */
	public final synchronized void sortIntoOnlineList(ListEntry entry, boolean preserve) {
		int i = -1;

		// With preserve set, nothing is checked or removed: only for an entry on none of the lists.
		if (preserve == false) {
			if (this.onlineContacts.contains(entry) == true)
				return;
			this.awayContacts.removeElement(entry);	// Remove it from the other lists, to be reinserted at the right place
			// The list to clear depends on the mapped entry's current status: 1 clears offline,
			// anything else clears busy. An ID missing from contacts throws NullPointerException.
			if (((ListEntry)this.contacts.get(entry.getUserId())).getStatus() == 1)
				this.offlineContacts.removeElement(entry);
			else
				this.busyContacts.removeElement(entry);
		}

		final String key = entry.getDisplayName().toLowerCase();

		Enumeration e = this.onlineContacts.elements();
		while (e.hasMoreElements() == true) {
			ListEntry item = (ListEntry)e.nextElement();
			i++;
			// Names are compared lowercased with compareTo, so order follows UTF-16 code units,
			// not locale. A name equal to an existing one goes before it.
			if (item.getDisplayName().toLowerCase().compareTo(key) >= 0) {
				this.onlineContacts.insertElementAt(entry, i);
				break;
			}
		}
		// The counter i ends at size - 1 only when nothing was inserted, including on an empty
		// list where it stays -1. For example, with ["amy","zed"] and key "bob", bob goes in at 1
		// and i = 1 is not 2, so nothing is appended.
		if (i == this.onlineContacts.size() - 1)
			this.onlineContacts.addElement(entry);
	}

	/**
	 * Inserts the given contact into the away contacts list, to be called only internally
	 * Also removes it from the other lists
	 * Preserves listing in alphabetical order, case insensitive
	 * @param entry the contact to insert
	 */
	public final synchronized void sortIntoAwayList(ListEntry entry) {
		int i = -1;

		if (this.awayContacts.contains(entry) == true)
			return;
		// Remove it from all the other lists, to be reinserted at the right place
		if (this.onlineContacts.removeElement(entry) == false)
			if (((ListEntry)this.contacts.get(entry.getUserId())).getStatus() == 1)
				this.offlineContacts.removeElement(entry);
			else
				this.busyContacts.removeElement(entry);

		final String key = entry.getDisplayName().toLowerCase();

		Enumeration e = this.awayContacts.elements();
		while (e.hasMoreElements() == true) {
			ListEntry item = (ListEntry)e.nextElement();
			i++;
			if (item.getDisplayName().toLowerCase().compareTo(key) >= 0) {
				this.awayContacts.insertElementAt(entry, i);
				break;
			}
		}
		if (i == this.awayContacts.size() - 1)
			this.awayContacts.addElement(entry);
	}

	/**
	 * Inserts the given contact into the busy contacts list, to be called only internally
	 * Also removes it from the list it was on before
	 * Preserves listing in alphabetical order, case insensitive
	 * @param entry the contact to insert
	 * @param preserve if false, the contact is taken from the offline list, unless a conversation with it is open;
	 *                 if true, it is taken from the away list when its conversation has a positive count, else from the online list
	 */
	public final synchronized void sortIntoBusyList(ListEntry entry, boolean preserve) {
		int i = -1;

		if (preserve == false) {
			if (this.conversations.containsKey(entry.getUserId()) == true)
				return;
			this.offlineContacts.removeElement(entry);
		}
		else
			if (((HistoryLog)this.conversations.get(entry.getUserId())).count > 0)
				this.awayContacts.removeElement(entry);
			else
				this.onlineContacts.removeElement(entry);

		final String key = entry.getDisplayName().toLowerCase();

		Enumeration e = this.busyContacts.elements();
		while (e.hasMoreElements() == true) {
			ListEntry item = (ListEntry)e.nextElement();
			i++;
			if (item.getDisplayName().toLowerCase().compareTo(key) >= 0) {
				this.busyContacts.insertElementAt(entry, i);
				break;
			}
		}
		if (i == this.busyContacts.size() - 1)
			this.busyContacts.addElement(entry);
	}

	/**
	 * Inserts the given contact into the offline contacts list, to be called only internally
	 * Also removes it from the online/busy lists
	 * Preserves listing in alphabetical order, case insensitive
	 * @param entry the contact to insert
	 * @param preserve if true, the contact is not removed from the other lists first
	 * @param preserveUnseen if false, the contact is left alone while a conversation with it is open
	 */
	public final synchronized void sortIntoOfflineList(ListEntry entry, boolean preserve, boolean preserveUnseen) {
		int i = -1;

		if (preserve == false) {
			// The away list is never cleared here, only online and busy.
			if (preserveUnseen == false && this.conversations.containsKey(entry.getUserId()) == true)
				return;
			this.onlineContacts.removeElement(entry);
			this.busyContacts.removeElement(entry);
		}

		final String key = entry.getDisplayName().toLowerCase();

		Enumeration e = this.offlineContacts.elements();
		while (e.hasMoreElements() == true) {
			ListEntry item = (ListEntry)e.nextElement();
			i++;
			if (item.getDisplayName().toLowerCase().compareTo(key) >= 0) {
				this.offlineContacts.insertElementAt(entry, i);
				break;
			}
		}
		if (i == this.offlineContacts.size() - 1)
			this.offlineContacts.addElement(entry);
	}

	/**
	 * Gets the user's password
	 * @return the password of this user, or '' if none
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * Assigns the given text as the password of this user
	 * @param password the text to assign, null will be treated as an empty string
	 */
	public final void setPassword(String password) {
		this.password = (password != null) ? password : "";
	}

	/**
	 * The name shown when no display name is set: the user ID
	 */
	public final String getDefaultDisplayName() {
		return userId;
	}

	public final boolean isAutoLogin() {
		return autoLogin;
	}

	public final boolean isSoundsEnabled() {
		return soundsEnabled;
	}

	public final boolean isShowOffline() {
		return showOffline;
	}

	public final boolean isShowGroups() {
		return showGroups;
	}

	/**
	 * Gets the set of contacts known by this user
	 * @return a collection whose elements are <code>ListEntry</code>s
	 */
	public final Hashtable getContacts() {
		return contacts;
	}

	/**
	 * Adds a new known contact into this user's contact list
	 * @param entry the information representing the new contact
	 */
	public final void addContact(ListEntry entry) {
		this.contacts.put(entry.getUserId(), entry);
		final Vector extras = entry.extras;
		final int iEnd = extras.size();
		// Every name in entry.extras must already be a key in groups, or this throws after the
		// contact is already stored. A contact with the same ID replaces the earlier one.
		for (int i = 0; i < iEnd; i++)	// Add a reference to the contact on each group on which it is listed
			((MenuItem)this.groups.get((String)extras.elementAt(i))).attributes.put(entry.getUserId(), entry);
	}

	/**
	 * Adds the given IDs to the user's block list
	 * @param ids a list of account IDs, a leading "wv:" prefix is stripped
	 */
	public final void addBlockedIds(String[] ids) {
          // Same prefix stripping as the constructor. Each ID is its own key and value, so
          // duplicates collapse, and a null element throws.
          int len = "wv:".length();
		for (int i = 0; i < ids.length; i++) {
               String id = ids[i];
               int ix = id.indexOf("wv:");
               if (ix != -1)
                   id = id.substring(ix + len);
			this.blockedIds.put(id, id);
		}
	}

	/**
	 * Gets the groups of this user's contact list
	 * @return a collection of <code>MenuItem</code>s representing each group
	 */
	public final Hashtable getGroups() {
		return groups;
	}

	/**
	 * Adds a new group to this user's contact list
	 * @param entry the group information
	 */
	public final void addGroup(MenuItem entry) {
		this.groups.put(entry.name, entry);
	}

	/**
	 * Gets the currently active conversations the user is having
	 * @return a map of conversations keyed by the ID of the contacted user
	 */
	public final Hashtable getConversations() {
		return this.conversations;
	}

	public final boolean addConversation(HistoryLog conv) {
		// When the cap is reached, nothing is added, even if conv.name already has a conversation.
		if (this.conversations.size() >= Navigator.theme.maxConv)
			return false;
		this.conversations.put(conv.name, conv);
		return true;
	}
	
	public final String getPresenceLabel(){
		StringBuffer sb = new StringBuffer();
		int	status = this.status;
		
		// Status 1, 8 and any unknown code read as "Offline". For example, status 4 with message
		// "meeting" gives "Away;meeting" when the theme flag is set.
		switch (status) {
		case 2:
			sb.append( "Available" );
			break;
		case 3:
			sb.append( "Busy" );
			break;
		case 4:
			sb.append( "Away" );
			break;
		case 5:
			sb.append( "Out To Lunch" );
			break;
		case 6:
			sb.append( "On The Phone" );
			break;
		case 7:
			sb.append( "Be Right Back" );
			break;
		default:
			sb.append( "Offline" );
			break;
		}
		
		if (	Navigator.theme.supportStatusText	&& 
				this.statusMessage != null						&& 
				this.statusMessage.length() > 0
				) {
			sb.append( ";" ).append( this.getStatusMessage() );
		}
		
		return sb.toString();
	}
	
	public final String getPresenceCode(){
		String result = null;
		
		// Only statuses 1, 8 and 2 map to a code; every other status returns null.
		switch( this.status ){
			case 1:
			case 8:
				result = "NOT_AVAILABLE";
				break;
			case 2:
				result = "AVAILABLE";
				break;
		}
		
		return result;
	}

	/**
	 * Creates a new list entry for this user
	 * @return a configured list entry
	 */
	public final FormItem createListEntry() {
		AppTheme skin = Navigator.theme;
		ImageStrip icon = getIcon();

		// getIcon returns null for an unknown status, which makes this throw. Row height is the
		// icon height plus half the spacing, so an icon of 16 with spacing 6 gives 19 and a
		// padding of 6 / 4 = 1.
		FormItem entry = new FormItem(icon.height + skin.itemsSeparator / 2);
		entry.addLeadingItem(icon);
		entry.setBottomPadding(skin.itemsSeparator / 4);
		if (this.displayName.equals(""))
			entry.setLabelText(this.userId);
		else
			entry.setLabelText(this.displayName);
		entry.normalColor = skin.titleTextColor;
		entry.setLabelByte((byte) 35);
		entry.setCommand(skin.defaultCommand);

		return entry;
	}

	public final void setCurrentChatId(String chatId) {
		this.currentChatId = chatId;
	}

	public final void addExtraAttribute(String attr) {
		// The list is created on first use; getExtraAttributes returns null until then.
		if (this.extraAttributes == null)
			this.extraAttributes = new Vector();
		this.extraAttributes.addElement(attr);
	}

	public final Vector getExtraAttributes() {
		return this.extraAttributes;
	}

	/**
	 * The field order must match fromBytes exactly. writeUTF throws on a null string or one over
	 * 65535 encoded bytes. Status message, contacts, groups and current chat id are not written.
	 */
	public final byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		dos.writeUTF(this.userId);
		dos.writeUTF(this.password);
		dos.writeUTF(this.displayName);
		dos.writeByte(this.status);
		dos.writeBoolean(this.autoLogin);
		dos.writeBoolean(this.soundsEnabled);
		dos.writeBoolean(this.showOffline);
		dos.writeBoolean(this.showGroups);
		dos.writeBoolean(this.contactLimitReached);

		return bos.toByteArray();
	}

	/**
	 * This overwrites this object and returns it. The stored ID is taken as is, with no prefix
	 * stripping.
	 */
	public final UserPresence fromBytes(byte[] data) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);

		this.userId = dis.readUTF();
		this.password = dis.readUTF();
		this.displayName = dis.readUTF();
		this.status = dis.readByte();
		this.autoLogin = dis.readBoolean();
		this.soundsEnabled = dis.readBoolean();
		this.showOffline = dis.readBoolean();
		this.showGroups = dis.readBoolean();
		this.contactLimitReached = dis.readBoolean();

		return this;
	}
}
