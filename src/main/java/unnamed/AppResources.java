package unnamed;

import com.aldenex.Midlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Settings are read once, in the constructor, each with a built-in default used when its key is
 * absent or empty.
 */
public class AppResources {
    // --- Настройки ---
    // общие настройки
    public boolean leftToRight;
    public String appVersion;

    public int maxNetworkBufferSize; // Размер массива, в который идет обмен с сервером

    public long minAvailableMem; // Минимум свободной памяти; в байтах

    public int screenWidth;
    public int screenHeight;

    private Hashtable properties = null;

    public Font regularFont;
    public Font boldFont;
    public Font largeFont;

    public int textColor; // цвет текста

    // экран попапов
    public int popupX;
    public int popupY;

    public int popupWidth;
    public int popupHeight;

    public AnimatedImage optionsBg; // фон списка настроек
    public AnimatedImage optionsFocusedBg; // фон фокусированного элемента в списке настроек
    public int optionsItemTextColor; // цвет текста в списке настроек
    public int optionsFocusedTextColor; // цвет текста фокусированного элемента в списке настроек
    public int optionsBorderColor; // цвет рамок пунктов меню
    public int scrollbarFrameColor; // цвет рамки полосы прокрутки
    public int scrollbarBackColor; // цвет фона полосы прокрутки
    public int scrollbarBarColor; // цвет индикатора внутри полосы
    public int scrollbarWidth; // ширина полосы прокрутки

    public int leftTextMargin; // левый отступ текста
    public int rightTextMargin; // правый отступ текста

    public int leftItemMargin;
    public int rightItemMargin;

    public int itemsSeparator; // Расстояние между элементами
    public int itemFocusedBorderColor;

    public int skTextColor; // цвет текста программных клавиш (кнопок внизу экрана)

    public int skLeftMargin; // левые и правые отступы текста программных клавиш от границ кнопки
    public int skRightMargin;

    public int skDefaultWidth; // ширина кнопки
    public int skSectionHeight; // высота панели кнопок

    public AnimatedImage softkeyBg;
    public AnimatedImage softkeyFocusedBg;

    public Integer[] keyCodes = new Integer[10];

    public Integer keyCodeSkLeft;
    public Integer keyCodeSkRight;

    public Integer keyCodeLeft;
    public Integer keyCodeRight;
    public Integer keyCodeUp;
    public Integer keyCodeDown;

    public Integer keyCodeSelect1;
    public Integer keyCodeSelect2;
    public Integer keyCodeSelect3;

    public Integer keyCodeClear;
    public Integer keyCodeSpace;
    public Integer keyCodeSwitchCharset;

    public ButtonItem checkboxIcon;
    public ButtonItem checkboxCheckedIcon;

    public AnimatedImage textFieldBg;
    public AnimatedImage textFieldFocusBg;

    public int textFieldCursorDelay;
    public int textFieldTextColor;

    public String[] charSetIndications;
    public int charsetIndicationTextColor;
    public Hashtable[] charSetKeyTexts;

    public int maxCharWidth;

    public int animationInterval;

    // Сетевые настройки
    public int netConnectionTimeout;
    public int netMaxConnectionAttempts;

    public Menu screenListener;

    public int textYOffset;

    public int gaugeTimerInterval;

