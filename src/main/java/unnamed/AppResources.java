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

    public int maxResponseSize; // Размер массива, в который идет обмен с сервером

    public long minAvailableMem; // Минимум свободной памяти; в байтах

    public int width;
    public int screenHeight;

    private Hashtable properties = null;

    public Font defaultFont;
    public Font boldFont;
    public Font titleFont;
    public Font promptFont;

    public int defaultColor; // цвет текста

    // экран попапов
    public int popupX;
    public int popupY;

    public int popupWidth;
    public int popupHeight;

    public Sprite optionsBackground; // фон списка настроек
    public Sprite optionsFocusedBackground; // фон фокусированного элемента в списке настроек
    public FormItem separatorItem;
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

    public Sprite skLeftBackground;
    public Sprite skRightBackground;

    public Integer[] digitKeys = new Integer[10];

    public Integer leftSoftKey;
    public Integer rightSoftKey;

    public Integer leftKeyCode;
    public Integer rightKeyCode;
    public Integer upKey;
    public Integer downKey;

    public Integer selectKey;
    public Integer actionKey;
    public Integer centerKey;

    public Integer backspaceKey;
    public Integer spaceKey;
    public Integer modeKey;

    public ImageStrip checkboxIcon;
    public ImageStrip checkboxCheckedIcon;

    public Sprite fieldBackground;
    public Sprite fieldFocusBackground;

    public int repeatDelay;
    public int textFieldTextColor;

    public String[] defaultModeLabels;
    public int charsetIndicationTextColor;
    public Hashtable[] modeMaps;

    public int maxCharWidth;

    public int animationInterval;

    // Сетевые настройки
    public int requestTimeoutSeconds;
    public int connectRetries;

    public Menu gauge;

    public String serverAddress;

    public int textYOffset;

    public int gaugeTimerInterval;

    public AppResources(String fileName)
    {
        super();
        try
        {
            // If loading fails, properties stays null, every lookup returns null and every setting
            // takes its default; the check box icons and character sets have none and must come
            // from the file.
            properties = Strings.loadProperties(fileName, 142);
        }
        catch (IOException ioe)
        {
            // игнорируем ошибку
        }

        // Таблица текстовых строк.
        Strings.initProperties(getOptionalString("STRINGS_FILE_PATH", "/strings.properties", true));

        appVersion = getString("MIDlet-Version", "0.0.00");

        // Отношение к системе
        leftToRight = getBoolean("SYSTEM_LTR", true);

        // Память
        maxResponseSize = getInt("MAX_NETWORK_BUFFER_SIZE", 20*1024);
        minAvailableMem = getInt("MIN_AVAILABLE_MEM", 200*1024);

        Displayable homeScreen = Navigator.getScreen();

        // The defaults come from the canvas size, so Navigator.getScreen() must already work
        // when this runs.
        width = getInt("SCREEN_WIDTH", homeScreen.getWidth());
        screenHeight = getInt("SCREEN_HEIGHT", homeScreen.getHeight());

        // Шрифты
        int regularFontFace = getInt("FONT_REGULAR_FACE", Font.FACE_PROPORTIONAL);
        int regularFontStyle = getInt("FONT_REGULAR_STYLE", Font.STYLE_PLAIN);
        defaultFont = Font.getFont(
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

        promptFont = Font.getFont(regularFontFace, regularFontStyle, largeFontSize);
        titleFont = Font.getFont(regularFontFace, boldFontStyle, largeFontSize);

        defaultColor = getInt("TEXT_COLOR", 0);

        // blank item heading the options lists
        separatorItem = new FormItem();
        separatorItem.setIcon(new Sprite(0xFFFFFF));

        // Default popup is 3/4 of the width and 2/3 of the height, always centred: a 240x320
        // screen gives 180x213 at (30, 53).
        popupWidth = getInt("POPUP_SCREEN_WIDTH", (width * 3) / 4);
        popupHeight = getInt("POPUP_SCREEN_HEIGHT", (screenHeight * 2) / 3);
        popupX = (width - popupWidth) / 2;
        popupY = (screenHeight - popupHeight) / 2;

        optionsBackground = new Sprite(getInt("OPTIONS_SCREEN_BG_COLOR", 0xFFFFFF));
        optionsFocusedBackground = new Sprite(getInt("OPTIONS_SCREEN_FOCUSED_ITEM_BG_COLOR", 0));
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
        digitKeys[0] = getKeyCode("KEY_CODE_NUM_0", Canvas.KEY_NUM0);
        digitKeys[1] = getKeyCode("KEY_CODE_NUM_1", Canvas.KEY_NUM1);
        digitKeys[2] = getKeyCode("KEY_CODE_NUM_2", Canvas.KEY_NUM2);
        digitKeys[3] = getKeyCode("KEY_CODE_NUM_3", Canvas.KEY_NUM3);
        digitKeys[4] = getKeyCode("KEY_CODE_NUM_4", Canvas.KEY_NUM4);
        digitKeys[5] = getKeyCode("KEY_CODE_NUM_5", Canvas.KEY_NUM5);
        digitKeys[6] = getKeyCode("KEY_CODE_NUM_6", Canvas.KEY_NUM6);
        digitKeys[7] = getKeyCode("KEY_CODE_NUM_7", Canvas.KEY_NUM7);
        digitKeys[8] = getKeyCode("KEY_CODE_NUM_8", Canvas.KEY_NUM8);
        digitKeys[9] = getKeyCode("KEY_CODE_NUM_9", Canvas.KEY_NUM9);

        leftSoftKey = getKeyCode("KEY_CODE_SK_LEFT", -6);
        rightSoftKey = getKeyCode("KEY_CODE_SK_RIGHT", -7);

        leftKeyCode = getKeyCode("KEY_CODE_LEFT", -3);
        rightKeyCode = getKeyCode("KEY_CODE_RIGHT", -4);
        upKey = getKeyCode("KEY_CODE_UP", -1);
        downKey = getKeyCode("KEY_CODE_DOWN", -2);

        selectKey = getKeyCode("KEY_CODE_SELECT1", -5);
        actionKey = getKeyCode("KEY_CODE_SELECT2", 9999);
        centerKey = getKeyCode("KEY_CODE_SELECT3", 9999);

        // Это не приводит к ошибке: это просто значит, что не используется
        // соответсвующая клавиша.
        getKeyCode("KEY_CODE_ASTERISK1", Canvas.KEY_STAR);
        getKeyCode("KEY_CODE_ASTERISK2", 9999);
        getKeyCode("KEY_CODE_POUND1", Canvas.KEY_POUND);
        getKeyCode("KEY_CODE_POUND2", 9999);

        backspaceKey = getKeyCode("KEY_CODE_CLEAR", -8);
        spaceKey = getKeyCode("KEY_CODE_SPACE", 9999);
        modeKey = getKeyCode("KEY_CODE_SWITCH_CHARSET", Canvas.KEY_POUND);

        // ImageStrip reads the image size, so both checkbox keys must name images that load.
        checkboxIcon = new ImageStrip(getImage("CHECKBOX_ICON"));
        checkboxCheckedIcon = new ImageStrip(getImage("CHECKBOX_CHECKED_ICON"));
        fieldBackground = getSprite("TEXTFIELD_BG", false);
        fieldFocusBackground = getSprite("TEXTFIELD_FOCUS_BG", false);
        repeatDelay = getInt("TEXTFIELD_CURSOR_DELAY", 1500);
        textFieldTextColor = getInt("TEXT_FIELD_TEXT_COLOR", 0x000000);

        // текст текстовых полей
        int numOfCharSets = getInt("NUM_OF_CHAR_SETS", 2);
        defaultModeLabels = new String[numOfCharSets + 2];
        charsetIndicationTextColor = getInt("CHARSET_INDICATION_TEXT_COLOR", 0x999999);
        modeMaps = new Hashtable[numOfCharSets];

        for (int charSetIndex = 0; charSetIndex < numOfCharSets; ++charSetIndex)
        {
            // A missing indication stays null in the array.
            defaultModeLabels[charSetIndex] = getOptionalString("CHAR_SET_" + charSetIndex + "_INDICATION", null, true);
            modeMaps[charSetIndex] = new Hashtable(10);

            for (int keyIndex = 0; keyIndex < 10; ++keyIndex)
            {
                // Keys are the configured key codes, not digits, so two digits set to one code
                // share an entry. Hashtable rejects null values, so every CHAR_SET_<i>_KEY_<k>
                // must be present.
                modeMaps[charSetIndex].put(digitKeys[keyIndex],
                        getOptionalString("CHAR_SET_" + charSetIndex + "_KEY_" + keyIndex, null, true));
            }
        }

        defaultModeLabels[numOfCharSets] = getOptionalString("NUM_SET_INDICATION", "123", true);
        defaultModeLabels[numOfCharSets + 1] = getOptionalString("T9_SET_INDICATION", "T9", true);
        maxCharWidth = getInt("MAX_CHAR_WIDTH", 5);

        animationInterval = getInt("ANIMATION_INTERVAL", 500);

        // Сетевые настройки
        requestTimeoutSeconds = getInt("NET_CONNECTION_TIMEOUT_TIME", 60);
        connectRetries = getInt("NET_MAX_CONNECTION_ATTEMPTS", 3);

        // Every read so far removed its key, so an empty table means nothing is left. Dropping it
        // makes the later reads return their defaults, which they would get anyway.
        if((properties != null) && properties.isEmpty())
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
    public final String getOptionalString(String key, String def, boolean require)
    {
        key = lookup(key, require);
        if (key != null) return key;
        return def;
    }

    /**
     * Reads a MIDlet application property, falling back to def when it is absent.
     */
    public static String getString(String key, String def)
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
	 * Returns null when the key is missing or the image fails to load. A lazy sprite keeps only
	 * the path and loads the image on first use.
	 */
	protected final Sprite getSprite(String background_file, boolean lazy)
	{
		Image image;
		if (lazy)
		{
			background_file = getOptionalString(background_file, null, true);
			return background_file == null ? null : new Sprite(background_file);
		}
		if ((image = getImage(background_file)) != null)
			return new Sprite(new Image[]{image});
		else return null;
	}

	/**
	 * The key's value is a resource path. Any exception from createImage yields null, and the key
	 * is removed either way.
	 */
	public final Image getImage(String image_file)
	{
		image_file = getOptionalString(image_file, null, true);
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
