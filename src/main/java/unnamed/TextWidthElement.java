package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Contains text, along with properties of text and parameters of rendering.
 * A class allowing display the text inside canvas, handles emoticons.
 * It also includes a method for adjusting text to given width and a method for drawing
 * text on Graphics instance.
 */
public final class TextWidthElement extends TextBuffer {

    /** Width of text.
     */
    private int textWidth;

    /** Constructs text element object exemplifying text.
     * Calculates the length of the text by calling {@link #measureText measureText()} method.
     * @param content Content of element.
     */
    public TextWidthElement(String content) {
        super(content);
        // The cached width must be refreshed whenever the text changes, as setText does.
        this.textWidth = measureText(content);
    }

    protected final TextBuffer copy() {
        TextBuffer bufferElement = new TextWidthElement(super.toString());
        bufferElement.textColor = textColor;
        bufferElement.style = style;
        bufferElement.font = font;
        bufferElement.outline = outline;

        return bufferElement;
    }

    protected final int measureText(String val) {
        // AppContext.config must be a ChatConfig, or the cast fails.
        ChatConfig config = (ChatConfig)AppContext.config;
        int stringWidth = super.measureText(val);

        int length = val.length();
        // The loop stops one short of the end because only keys of two or three characters are
        // matched, so the last character cannot start one.
        int icount = length - 1, i = 0;

        Hashtable emoticons = config.emoticonsByKey;
        Hashtable emoticonCaps = config.emoticonKeyChars;

        // Find all emoticons
        for (; i < icount; ++i) {
            String emoticon = null;
            Bitmap emoticonImage = null;

            // Check for match with single character
            if (emoticonCaps.get(new Character(val.charAt(i))) == null) continue;

            // Retrieve potential two-character key
            if ((emoticonImage = (Bitmap) emoticons.get(emoticon = val.substring(i, i + 2))) == null) {
                // At the second-last character there is no room for a three-character key, and
                // this is the loop's last pass anyway.
                if ((i + 2) == length) {
                    break;
                }
                // If two-character key does not match check for triplet
                emoticonImage = (Bitmap) emoticons.get(emoticon = val.substring(i, i + 3));
            }

            if (emoticonImage != null) {
                // The key's text width is replaced by the image width. A key measuring 9 px drawn
                // as a 12 px image adds 3.
                stringWidth -= font.stringWidth(emoticon);
                stringWidth += emoticonImage.getWidth();
                // Skips the rest of the key; the loop's ++i moves past it.
                i += emoticon.length() - 1;
            }
        }

        return stringWidth;
    }




    /**
     * Returns how many leading characters to keep so the width fits maxWidth, or the full length
     * when the text already fits. The loop stops at index 1, so non-empty text always keeps at
     * least one character.
     */
    protected final int truncateText(String text, int maxWidth) {
        ChatConfig config = (ChatConfig)AppContext.config;
        int width = measureText(text);
        int length = text.length();
        int ret = length;
        int i = length - 1;

        Hashtable emoticons = config.emoticonsByKey;
        Hashtable emoticonCaps = config.emoticonKeyChars;

        // Walk back from the end until the text fits
        while ((width > maxWidth) && (i > 0)) {

            Character character = new Character(text.charAt(i));

            // Check for match with single character
            if ((emoticonCaps.get(character) != null) && (length - i >= 2) && (i >= 2)) {
                String emoticon = null;
                Bitmap emoticonImage = null;

                // Retrieve potential two-character key
                if ((emoticonImage = (Bitmap) emoticons.get(emoticon = text.substring(i - 2, i))) == null) {
                    if ((i - 2) <= 0) {
                        return ret;
                    }
                    // If two-character key does not match check for triplet
                    emoticonImage = (Bitmap) emoticons.get(emoticon = text.substring(i - 3, i));
                }

                if (emoticonImage != null) {
                    width -= emoticonImage.getWidth();
                    ret = i;
                    i -= emoticon.length();
                    continue;
                }
            } else {
                width -= font.charWidth(character.charValue());
                ret = i;
            }

            i--;
        }

        return ret;
    }







