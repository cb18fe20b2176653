/*
 * Reads theme and protocol settings once, in the constructor, through the inherited getInt,
 * getString, getBoolean, getImage and getSprite lookups, each with a fallback default, and stores
 * them in public fields that other screens read directly. Images become ImageStrip or Sprite
 * wrappers and several FormItems are prebuilt; a loading gauge Menu is assembled only when a gauge
 * image exists. Emoticons come from one wide image cut into equal slices, then are indexed both by
 * their text keys and by position in a rows-by-columns grid. Order matters where one value feeds
 * another: the placeholder needs the arrow background, and the gauge reuses the application bar
 * and gradient container.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class AppTheme extends AppResources {

	public AppTheme(String fileName) {
		super(fileName);
		String midletVersion = AppResources.getString("MIDlet-Version", "1.0.00");
		midletVersion = new StringBuffer(midletVersion).insert(midletVersion.lastIndexOf('.') + 1, "500.").toString();
		txsPerPackage = getInt("TXS_PER_PKG", 1);
		serverAddress = AppResources.getString("SERVER_ADDRESS", "http://203.0.113.1:38004");
		mawsServerUrl = AppResources.getString("MAWS_SERVER_URL", "http://maws.carrier.example/MAWS/MAWS.asmx/");
		checkSocMethod = AppResources.getString("CHECK_SOC_METHOD", "CheckLocalUserSoc?app_id=YOUR_APP_ID&soc=S5500");
		addSocMethod = AppResources.getString("ADD_SOC_METHOD", "AddUserSOC?app_id=YOUR_APP_ID&soc=S5500");
		skLeftBackground = getSprite("SK_LEFT_BG", true);
		skRightBackground = getSprite("SK_RIGHT_BG", true);
		buttonBackground = getSprite("BUTT_BACKGROUND", true);
		buttonFocusedBackground = getSprite("BUTT_FC_BACKGROUND", true);
		themeBackground = getSprite("THEME_BG", true);
		// The application bar is an empty FormItem sized only by its height setting, 35 by
		// default.
		applicationBar = new FormItem(getInt("APPLICATION_BAR_HEIGHT", 35));
		onlineIcon = new ImageStrip(getImage("ONLINE_ICON"));
		offlineIcon = new ImageStrip(getImage("OFFLINE_ICON"));
		busyIcon = new ImageStrip(getImage("BUSY_ICON"));
		awayIcon = new ImageStrip(getImage("AWAY_ICON"));
		blockedImage = getImage("BLOCKED_IMAGE");
		inConversationImage = getImage("IN_CONVERSATION_IMAGE");
		inConversationUnreadImage = getImage("IN_CONVERSATION_UNREAD_IMAGE");
		plusIcon = new ImageStrip(getImage("PLUS_ICON"));
		minusIcon = new ImageStrip(getImage("MINUS_ICON"));
		addRequestIcon = new ImageStrip(getImage("ADD_REQ_ICON"));
		messageBackground = getSprite("MESSAGE_BG", true);
		warningBackground = getSprite("WARNING_BG", true);
		gradientBackground = getSprite("GRADIENT_BACKGROUND", true);
		gradientContainer = new FormItem();
		// Each padding is a twelfth of the item separator, e.g. 16 gives 1.
		gradientContainer.setTopPadding(itemsSeparator / 12);
		gradientContainer.setBottomPadding(itemsSeparator / 12);
		gradientContainer.setIcon(gradientBackground);
		// Writing 0 replaces whatever layoutFlags the FormItem constructor left on the gradient
		// item.
		gradientContainer.layoutFlags = 0;
		// The title background is a Sprite built from the integer TITLE_BG_COLOR value, 0x6699CC
		// by default, rather than from an image.
		titleBackground = new Sprite(getInt("TITLE_BG_COLOR", 0x6699CC));
		arrowsItemBackground = getSprite("ARROWS_ITEM_BG", true);
		arrowsItemFocusedBackground = getSprite("ARROWS_ITEM_FOCUSED_BG", true);
		arrowsItemShortBackground = getSprite("ARROWS_ITEM_SHORT_BG", true);
		arrowsItemShortFocusedBackground = getSprite("ARROWS_ITEM_SHORT_FOCUSED_BG", true);
		convRightArrow = new ImageStrip(getImage("CONV_RIGHT_ARROW"));
		convLeftArrow = new ImageStrip(getImage("CONV_LEFT_ARROW"));
		int placeholderWidth = getInt("ARROW_ITEM_PLACE_HOLDER_WIDTH", 0);
		// The placeholder is created only for a positive configured width, so with the default 0
		// the field stays null; its height is taken from arrowsItemBackground, which is therefore
		// loaded a few lines above.
		if(placeholderWidth>0) arrowPlaceholder = new ImageStrip(placeholderWidth, arrowsItemBackground.getHeight2());
		contactFocusedBackground = new Sprite(getInt("CONTACT_FOCUSED_BG_COLOR", 0xD2EAF6));
		txsPerPackage = getInt("TXS_PER_PKG", 1);
		cirSmsPort = getInt("CIR_SMS_PORT", 16130);
		// spmIntervals holds four entries (indexes 0 to 3) and spmEmptyResThresholds three (0 to
		// 2); the defaults rise from 3000 to 20000 and from 2 to 6, and spmState starts at 0.
		spmIntervals = new int[] {
			getInt("SPM_INTERVAL_STATE_0", 3000),
			getInt("SPM_INTERVAL_STATE_1", 5000),
			getInt("SPM_INTERVAL_STATE_2", 10000),
			getInt("SPM_INTERVAL_STATE_3", 20000)
		};
		spmEmptyResThresholds = new int[] {
			getInt("SPM_EMPTY_RES_TO_STATE_1", 2),
			getInt("SPM_EMPTY_RES_TO_STATE_2", 4),
			getInt("SPM_EMPTY_RES_TO_STATE_3", 6)
		};
		spmState = 0;
		titleTextColor = getInt("TITLE_TEXT_COLOR", 0);
		loginDomainCount = getInt("NUM_OF_LOGIN_DOMAINS", 0);
		maxContacts = getInt("MAX_CONTACTS", 50);
		maxMsgPerConv = getInt("MAX_MSG_PER_CONV", 10);
		maxConv = getInt("MAX_CONV", 5);
		maxCharsPerMsg = getInt("MAX_CHARS_PER_MSG", 200);
		maxUsernameChars = getInt("MAX_USERNAME_CHARS", -1);
		maxPasswordChars = getInt("MAX_PASSWORD_CHARS", -1);
		maxDisplayNameChars = getInt("MAX_DISPLAY_NAME_CHARS", -1);
		incomingTextColor = getInt("INCOMMING_MESSAGE_TEXT_COLOR", 0xCD);
		outgoingTextColor = getInt("OUTGOING_MESSAGE_TEXT_COLOR", 0);
		supportStatusText = getBoolean("SUPPORT_STATUS_TEXT", true);
		Image gaugeImage;
		// The gauge Menu is built only when GAUGE_IMAGE loads: its head repeats the application
		// bar, an empty spacer item and the gradient strip, and its body is one centred Sprite of
		// NUM_OF_GAUGE_IMAGES frames.
		if((gaugeImage = getImage("GAUGE_IMAGE"))!=null) {
			gauge = new Menu();
			gauge.border = themeBackground;
			gauge.addHeadItem(applicationBar);
			gauge.addHeadItem(new FormItem());
			gauge.addHeadItem(gradientContainer);
			int numImages = getInt("NUM_OF_GAUGE_IMAGES", 7);
			FormItem gaugeBarItem = new FormItem();
			gaugeBarItem.setIcon(new Sprite(gaugeImage, numImages));
			gaugeBarItem.markCentered();
			// The top padding is a fifth of the screen height, e.g. 64 px on a 320 px screen.
			gaugeBarItem.setTopPadding(screenHeight / 5);
			gauge.addItem(gaugeBarItem);
		}
		int numEmoticons = getInt("NUM_OF_EMOTICONS", 12);
		Sprite[] emoticonSprites = loadEmoticonImages("EMOTICONS_PATH", numEmoticons);
		// The initial capacity is twice the emoticon count, 24 for the default 12, because each
		// emoticon can register up to two keys.
		emoticonsByKey = new Hashtable(numEmoticons << 1);
		emoticonKeyChars = new Hashtable();
		for(int i = 0; i<numEmoticons; i++) {
			// KEY_0 is read with the last flag false and used at once through charAt(0), so every
			// emoticon index needs one; KEY_1 is read with the flag true and skipped when null.
			String key = getOptionalString(new StringBuffer().append("EMOTICON_").append(i).append("_KEY_0").toString(), null, false);
			// If two emoticons share a key, the later sprite wins, since put replaces the earlier
			// entry.
			emoticonsByKey.put(key, emoticonSprites[i]);
			Character ch;
			// emoticonKeyChars maps each key's first character to itself and so acts as a set:
			// keys ":)" and ":(" both add only ':'.
			emoticonKeyChars.put(ch = new Character(key.charAt(0)), ch);
			if((key = getOptionalString(new StringBuffer().append("EMOTICON_").append(i).append("_KEY_1").toString(), null, true))!=null) {
				emoticonsByKey.put(key, emoticonSprites[i]);
				emoticonKeyChars.put(ch = new Character(key.charAt(0)), ch);
			}
		}
		emoticonRows = getInt("NUM_OF_EMOTICONS_ROWS", 3);
		emoticonCols = getInt("NUM_OF_EMOTICONS_COLS", 4);
		emoticonGrid = new Sprite[emoticonRows][emoticonCols];
		emoticonsSpace = getInt("EMOTICONS_SPACE", 29);
		// The grid fills row by row: with 4 columns, index 5 lands at row 1, column 1.
		// NUM_OF_EMOTICONS must not exceed rows times columns (12 = 3 × 4 by default), or the row
		// index runs past the array.
		for(int i = 0; i<numEmoticons; i++) {
			int row = i / emoticonCols;
			int col = i % emoticonCols;
			emoticonGrid[row][col] = emoticonSprites[i];
		}
		interactWithOfflineContact = getBoolean("INTERACT_WITH_OFFLINE_CONTACT", false);
		maxContactsPerSubscribe = getInt("MAX_CONTACTS_PER_SUBSCRIBE", 100);
	}

	public String mawsServerUrl;
	public String checkSocMethod;
	public String addSocMethod;
	public Sprite themeBackground;
	public Sprite buttonBackground;
	public Sprite buttonFocusedBackground;
	public ImageStrip convRightArrow;
	public ImageStrip convLeftArrow;
	public FormItem applicationBar;
	public Sprite titleBackground;
	public Sprite arrowsItemBackground;
	public Sprite arrowsItemFocusedBackground;
	public Sprite arrowsItemShortBackground;
	public Sprite arrowsItemShortFocusedBackground;
	public ImageStrip onlineIcon;
	public ImageStrip offlineIcon;
	public Image blockedImage;
	public Image inConversationImage;
	public Image inConversationUnreadImage;
	public ImageStrip busyIcon;
	public ImageStrip awayIcon;
	public ImageStrip plusIcon;
	public ImageStrip minusIcon;
	public ImageStrip addRequestIcon;
	/**
	 * Stays null unless ARROW_ITEM_PLACE_HOLDER_WIDTH is positive.
	 */
	public ImageStrip arrowPlaceholder = null;
	public Attribute defaultCommand = null;
	public Hashtable emoticonsByKey;
	public Sprite[][] emoticonGrid = null;
	public int emoticonRows;
	public int emoticonCols;
	public int emoticonsSpace;
	public Hashtable emoticonKeyChars;
	public int txsPerPackage;
	public int cirSmsPort;
	public int[] spmIntervals;
	public int[] spmEmptyResThresholds;
	public int spmState;
	public int titleTextColor;
	public int loginDomainCount;
	public int maxContacts;
	public int maxMsgPerConv;
	public int maxConv;
	public int maxCharsPerMsg;
	public int maxUsernameChars;
	public int maxPasswordChars;
	public int maxDisplayNameChars;
	public int incomingTextColor;
	public int outgoingTextColor;
	public Sprite contactFocusedBackground;
	public boolean supportStatusText;
	public Sprite messageBackground;
	public Sprite warningBackground;
	private Sprite gradientBackground;
	public FormItem gradientContainer;
	public boolean interactWithOfflineContact;
	public int maxContactsPerSubscribe;

	/**
	 * Cuts one horizontal image into count equal slices, slice i starting at i * frameWidth. Integer
	 * division drops the remainder: a 100-px image with 12 emoticons gives 8-px slices and 4
	 * unused pixels.
	 */
	private Sprite[] loadEmoticonImages(String key, int count) {
		Image combined = getImage(key);
		Sprite[] result = new Sprite[count];
		// A count of 0 throws ArithmeticException from this division.
		int frameWidth = combined.getWidth() / count;
		for(int i = 0; i<count; i++) result[i] = new Sprite(combined, i * frameWidth, frameWidth);
		return result;
	}

}
