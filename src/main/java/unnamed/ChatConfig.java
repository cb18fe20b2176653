/*
 * Reads chat-client settings through inherited getters (getInt, getBoolean, getMidletProperty,
 * loadBitmap, loadImage), each with a fallback default, and turns them into skin objects, limits
 * and emoticon tables in the constructor. Later steps reuse earlier results: the arrow placeholder
 * takes its height from arrowsItemBg, the gauge container reuses themeBg, applicationBar and
 * progressBar, and the emoticon lookup tables and grid share the frames cut by splitImage. Text
 * rendering code reads emoticonsByKey and emoticonKeyChars through AppContext.config to measure,
 * truncate and draw emoticons inside strings.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Contains application config values. Loads them from application JAD or properties file.
 * All fields are initialized once, during class creation.
 */
public final class ChatConfig extends AppConfig {

    public boolean supportStatusText;

    public int  txsPerPkg;
    public String  mawsServerUrl;
    public String  checkSocMethod;
    public String  addSocMethod;

    public Bitmap themeBg;

    /** The background image of buttons.
     */
    public Bitmap buttBackground;

    /** The background image of the focused button.
     */
    public Bitmap buttFcBackground;

    public Gauge applicationBar;



    public Bitmap titleBg;

    public Bitmap arrowsItemBg;
    public Bitmap arrowsItemFocusedBg;

    public Bitmap arrowsItemShortBg;
    public Bitmap arrowsItemShortFocusedBg;

    public ImageSprite convRightArrow;
    public ImageSprite convLeftArrow;

    /**
     * Kept private because it is only used here, as the background of progressBar.
     */
    private Bitmap gradientBackground;

    public Gauge progressBar;

    /**
     * Stays null unless ARROW_ITEM_PLACE_HOLDER_WIDTH is set above zero.
     */
    public ImageSprite arrowPlaceHolder = null;

    public Bitmap contactFocusedBg;

    public ImageSprite onlineIcon;
    public ImageSprite offlineIcon;
    public ImageSprite busyIcon;
    public ImageSprite awayIcon;

    public Image blockedImage;
    public Image inConversationImage;
    public Image inConversationUnreadImage;

    public ImageSprite plusIcon;
    public ImageSprite minusIcon;

    public ImageSprite addReqIcon;

    /**
     * Maps each emoticon key string to its frame; both keys of one emoticon share a single Bitmap.
     */
    public Hashtable emoticonsByKey;

    /**
     * Holds the same frames as emoticonsByKey, laid out row by row for a picker.
     */
    public Bitmap[][] emoticonGrid = null;

    public int emoticonRows;
    public int emoticonCols;

    public int emoticonsSpace;

    /**
     * Used as a set of first characters of all emoticon keys; each entry maps a Character to
     * itself, so text scanning can skip characters that cannot begin an emoticon.
     */
    public Hashtable emoticonKeyChars;
    //cir sms port
    public int cirSmsPort;
    public int[] spmIntervals;
    public int[] spmEmptyResToState;

    /**
     * Index into spmIntervals; starts at state 0, the shortest default interval.
     */
    public int spmState;

    public int titleTextColor;

    public int numOfLoginDomains;

    /** The incoming message text color.
     */
    public int  incomingMessageTextColor;

    /** The outgoing message text color.
     */
    public int  outgoingMessageTextColor;

     public Bitmap messageBg;
    public Bitmap warningBg;

    public int maxContacts;
    public int maxMsgPerConv;
    public int maxConv;
    public int maxCharsPerMsg;

    /**
     * A value of -1, the default for these three limits, is kept when no property is given.
     */
    public int maxUsernameChars;
    public int maxPasswordChars;
    public int maxDisplayNameChars;

    public boolean interactWithOfflineContact;
    public int maxContactsPerSubscribe;