    public AppResources(String fileName)
    {
        super();
        try
        {
            // If loading fails, properties stays null, every lookup returns null and every setting
            // takes its default.
            properties = Strings.loadProperties(fileName, 142);
        }
        catch (IOException ioe)
        {
            // игнорируем ошибку
        }

        // Таблица текстовых строк.
        Strings.initProperties(getString("STRINGS_FILE_PATH", "/strings.properties", true));

        getAppProperty2("MIDlet-Version", "0.0.00");

        // Отношение к системе
        leftToRight = getBoolean("SYSTEM_LTR", true);

        // Память
        maxNetworkBufferSize = getInt("MAX_NETWORK_BUFFER_SIZE", 20*1024);
        minAvailableMem = getInt("MIN_AVAILABLE_MEM", 200*1024);

        Displayable homeScreen = Navigator.getInstance();

        // The defaults come from the canvas size, so Navigator.getInstance() must already work
        // when this runs.
        screenWidth = getInt("SCREEN_WIDTH", homeScreen.getWidth());
        screenHeight = getInt("SCREEN_HEIGHT", homeScreen.getHeight());

        // Шрифты
        int regularFontFace = getInt("FONT_REGULAR_FACE", Font.FACE_PROPORTIONAL);
        int regularFontStyle = getInt("FONT_REGULAR_STYLE", Font.STYLE_PLAIN);
        regularFont = Font.getFont(
                regularFontFace,
                regularFontStyle,
                getInt("FONT_REGULAR_SIZE", Font.SIZE_SMALL));

        int boldFontFace = getInt("FONT_BOLD_FACE", Font.FACE_PROPORTIONAL);
        int boldFontStyle = getInt("FONT_BOLD_STYLE", Font.STYLE_BOLD);
        boldFont = Font.getFont(
                boldFontFace,
                boldFontStyle,
                getInt("FONT_BOLD_SIZE", Font.SIZE_SMALL));

        // крупный шрифт: гарнитура обычного шрифта, начертание жирного
        int largeFontSize = getInt("FONT_LARGE_SIZE", Font.SIZE_MEDIUM);

        Font.getFont(regularFontFace, regularFontStyle, largeFontSize);
        largeFont = Font.getFont(regularFontFace, boldFontStyle, largeFontSize);

        textColor = getInt("TEXT_COLOR", 0);

        new AnimatedImage(0xFFFFFF);

        // Default popup is 3/4 of the width and 2/3 of the height, always centred: a 240x320
        // screen gives 180x213 at (30, 53).
        popupWidth = getInt("POPUP_SCREEN_WIDTH", (screenWidth * 3) / 4);
        popupHeight = getInt("POPUP_SCREEN_HEIGHT", (screenHeight * 2) / 3);
        popupX = (screenWidth - popupWidth) / 2;
        popupY = (screenHeight - popupHeight) / 2;

        optionsBg = new AnimatedImage(getInt("OPTIONS_SCREEN_BG_COLOR", 0xFFFFFF));
        optionsFocusedBg = new AnimatedImage(getInt("OPTIONS_SCREEN_FOCUSED_ITEM_BG_COLOR", 0));
        optionsItemTextColor = getInt("OPTIONS_SCREEN_ITEM_TEXT_COLOR", 0);
        optionsFocusedTextColor = getInt("OPTIONS_SCREEN_FOCUSED_ITEM_TEXT_COLOR", 0xFFFFFF);
        optionsBorderColor = getInt("OPTIONS_SCREEN_BORDER_COLOR", 0xFFFFFFFF);
        scrollbarFrameColor = getInt("SCROLLBAR_FRAME_COLOR", 0);
        scrollbarBackColor = getInt("SCROLLBAR_BACK_COLOR", 0x808080);
        scrollbarBarColor = getInt("SCROLLBAR_BAR_COLOR", 0x20B2AA);
        scrollbarWidth = getInt("SCROLLBAR_WIDTH", 8);

        leftTextMargin = getInt("LEFT_TEXT_MARGIN", 6);
        rightTextMargin = getInt("RIGHT_TEXT_MARGIN", 6);

        // the next two parameters are read but not used
        getInt("LEFT_TITLE_MARGIN", 3);
        getInt("RIGHT_TITLE_MARGIN", 3);

        leftItemMargin = getInt("LEFT_ITEM_MARGIN", 6);
        rightItemMargin = getInt("RIGHT_ITEM_MARGIN", 6);

        // The default is 1/20 of the screen height, e.g. 320 gives 16.
        itemsSeparator = getInt("ITEMS_SEPARATOR", (screenHeight / 20));
        itemFocusedBorderColor = getInt("ITEM_FOCUSED_BORDER_COLOR", 0x53ACD4);

        skTextColor = getInt("SK_TEXT_COLOR", 0xFFFFFF);
        skLeftMargin = getInt("SK_LEFT_MARGIN", 6);
        skRightMargin = getInt("SK_RIGHT_MARGIN", 6);
        skDefaultWidth = getInt("SK_DEFAULT_WIDTH", 95);
        skSectionHeight = getInt("SK_SECTION_HEIGHT", 16);

        // Index i holds the key code of digit i. The character set tables below are keyed by these
        // Integers, so this must run first.
        keyCodes[0] = getKeyCode("KEY_CODE_NUM_0", Canvas.KEY_NUM0);
        keyCodes[1] = getKeyCode("KEY_CODE_NUM_1", Canvas.KEY_NUM1);
        keyCodes[2] = getKeyCode("KEY_CODE_NUM_2", Canvas.KEY_NUM2);
        keyCodes[3] = getKeyCode("KEY_CODE_NUM_3", Canvas.KEY_NUM3);
        keyCodes[4] = getKeyCode("KEY_CODE_NUM_4", Canvas.KEY_NUM4);
        keyCodes[5] = getKeyCode("KEY_CODE_NUM_5", Canvas.KEY_NUM5);
        keyCodes[6] = getKeyCode("KEY_CODE_NUM_6", Canvas.KEY_NUM6);
        keyCodes[7] = getKeyCode("KEY_CODE_NUM_7", Canvas.KEY_NUM7);
        keyCodes[8] = getKeyCode("KEY_CODE_NUM_8", Canvas.KEY_NUM8);
        keyCodes[9] = getKeyCode("KEY_CODE_NUM_9", Canvas.KEY_NUM9);

        keyCodeSkLeft = getKeyCode("KEY_CODE_SK_LEFT", -6);
        keyCodeSkRight = getKeyCode("KEY_CODE_SK_RIGHT", -7);

        keyCodeLeft = getKeyCode("KEY_CODE_LEFT", -3);
        keyCodeRight = getKeyCode("KEY_CODE_RIGHT", -4);
        keyCodeUp = getKeyCode("KEY_CODE_UP", -1);
        keyCodeDown = getKeyCode("KEY_CODE_DOWN", -2);

        keyCodeSelect1 = getKeyCode("KEY_CODE_SELECT1", -5);
        keyCodeSelect2 = getKeyCode("KEY_CODE_SELECT2", 9999);
        keyCodeSelect3 = getKeyCode("KEY_CODE_SELECT3", 9999);

        // Это не приводит к ошибке: это просто значит, что не используется
        // соответсвующая клавиша.
        getKeyCode("KEY_CODE_ASTERISK1", Canvas.KEY_STAR);
        getKeyCode("KEY_CODE_ASTERISK2", 9999);
        getKeyCode("KEY_CODE_POUND1", Canvas.KEY_POUND);
        getKeyCode("KEY_CODE_POUND2", 9999);

        keyCodeClear = getKeyCode("KEY_CODE_CLEAR", -8);
        keyCodeSpace = getKeyCode("KEY_CODE_SPACE", 9999);
        keyCodeSwitchCharset = getKeyCode("KEY_CODE_SWITCH_CHARSET", Canvas.KEY_POUND);

        // ButtonItem reads the image size, so both checkbox keys must name images that load.
        checkboxIcon = new ButtonItem(loadImage("CHECKBOX_ICON"));
        checkboxCheckedIcon = new ButtonItem(loadImage("CHECKBOX_CHECKED_ICON"));
        textFieldBg = loadBackground("TEXTFIELD_BG");
        textFieldFocusBg = loadBackground("TEXTFIELD_FOCUS_BG");
        textFieldCursorDelay = getInt("TEXTFIELD_CURSOR_DELAY", 1500);
        textFieldTextColor = getInt("TEXT_FIELD_TEXT_COLOR", 0x000000);

        // текст текстовых полей
        int numOfCharSets = getInt("NUM_OF_CHAR_SETS", 2);
        charSetIndications = new String[numOfCharSets + 2];
        charsetIndicationTextColor = getInt("CHARSET_INDICATION_TEXT_COLOR", 0x999999);
        charSetKeyTexts = new Hashtable[numOfCharSets];

        for (int charSetIndex = 0; charSetIndex < numOfCharSets; ++charSetIndex)
        {
            // A missing indication stays null in the array.
            charSetIndications[charSetIndex] = getString("CHAR_SET_" + charSetIndex + "_INDICATION", null, true);
            charSetKeyTexts[charSetIndex] = new Hashtable(10);

            for (int keyIndex = 0; keyIndex < 10; ++keyIndex)
            {
                // Keys are the configured key codes, not digits, so two digits set to one code
                // share an entry. Hashtable rejects null values, so every CHAR_SET_<i>_KEY_<k>
                // must be present.
                charSetKeyTexts[charSetIndex].put(keyCodes[keyIndex],
                        getString("CHAR_SET_" + charSetIndex + "_KEY_" + keyIndex, null, true));
            }
        }

        charSetIndications[numOfCharSets] = getString("NUM_SET_INDICATION", "123", true);
        charSetIndications[numOfCharSets + 1] = getString("T9_SET_INDICATION", "T9", true);
        maxCharWidth = getInt("MAX_CHAR_WIDTH", 5);

        animationInterval = getInt("ANIMATION_INTERVAL", 500);

        // Сетевые настройки
        netConnectionTimeout = getInt("NET_CONNECTION_TIMEOUT_TIME", 60);
        netMaxConnectionAttempts = getInt("NET_MAX_CONNECTION_ATTEMPTS", 3);

        // Every read so far removed its key, so an empty table means nothing is left. Dropping it
        // makes the later reads return their defaults, which they would get anyway.
        if(properties.isEmpty())
          properties = null;

        textYOffset = getInt("TEXT_Y_OFFSET", 0);

        gaugeTimerInterval = getInt("GAUGE_TIMER_INTERVAL", 300);
    }

