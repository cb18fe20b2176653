package unnamed;

/**
 * Base class for list items carrying a user ID, a display name, a status message and a presence status
 */
abstract class PresenceItem implements ItemKey {

	protected String userId = null;
	protected String displayName = null;
	protected String statusMessage = null;
	protected byte status = 0;

	/**
	 * Creates a new presence item
	 * @param id the account ID of the user, a leading "wv:" prefix is stripped
	 * @param displayName the display name of the user
	 */
          public PresenceItem(String id, String displayName) {
               // Everything up to and including the first "wv:" is dropped, so "wv:amy" gives
               // "amy". A null id throws NullPointerException.
               int len = "wv:".length();
               int ix = id.indexOf("wv:");
               userId = (ix != -1) ? id.substring(ix + len) : id;
               // A null name becomes "", which createListEntry checks to fall back to the ID.
               this.displayName = (displayName == null) ? "" : displayName;
               statusMessage = "";
	}

	public final String getUserId() {
		return userId;
	}

	/**
	 * Sets the new display name of the user
	 * @param displayName the display name to assign to the user
	 */
	public final void setDisplayName(String displayName) {
		// Unlike the constructor, this stores null as given; the sort methods call toLowerCase on
		// the name.
		this.displayName = displayName;
	}

	/**
	 * Gets the display name of the user
	 * @return the display name
	 */
	public final String getDisplayName() {
		return displayName;
	}

	/**
	 * Gets this user's status message
	 * @return the status text
	 */
	public final String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Sets this user's current status message
	 * @param s the status message text, null is stored as an empty string
	 */
	public final void setStatusMessage(String s) {
		if (s == null)
			statusMessage = "";
		else
			statusMessage = s;
	}

	public final String getId() {
		return userId;
	}

	/**
	 * Sets the user's current status
	 * @param status the new status
	 */
	public void setStatus(byte status) {
		this.status = status;
	}

	/**
	 * Gets the user's current status
	 * @return the code for the current status
	 */
	public final byte getStatus() {
		return status;
	}

	/**
	 * Gets a friendly text label of this user's currently selected status
	 * @return the localized label, or null for an unknown status
	 */
	public final String getStatusText() {
		String r = null;

		// Codes outside 1 to 8 return null, so callers must handle null.
		switch (status) {
		case 1:
			r = Strings.getString("status_offline");
			break;
		case 2:
			r = Strings.getString("status_online");
			break;
		case 3:
			r = Strings.getString("status_busy");
			break;
		case 4:
			r = Strings.getString("40");
			break;
		case 5:
			r = Strings.getString("42");
			break;
		case 6:
			r = Strings.getString("43");
			break;
		case 7:
			r = Strings.getString("41");
			break;
		case 8:
			r = Strings.getString("44");
			break;

		}

		return r;
	}

	/**
	 * Gets an image representing this user's currently selected status
	 * @return the image, or null for an unknown status
	 */
	public ImageStrip getIcon() {
		AppTheme skin = Navigator.theme;
		ImageStrip r = null;

		// Several codes share an icon: 4, 5 and 7 use away, 3 and 6 busy, 1 and 8 offline, and any
		// other code returns null.
		switch (this.status) {
		case 1:
			r = skin.offlineIcon;
			break;
		case 2:
			r = skin.onlineIcon;
			break;
		case 3:
			r = skin.busyIcon;
			break;
		case 4:
			r = skin.awayIcon;
			break;
		case 5:
			r = skin.awayIcon;
			break;
		case 6:
			r = skin.busyIcon;
			break;
		case 7:
			r = skin.awayIcon;
			break;
		case 8:
			r = skin.offlineIcon;
			break;
		}

		return r;
	}
}