    /** Loads the chat configuration from the given resource.
     */
    public ChatConfig(String resourcesName) {
        super(resourcesName);
        String appVersion = getMidletProperty("MIDlet-Version", "1.0.00");

        // client
        StringBuffer versionBuffer = new StringBuffer(appVersion);
        versionBuffer.insert(appVersion.lastIndexOf('.') + 1, "500.");

        txsPerPkg = getInt("TXS_PER_PKG", 1);

        // MAWS
        serverAddress = getMidletProperty("SERVER_ADDRESS", "http://203.0.113.10:38004");
        mawsServerUrl = getMidletProperty("MAWS_SERVER_URL", "http://api.carrier.example/MAWS/MAWS.asmx/");
        checkSocMethod = getMidletProperty("CHECK_SOC_METHOD", "CheckLocalUserSoc?app_id=APP_ID&soc=S5500");
        addSocMethod = getMidletProperty("ADD_SOC_METHOD", "AddUserSOC?app_id=APP_ID&soc=S5500");

        // softkeys
        skLeftBg = loadBitmap("SK_LEFT_BG");
        skRightBg = loadBitmap("SK_RIGHT_BG");

        // button background
        buttBackground = loadBitmap("BUTT_BACKGROUND");

        // focused button background
        buttFcBackground = loadBitmap("BUTT_FC_BACKGROUND");

        // theme
        themeBg = loadBitmap("THEME_BG");

        // application bar
        applicationBar = new Gauge(getInt("APPLICATION_BAR_HEIGHT", 35));

        // online, offline, busy and away icons
        onlineIcon = new ImageSprite(loadImage("ONLINE_ICON"));
        offlineIcon = new ImageSprite(loadImage("OFFLINE_ICON"));
        busyIcon = new ImageSprite(loadImage("BUSY_ICON"));
        awayIcon = new ImageSprite(loadImage("AWAY_ICON"));

        // added contact icons
        blockedImage = loadImage("BLOCKED_IMAGE");
        inConversationImage = loadImage("IN_CONVERSATION_IMAGE");
        inConversationUnreadImage = loadImage("IN_CONVERSATION_UNREAD_IMAGE");

        plusIcon  = new ImageSprite(loadImage("PLUS_ICON"));
        minusIcon = new ImageSprite(loadImage("MINUS_ICON"));

        // add request icons
        addReqIcon = new ImageSprite(loadImage("ADD_REQ_ICON"));

        // message
        messageBg = loadBitmap("MESSAGE_BG");
        warningBg = loadBitmap("WARNING_BG");

        // gauge
        gradientBackground = loadBitmap("GRADIENT_BACKGROUND");

        //progress bar
        progressBar = new Gauge();
        // Height and margin scale with the inherited itemsSeparator, e.g. a separator of 24 gives
        // 2 pixels each; integer division yields 0 for separators below 12.
        progressBar.setHeight(itemsSeparator / 12);
        progressBar.setMargin(itemsSeparator / 12);
        progressBar.setBackground(gradientBackground);
        progressBar.value = 0;

        // title
        int titleBgColor = getInt("TITLE_BG_COLOR", 0x6699CC);
        // The title background is built from a color value rather than loaded from an image.
        titleBg = new Bitmap(titleBgColor);

        arrowsItemBg = loadBitmap("ARROWS_ITEM_BG");
        arrowsItemFocusedBg = loadBitmap("ARROWS_ITEM_FOCUSED_BG");

        arrowsItemShortBg = loadBitmap("ARROWS_ITEM_SHORT_BG");
        arrowsItemShortFocusedBg = loadBitmap("ARROWS_ITEM_SHORT_FOCUSED_BG");

        convRightArrow = new ImageSprite(loadImage("CONV_RIGHT_ARROW"));
        convLeftArrow = new ImageSprite(loadImage("CONV_LEFT_ARROW"));

        int arrowPlaceHolderWidth = getInt("ARROW_ITEM_PLACE_HOLDER_WIDTH", 0);
        // Must run after arrowsItemBg is loaded, because the placeholder takes its height from
        // that bitmap.
        if (arrowPlaceHolderWidth > 0) arrowPlaceHolder = new ImageSprite(arrowPlaceHolderWidth, arrowsItemBg.getHeight());

        // Contact focused background
        contactFocusedBg = new Bitmap(getInt("CONTACT_FOCUSED_BG_COLOR", 0xD2EAF6));

        // SMS Messaging
        txsPerPkg = getInt("TXS_PER_PKG", 1);
        cirSmsPort = getInt("CIR_SMS_PORT", 0x3f02);
        // Four polling intervals in milliseconds, one per state 0 to 3, in the order of their
        // keys.
        spmIntervals  = new int [] {getInt("SPM_INTERVAL_STATE_0", 3000), getInt("SPM_INTERVAL_STATE_1", 5000),
		                            getInt("SPM_INTERVAL_STATE_2", 10000), getInt("SPM_INTERVAL_STATE_3", 20000)};
        // Three thresholds for entering states 1, 2 and 3, e.g. 2, 4 and 6 by default.
        spmEmptyResToState = new int[] {getInt("SPM_EMPTY_RES_TO_STATE_1", 2), getInt("SPM_EMPTY_RES_TO_STATE_2", 4), getInt("SPM_EMPTY_RES_TO_STATE_3", 6)};
        spmState = 0;

        // Title
        titleTextColor = getInt("TITLE_TEXT_COLOR", 0);

        numOfLoginDomains = getInt("NUM_OF_LOGIN_DOMAINS", 0);

        // options
        maxContacts = getInt("MAX_CONTACTS", 50);
        maxMsgPerConv = getInt("MAX_MSG_PER_CONV", 10);
        maxConv = getInt("MAX_CONV", 5);
        maxCharsPerMsg = getInt("MAX_CHARS_PER_MSG", 200);

        // A value of -1 is stored when the property is absent.
        maxUsernameChars = getInt("MAX_USERNAME_CHARS", -1);
        maxPasswordChars = getInt("MAX_PASSWORD_CHARS", -1);
        maxDisplayNameChars = getInt("MAX_DISPLAY_NAME_CHARS", -1);

        // text
        incomingMessageTextColor = getInt("INCOMMING_MESSAGE_TEXT_COLOR", 0xCD);
        outgoingMessageTextColor = getInt("OUTGOING_MESSAGE_TEXT_COLOR", 0x00);

        supportStatusText = getBoolean("SUPPORT_STATUS_TEXT", true);

        // gauge
        Image gaugeImage;
        // The gauge container is only built when GAUGE_IMAGE loads; it reuses themeBg,
        // applicationBar and progressBar, so it must come after those are set.
        if ((gaugeImage = loadImage("GAUGE_IMAGE")) != null) {
            gaugeContainer = new GaugeContainer();
            gaugeContainer.background = themeBg;
            gaugeContainer.addItem(this.applicationBar);

            Gauge gaugeTextMessage = new Gauge();

            gaugeContainer.addItem(gaugeTextMessage);
            gaugeContainer.addItem(progressBar);

            int numOfGaugeImages = getInt("NUM_OF_GAUGE_IMAGES", 7);

            //progress bar
            Gauge indicatorBar = new Gauge();
            // The gauge image is treated as a strip of numOfGaugeImages frames, which the enabled
            // animation steps through.
            indicatorBar.setBackground(new Bitmap(gaugeImage, numOfGaugeImages));
            indicatorBar.enableAnimation();
            // The indicator takes a fifth of the inherited screen height, e.g. 64 pixels on a
            // 320-pixel screen.
            indicatorBar.setHeight(screenHeight / 5);
            gaugeContainer.setIndicator(indicatorBar);

        }

        int numOfEmoticons = getInt("NUM_OF_EMOTICONS", 12);
        // Frames are cut in index order, so frame i belongs to the keys EMOTICON_i_KEY_0 and
        // EMOTICON_i_KEY_1.
        Bitmap[] kindsOfSmiles = this.splitImage("EMOTICONS_PATH",numOfEmoticons);

        // Capacity is twice the count because each emoticon can register up to two keys, e.g. 12
        // emoticons give room for 24.
        emoticonsByKey = new Hashtable(numOfEmoticons << 1);
        emoticonKeyChars = new Hashtable();
        for (int emIndex = 0; emIndex < numOfEmoticons; ++emIndex) {
            // KEY_0 is used without a null check, so every index from 0 to numOfEmoticons - 1
            // needs this property; KEY_1 is optional and checked below.
            String emCombination = getString("EMOTICON_" + emIndex + "_KEY_0", null, false);
            emoticonsByKey.put(emCombination, kindsOfSmiles[emIndex]);
            // Only the first character is recorded; keys sharing a first character leave a single
            // entry.
            Character ch = new Character(emCombination.charAt(0));
            emoticonKeyChars.put(ch, ch);

            String emCombination1 = getString("EMOTICON_" + emIndex + "_KEY_1", null, true);
            if (emCombination1 != null) {
                emoticonsByKey.put(emCombination1, kindsOfSmiles[emIndex]);

                ch = new Character(emCombination1.charAt(0));
                emoticonKeyChars.put(ch, ch);
            }

        }

        emoticonRows = getInt("NUM_OF_EMOTICONS_ROWS", 3);
        emoticonCols = getInt("NUM_OF_EMOTICONS_COLS", 4);
        emoticonGrid = new Bitmap[emoticonRows][emoticonCols];

        emoticonsSpace = getInt("EMOTICONS_SPACE", 29);

        int row = 0, col = 0;
        for (int i = 0; i < numOfEmoticons; ++i) {
            // Frame i goes to row i / cols and column i % cols; with 12 emoticons and 4 columns,
            // frame 9 lands at row 2, column 1, filling the default 3 by 4 grid exactly.
            row = i / emoticonCols;
            col = i % emoticonCols;
            emoticonGrid[row][col] = kindsOfSmiles[i];
        }

        interactWithOfflineContact = getBoolean("INTERACT_WITH_OFFLINE_CONTACT", false);
        maxContactsPerSubscribe = getInt("MAX_CONTACTS_PER_SUBSCRIBE", 100);
    }

    /** Splits the image at the given path into equally wide frames. */
    private Bitmap[] splitImage(String path, int number){
        Image fullImage = loadImage(path);
        Bitmap[] images = new Bitmap[number];

        // Each frame gets the floor of the image width divided by the count, e.g. a 245-pixel
        // strip split into 12 gives 20-pixel frames, and the 5 rightmost pixels are never used.
        int width = fullImage.getWidth()/number;
        for(int i = 0 ; i < number; ++i ){
            images[i] =  new Bitmap(fullImage, i * width, width);
        }

        return  images;
    }
}