    /**
     * Case is ignored. Any non-empty value other than "true" gives false, not the default.
     */
    protected final boolean getBoolean(String key, boolean def)
    {
        key = lookup(key, true);
        if (key != null && key.length() > 0)
        {
            key = key.toLowerCase();
            return (key.equals("true"));
        }
        return def;
    }

    /**
     * Decimal only: a value such as "0xFFFFFF" throws NumberFormatException out of the
     * constructor, so colours must be written in decimal.
     */
    protected final int getInt(String key, int def)
    {
        key = lookup(key, true);
        if (key != null && key.length() > 0) return Integer.parseInt(key);
        return def;
    }

    /**
     * Returns an Integer because key codes are used as Hashtable keys. A non-numeric value throws
     * like getInt.
     */
    private Integer getKeyCode(String key, int def)
    {
        key = lookup(key, true);
        if (key != null && key.length() > 0) return Integer.valueOf(key);
        return new Integer(def);
    }

    /**
     * Unlike getInt and getBoolean, an empty value is returned as it is rather than replaced by
     * def.
     */
    public final String getString(String key, String def, boolean require)
    {
        key = lookup(key, require);
        if (key != null) return key;
        return def;
    }

    /**
     * Reads a MIDlet application property, falling back to def when it is absent.
     */
    public static String getAppProperty2(String key, String def)
    {
        String res = ((MIDlet)Midlet.instance).getAppProperty(key);
        if(res != null)
            return res;
        return def;
    }

    // require: the value is taken out of the table, otherwise it is only read
    private String lookup(String key, boolean require)
    {
      if(properties == null)
        return null;
      return (String)(require? properties.remove(key) : properties.get(key));
    }

	/**
	 * Returns null when the key is missing or the image fails to load.
	 */
	protected final AnimatedImage loadBackground(String background_file)
	{
		Image image;
		if ((image = loadImage(background_file)) != null)
			return new AnimatedImage(new Image[]{image});
		else return null;
	}

	/**
	 * The key's value is a resource path. Any exception from createImage yields null, and the key
	 * is removed either way.
	 */
	public final Image loadImage(String image_file)
	{
		image_file = getString(image_file, null, true);
		if(image_file != null)
			try
			{
				return Image.createImage(image_file);
			}
			catch (Exception e)
			{
				return null;
			}
		return null;
	}
}
