/*
 * Base contact model that normalises an address by dropping everything up to and including the
 * first "wv:", and keeps a nickname, a status message and a one-byte status code. The status code
 * is the shared state: getStatusText maps it to a localised string and getStatusIcon maps it to
 * one of the theme's icons.
 */
package unnamed;

abstract class AbstractContact implements ItemKey
{
	protected String address = null;
	protected String nickname = null;
	protected String statusMessage = null;
	protected byte status = 0;
	
	/**
	 * The address must be non-null because indexOf is called on it; a null nickname becomes "" and
	 * the status message starts as "".
	 */
	public AbstractContact(final String address, final String nickname)
	{
		final String schemeType = "wv:";
		// Example: "wv:alice" gives index 0, so the address becomes "alice"; "xwv:bob" gives index
		// 1 and becomes "bob".
		final int prefixIndex = address.indexOf(schemeType);
		this.address = prefixIndex != -1 ? address.substring(prefixIndex + schemeType.length()) : address;
		this.nickname = nickname == null ? "" : nickname;
		this.statusMessage = "";
	}
	
	public final String getAddress()
	{
		return this.address;
	}
	
	public final void setNickname(final String nickname)
	{
		this.nickname = nickname;
	}
	
	public final String getNickname()
	{
		return this.nickname;
	}
	
	public final String getStatusMessage()
	{
		return this.statusMessage;
	}
	
	public final void setStatusMessage(final String statusMessage)
	{
		if (statusMessage == null)
		{
			this.statusMessage = "";
		}
		else this.statusMessage = statusMessage;
	}
	
	public final String getDisplayAddress()
	{
		return this.address;
	}
	
	public void setStatus(final byte status)
	{
		this.status = status;
	}
	
	public final byte getStatus()
	{
		return this.status;
	}
	
	/**
	 * Any code outside the eight constants, including the initial 0, returns null.
	 */
	public final String getStatusText()
	{
		switch (this.status)
		{
			case AbstractContact.ONLINE:
				return Strings.getString("status_online");
			case AbstractContact.AWAY:
				return Strings.getString("40");
			case AbstractContact.BUSY:
				return Strings.getString("status_busy");
			case AbstractContact.OFFLINE:
				return Strings.getString("status_offline");
			case AbstractContact.INVISIBLE:
				return Strings.getString("42");
			case AbstractContact.DISAPPEARED:
				return Strings.getString("43");
			case AbstractContact.MOBILE:
				return Strings.getString("41");
			case AbstractContact.OFFLINE_ACTUAL:
				return Strings.getString("44");
			default:
				return null;
		}
	}
	
	public ImageStrip getStatusIcon()
	{
		final AppTheme ui = Navigator.theme;
		ImageStrip icon = null;
		
		// Several codes share an icon: both offline codes use the offline icon, busy and
		// disappeared use the busy icon, and invisible, away and mobile use the away icon.
		switch (this.status)
		{
			case OFFLINE_ACTUAL:
			case OFFLINE:
				icon = ui.offlineIcon;
			
				break;
			case ONLINE:
				icon = ui.onlineIcon;
			
				break;
			case BUSY:
			case DISAPPEARED:
				icon = ui.busyIcon;
			
				break;
			case INVISIBLE:
			case AWAY:
			case MOBILE:
				icon = ui.awayIcon;
			
				break;
			default:
				icon = null;
		}
		
		return icon;
	}
	
	/**
	 * Status codes run from 1 to 8; 0 is the field default and matches none of them.
	 */
	protected static final byte ONLINE = 2;
	protected static final byte OFFLINE = 1;
	protected static final byte OFFLINE_ACTUAL = 8;
	protected static final byte AWAY = 4;
	protected static final byte BUSY = 3;
	protected static final byte INVISIBLE = 5;
	protected static final byte DISAPPEARED = 6;
	protected static final byte MOBILE = 7;
}