    /**
     * Draws one line as alternating text chunks and emoticon images.
     */
    protected final boolean drawText(int x, int startY, int width, int height, Graphics g, String text){
        ChatConfig config = (ChatConfig)AppContext.config;
        if (g == null) {
            return false;
        }

        int drawnWidth = 0;
        int length = text.length();
        int lineBreak = 0, i = 0;
        int lastIndex = length - 1;

        Hashtable emoticons = config.emoticonsByKey;
        Hashtable emoticonCaps = config.emoticonKeyChars;
        boolean systemLtr = AppContext.config.systemLtr;

        x = alignX(x, width);
        // The text is vertically centred: a height of 20 with a 14 px font starts 3 px below
        // startY.
        int textY = startY + (height - font.getHeight()) / 2;

        // Find all emoticons
        for (; i < lastIndex; ++i) {
            String emoticon = null;
            Bitmap emoticonImage = null;

            // Check for match with single character
            if (emoticonCaps.get(new Character(text.charAt(i))) == null)
            {
                continue;
            }

            // Retrieve potential two-character key
            if ((emoticonImage = (Bitmap)emoticons.get(emoticon = text.substring(i, i + 2))) == null) {
                if ((i + 2) == length) {
                    break;
                }

                // If two-character key does not match, check for triplet
                emoticonImage = (Bitmap)emoticons.get(emoticon = text.substring(i, i + 3));
            }

            if (emoticonImage != null) {
                String chunk = text.substring(lineBreak, i);
                // In RTL layout the running offset is subtracted, so chunks advance leftwards from
                // x.
                Draw.drawString(g, x + (systemLtr ? drawnWidth : -drawnWidth), textY, font, chunk, textColor, (style & 0x10) > 0, outline);

                drawnWidth += font.stringWidth(chunk);

                // Centres the image vertically, rounding up: height 20 and a 15 px image give an
                // offset of 3. The offset is undone below so the next image starts from the line
                // top.
                startY += (height - emoticonImage.getHeight() + 1) / 2;
                Draw.drawImage(g, (emoticonImage.getImages())[0], x + (systemLtr ? drawnWidth : -drawnWidth), startY, emoticonImage.sourceX, emoticonImage.sourceY, emoticonImage.getWidth(), emoticonImage.getHeight());
                drawnWidth += emoticonImage.getWidth();
                lineBreak = i + emoticon.length();
                startY -= (height - emoticonImage.getHeight() + 1) / 2;

                // lineBreak marks the first undrawn character, and the loop's ++i resumes there.
                i = lineBreak - 1;
            }
        }

        // Draws the text after the last emoticon, or the whole line when no emoticon was found.
        if (lineBreak != length) {
            String chunk = text.substring(lineBreak);
            Draw.drawString(g, x + (systemLtr ? drawnWidth : -drawnWidth), textY, font, chunk, textColor, (style & 0x10) > 0, outline);
        }

        return false;
    }







    protected final void drawLines(int x, int y, int lineWidth, Graphics g) {
        int lineHeight = getLineHeight();
        Enumeration lines = wrapLines(lineWidth).elements();
        while(lines.hasMoreElements()){
            drawText(x, y, lineWidth, lineHeight, g, (String)lines.nextElement());
            y += lineHeight;
        }
    }

    protected final int getLineHeight() {
        // Hashtable element order is unspecified, so this relies on every emoticon having the same
        // height. An empty table throws NoSuchElementException.
        return Math.max(((Bitmap)
            ((ChatConfig)AppContext.config).emoticonsByKey.elements().nextElement()).getHeight(),
            font.getHeight());
    }

    /** Returns length of text.
     * @return Length of text.
     */
    protected final int getTextWidth() {
        return textWidth;
    }

    /** Sets text for current element and re-calculates length of given text by calling
     * {@link #measureText measureText()} method.
     * @param content String containing new value of element content (text).
     */
    protected final void setText(String content) {
        // Set member's data
        super.setText(content);
        this.textWidth = measureText(content);
    }
}
