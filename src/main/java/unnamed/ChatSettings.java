/*
 * Loads the chat client's settings through the inherited getters and turns each key into a string,
 * number, image or ready-made UI item, using a default wherever one is given. All the work happens
 * in the constructor, and the order matters. Backgrounds and icons are read first. Next come the
 * main panel that uses the gradient and the optional gauge menu that reuses the app bar and main
 * panel. Last, the emoticon tables and grid are cut from a single image strip. Other code reads
 * the public fields directly once construction is done.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ChatSettings extends AppConfig {

	public String mawsServerUrl;

	public String checkSocUrl;

	public String addSocUrl;

	public AnimatedImage themeBg;

	public FormItem appBar;

	public AnimatedImage titleBg;

	public AnimatedImage arrowsItemBg;

	public AnimatedImage arrowsItemFocusedBg;

	public AnimatedImage arrowsItemShortBg;

	public AnimatedImage arrowsItemShortFocusedBg;

	/**
	 * Null unless ARROW_ITEM_PLACE_HOLDER_WIDTH is positive; in that case it gets that width and
	 * the height of arrowsItemBg.
	 */
	public ButtonItem arrowPlaceHolder = null;

	public ButtonItem rightArrow;

	public ButtonItem leftArrow;

	public int txsPerPkg;

	public Image blockedImage;

	public Image inConversationImage;

	public Image inConversationUnreadImage;

	public int cirSmsPort;

	/**
	 * Four values, one per index 0 to 3, from SPM_INTERVAL_STATE_0 to SPM_INTERVAL_STATE_3, with
	 * defaults 3000, 5000, 10000 and 20000.
	 */
	public int[] spmIntervals;

	/**
	 * Three values from SPM_EMPTY_RES_TO_STATE_1 to SPM_EMPTY_RES_TO_STATE_3, defaults 2, 4 and 6;
	 * index 0 holds the key ending in 1.
	 */
	public int[] spmEmptyResToState;

	/**
	 * The constructor sets this to 0, the first index of spmIntervals.
	 */
	public int spmState;

	public int titleTextColor;

	public int numLoginDomains;

	public int maxContacts = 0;
	
	public int maxMsgPerConv;
	
	public int maxConv;

	public AnimatedImage messageBg;

	public AnimatedImage warningBg;

	public int maxCharsPerMsg;

	/**
	 * This limit and the two below it default to -1 when their keys are absent.
	 */
	public int maxUsernameChars;

	public int maxPasswordChars;

	public int maxDisplayNameChars;

	public boolean interactWithOfflineContact;

	public int maxContactsPerSubscribe;


	private AnimatedImage gradientBg;

	public int incomingTextColor, outgoingTextColor;

	public boolean supportStatusText;

	/**
	 * Maps each configured emoticon key string, at most two per emoticon, to that emoticon's slice
	 * of the strip.
	 */
	public Hashtable emoticonsByKey;

	/**
	 * Holds the first character of every emoticon key as both key and value, so one lookup tells
	 * whether a character can start an emoticon key.
	 */
	public Hashtable emoticonKeyChars;

	/**
	 * Filled row by row from the image strip; cells after the last emoticon stay null.
	 */
	public AnimatedImage[][] emoticonGrid = null;

	public int emoticonRows, emoticonCols, emoticonsSpace;

	public AnimatedImage buttonBackground;

	public AnimatedImage buttonFocusBackground;

	public ButtonItem onlineIcon, offlineIcon, busyIcon, awayIcon;

	public FormItem mainPanel;

	public AnimatedImage contactFocusedBg;

	public ButtonItem plusIcon;

	public ButtonItem minusIcon;

	public ButtonItem addRequestIcon;

	public ChatSettings(final String fileName) {
		super(fileName);
		final String versionString = getString("MIDlet-Version", "1.0.00");
		final StringBuffer softwareVerInfo;
		(softwareVerInfo = new StringBuffer(versionString)).insert(versionString
				.lastIndexOf('.') + 1, "500.");
		softwareVerInfo.toString();
		txsPerPkg = getInt("TXS_PER_PKG", 1);
		serverAddress = getString("SERVER_ADDRESS",
				"http://203.0.113.1:38004");
		mawsServerUrl = getString("MAWS_SERVER_URL",
				"http://maws.telvora.example/MAWS/MAWS.asmx/");
		checkSocUrl = getString("CHECK_SOC_METHOD",
				"CheckLocalUserSoc?app_id=APP_ID&soc=S5500");
		addSocUrl = getString("ADD_SOC_METHOD",
				"AddUserSOC?app_id=APP_ID&soc=S5500");
		leftSoftkeyBg = getAnimatedImage("SK_LEFT_BG");
		rightSoftkeyBg = getAnimatedImage("SK_RIGHT_BG");
		buttonBackground = getAnimatedImage("BUTT_BACKGROUND");
		buttonFocusBackground = getAnimatedImage("BUTT_FC_BACKGROUND");
		themeBg = getAnimatedImage("THEME_BG");
		appBar = new FormItem(getInt("APPLICATION_BAR_HEIGHT", 35));
		onlineIcon = new ButtonItem(getImage("ONLINE_ICON"));
		offlineIcon = new ButtonItem(getImage("OFFLINE_ICON"));
		busyIcon = new ButtonItem(getImage("BUSY_ICON"));
		awayIcon = new ButtonItem(getImage("AWAY_ICON"));
		blockedImage = getImage("BLOCKED_IMAGE");
		inConversationImage = getImage("IN_CONVERSATION_IMAGE");
		inConversationUnreadImage = getImage("IN_CONVERSATION_UNREAD_IMAGE");
		plusIcon = new ButtonItem(getImage("PLUS_ICON"));
		minusIcon = new ButtonItem(getImage("MINUS_ICON"));
		addRequestIcon = new ButtonItem(getImage("ADD_REQ_ICON"));
		messageBg = getAnimatedImage("MESSAGE_BG");
		warningBg = getAnimatedImage("WARNING_BG");
		gradientBg = getAnimatedImage("GRADIENT_BACKGROUND");
		mainPanel = new FormItem();
		// Top and bottom padding are each a twelfth of the screen width, e.g. 20 pixels on a
		// screen 240 pixels wide.
		mainPanel.setPaddingTop(GameCanvas.width / 12);
		mainPanel.setPaddingBottom(GameCanvas.width / 12);
		mainPanel.setNormalSkin(gradientBg);
		mainPanel.flags = 0;
		titleBg = new AnimatedImage(getInt("TITLE_BG_COLOR", 0x6699CC));
		arrowsItemBg = getAnimatedImage("ARROWS_ITEM_BG");
		arrowsItemFocusedBg = getAnimatedImage("ARROWS_ITEM_FOCUSED_BG");
		arrowsItemShortBg = getAnimatedImage("ARROWS_ITEM_SHORT_BG");
		arrowsItemShortFocusedBg = getAnimatedImage("ARROWS_ITEM_SHORT_FOCUSED_BG");
		rightArrow = new ButtonItem(getImage("CONV_RIGHT_ARROW"));
		leftArrow = new ButtonItem(getImage("CONV_LEFT_ARROW"));
		final int arrowPlaceHolderWidth;
		// Needs arrowsItemBg loaded above, because the placeholder takes its height from it.
		if ((arrowPlaceHolderWidth = getInt(
				"ARROW_ITEM_PLACE_HOLDER_WIDTH", 0)) > 0)
			arrowPlaceHolder = new ButtonItem(arrowPlaceHolderWidth, arrowsItemBg
					.getHeight2());
		contactFocusedBg = new AnimatedImage(getInt(
				"CONTACT_FOCUSED_BG_COLOR", 0xD2EAF6));
		txsPerPkg = getInt("TXS_PER_PKG", 1);
		cirSmsPort = getInt("CIR_SMS_PORT", 16130);
		spmIntervals = new int[] { getInt("SPM_INTERVAL_STATE_0", 3000),
				getInt("SPM_INTERVAL_STATE_1", 5000),
				getInt("SPM_INTERVAL_STATE_2", 10000),
				getInt("SPM_INTERVAL_STATE_3", 20000) };
		spmEmptyResToState = new int[] {
				getInt("SPM_EMPTY_RES_TO_STATE_1", 2),
				getInt("SPM_EMPTY_RES_TO_STATE_2", 4),
				getInt("SPM_EMPTY_RES_TO_STATE_3", 6) };
		spmState = 0;
		titleTextColor = getInt("TITLE_TEXT_COLOR", 0);
		numLoginDomains = getInt("NUM_OF_LOGIN_DOMAINS", 0);
		maxContacts = getInt("MAX_CONTACTS", 50);
		maxMsgPerConv = getInt("MAX_MSG_PER_CONV", 10);
		maxConv = getInt("MAX_CONV", 5);
		maxCharsPerMsg = getInt("MAX_CHARS_PER_MSG", 200);
		maxUsernameChars = getInt("MAX_USERNAME_CHARS", -1);
		maxPasswordChars = getInt("MAX_PASSWORD_CHARS", -1);
		maxDisplayNameChars = getInt("MAX_DISPLAY_NAME_CHARS", -1);
		incomingTextColor = getInt("INCOMMING_MESSAGE_TEXT_COLOR", 205);
		outgoingTextColor = getInt("OUTGOING_MESSAGE_TEXT_COLOR", 0);
		supportStatusText = getBoolean("SUPPORT_STATUS_TEXT", true);
		final Image gaugeImage;
		// The gauge menu is built only when GAUGE_IMAGE is configured; otherwise this constructor
		// leaves gaugeMenu untouched.
		if ((gaugeImage = getImage("GAUGE_IMAGE")) != null) {
			this.gaugeMenu = new MenuView();
			gaugeMenu.titleBar = this.themeBg;
			gaugeMenu.addLeftItem(appBar);
			FormItem formItem = new FormItem();
			gaugeMenu.addLeftItem(formItem);
			gaugeMenu.addLeftItem(mainPanel);
			// The gauge strip is handed to AnimatedImage with this frame count, seven by default.
			// The item is then centred and pushed down by a fifth of the screen height.
			final int numOfGaugeImages = getInt("NUM_OF_GAUGE_IMAGES", 7);
			formItem = new FormItem();
			formItem.setNormalSkin(new AnimatedImage(gaugeImage,
					numOfGaugeImages));
			formItem.centerVertically();
			formItem.setPaddingTop(GameCanvas.height / 5);
			gaugeMenu.addItem(formItem);
		}

		// get emoticons images
		final int numOfEmoticons = getInt("NUM_OF_EMOTICONS", 12);
		final AnimatedImage[] emoticonImages = splitImageStrip(
				"EMOTICONS_PATH", numOfEmoticons);
		// Sized for two keys per emoticon, e.g. 12 emoticons give an initial capacity of 24.
		emoticonsByKey = new Hashtable(numOfEmoticons << 1);
		emoticonKeyChars = new Hashtable();
		// set emoticon strings
		for (int i = 0; i < numOfEmoticons; i++) {
			// Each emoticon's first key is always read and its first character recorded. A second
			// key is optional and, when present, maps to the same image slice.
			String key = getString("EMOTICON_" + i + "_KEY_0", null, false);
			emoticonsByKey.put(key, emoticonImages[i]);
			Character ch = new Character(key.charAt(0));
			emoticonKeyChars.put(ch, ch);
			if ((key = getString("EMOTICON_" + i + "_KEY_1", null, true)) != null) {
				emoticonsByKey.put(key, emoticonImages[i]);
				ch = new Character(key.charAt(0));
				emoticonKeyChars.put(ch, ch);
			}
		}
		// build emoticons matrix
		emoticonRows = getInt("NUM_OF_EMOTICONS_ROWS", 3);
		emoticonCols = getInt("NUM_OF_EMOTICONS_COLS", 4);
		emoticonGrid = new AnimatedImage[emoticonRows][emoticonCols];
		emoticonsSpace = getInt("EMOTICONS_SPACE", 29);
		for (int i = 0; i < numOfEmoticons; i++) {
			// Grid position comes from the index and the column count, e.g. with 4 columns
			// emoticon 5 lands at row 1, column 1.
			final int row = i / emoticonCols;
			final int col = i % emoticonCols;
			emoticonGrid[row][col] = emoticonImages[i];
		}
		interactWithOfflineContact = getBoolean(
				"INTERACT_WITH_OFFLINE_CONTACT", false);
		maxContactsPerSubscribe = getInt("MAX_CONTACTS_PER_SUBSCRIBE", 100);
	}

	/**
	 * Cuts the image named by key into num slices, each starting at i * step with span step.
	 * Integer division drops leftover pixels, so a 245-pixel strip in 12 parts uses step 20 and
	 * ignores the last 5 columns.
	 */
	private AnimatedImage[] splitImageStrip(final String key, final int num) {
		final Image image = getImage(key);
		final AnimatedImage[] images = new AnimatedImage[num];
		int step = image.getWidth() / num;
		for (int i = 0; i < num; i++)
			images[i] = new AnimatedImage(image, i * step, step);
		
		return images;
	}

}
