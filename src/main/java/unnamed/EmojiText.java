/*
 * Draws text in which two- or three-character emoticon keys are shown as sprites instead of
 * glyphs, on top of TextItem's line breaking and painting. Navigator.theme supplies
 * emoticonKeyChars, the characters a key may start with, and emoticonsByKey, the Sprite for each
 * key. measureWidth, breakIndex and paintSegment each try the two-character key before the
 * three-character one, so widths, line breaks and drawing agree. The width is measured once in the
 * constructor and again in setText, and textWidth only reads that cached value.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class EmojiText extends TextItem {

    /**
     * Set by the constructor and by setText; textWidth returns it without scanning the text again.
     */
    private int measuredWidth;

    public EmojiText(String text) {
        super(text);
        measuredWidth = measureWidth(text);
    }

    protected final TextItem copyItem() {
        TextItem copy = new EmojiText(super.toString());
        copy.color = color;
        copy.layout = layout;
        copy.font = font;
        copy.leftToRight = leftToRight;
        return copy;
    }

    /**
     * Starts from the font width of the whole text, then for each key found swaps the key's font
     * width for the sprite's width. E.g. a 60-px text holding an 8-px key with a 12-px sprite
     * gives 60 - 8 + 12 = 64.
     */
    protected final int measureWidth(String text) {
        Hashtable emoticonsByKey = Navigator.theme.emoticonsByKey;
        Hashtable emoticonKeyChars = Navigator.theme.emoticonKeyChars;
        int w = super.measureWidth(text);
        int len = text.length();
        // Stops before the last character because every key is at least two characters long.
        for (int i = 0; i < len - 1; i++) {
            Character ch = new Character(text.charAt(i));
            Sprite sprite;
            if (emoticonKeyChars.get(ch) == null) {
                continue;
            }
            String key = text.substring(i, i + 2);
            sprite = (Sprite) emoticonsByKey.get(key);
            if (sprite == null) {
                // The two-character miss reaches the end of the text, so no three-character key
                // can fit.
                if ((i + 1) + 1 == len) {
                    break;
                }
                key = text.substring(i, i + 1 + 2);
                sprite = (Sprite) emoticonsByKey.get(key);
            }
            if (sprite != null) {
                w = (w - font.stringWidth(key)) + sprite.getWidth2();
                // Together with the loop's i++ this skips the whole key, so its characters are not
                // matched again.
                i += key.length() - 1;
            }
        }
        return w;
    }

    /**
     * Returns how many characters fit in softW by summing widths and stopping at the first one
     * that would pass it. An emoticon counts as one unit, so a break never falls inside its key.
     * E.g. three 4-px characters and softW 10 give 4, 8, then 12 > 10, so 2.
     */
    protected final int breakIndex(String text, int softW) {
        Hashtable emoticonsByKey = Navigator.theme.emoticonsByKey;
        Hashtable emoticonKeyChars = Navigator.theme.emoticonKeyChars;
        int totalW = 0;
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            Character ch = new Character(text.charAt(pos));
            Sprite sprite;
            // A key character in the last position has no room for a key and is measured as plain
            // text.
            if (emoticonKeyChars.get(ch) == null || pos + 2 > len) {
                totalW += font.charWidth(ch);
                if (totalW > softW) {
                    break;
                }
                pos++;
                continue;
            }
            String key = text.substring(pos, pos + 2);
            sprite = (Sprite) emoticonsByKey.get(key);
            if (sprite == null && pos + 3 <= len) {
                key = text.substring(pos, pos + 3);
                sprite = (Sprite) emoticonsByKey.get(key);
            }
            if (sprite != null) {
                totalW += sprite.getWidth2();
                if (totalW > softW) {
                    break;
                }
                pos += key.length();
            } else {
                totalW += font.charWidth(ch);
                if (totalW > softW) {
                    break;
                }
                pos++;
            }
        }
        return pos;
    }

    /**
     * Draws the plain text between keys as runs, then each sprite, adding every width to the
     * offset f. When the theme is right-to-left the offset is subtracted from the anchored x
     * instead of added. Always returns false.
     */
    protected final boolean paintSegment(int x, int y, int width, int h, Graphics g, String text) {
        AppTheme theme = Navigator.theme;
        if (g == null) {
            return false;
        }

        int f = 0;
        int len = text.length();
        int _start = 0;
        Hashtable emoticonsByKey = theme.emoticonsByKey;
        Hashtable emoticonKeyChars = theme.emoticonKeyChars;
        boolean systemLtr = Navigator.theme.leftToRight;
        x = anchorX(x, width);
        // Centers the font line within the row height h; sprites are centered the same way below.
        int textY = y + (h - font.getHeight()) / 2;
        for (int i = 0; i < len - 1; i++) {
            Character ch = new Character(text.charAt(i));
            Sprite sprite;
            if (emoticonKeyChars.get(ch) == null) {
                continue;
            }

            String key = text.substring(i, i + 2);
            sprite = (Sprite) emoticonsByKey.get(key);
            if (sprite == null) {
                if ((i + 1) + 1 == len) {
                    break;
                }
                key = text.substring(i, i + 1 + 2);
                sprite = (Sprite) emoticonsByKey.get(key);
            }
            if (sprite != null) {
                String str = text.substring(_start, i);
                Painter.drawText(g, x + (systemLtr ? f : -f), textY, font, str, color, (layout & 16) > 0, leftToRight);
                f += font.stringWidth(str);

                int yOffset = (h - sprite.getHeight2() + 1)/2;
                // Only frame 0 of the sprite is drawn, cut to its region at regionX and regionY.
                Painter.drawImageRegion(g, sprite.getFrames()[0], x + (systemLtr ? f : -f), y + yOffset, sprite.regionX, sprite.regionY, sprite.getWidth2(), sprite.getHeight2());
                f += sprite.getWidth2();
                // _start moves past the key, and the i-- cancels the loop's i++ so scanning
                // resumes at the first character after the key.
                i += key.length();
                _start = i;
                i--;
            }
        }

        // Draws the text after the last key, or the whole text when no key was found.
        if (_start != len) {
            String str = text.substring(_start);
            Painter.drawText(g, x + (systemLtr ? f : -f), textY, font, str, color, (layout & 16) > 0, leftToRight);
        }

        return false;
    }

    protected final void paintLines(int x, int y, int width, Graphics g) {
        int h = lineHeight();
        Enumeration enu = getLines(width).elements();
        while (enu.hasMoreElements()) {
            paintSegment(x, y, width, h, g, (String) enu.nextElement());
            y += h;
        }
    }

    /**
     * The table must hold at least one sprite. The height of whichever sprite the enumeration
     * yields first is used for all of them, so each line is tall enough for the text and for that
     * sprite.
     */
    protected final int lineHeight() {
        Hashtable emoticonsByKey = Navigator.theme.emoticonsByKey;
        Sprite sprite = (Sprite) emoticonsByKey.elements().nextElement();
        return Math.max(sprite.getHeight2(), font.getHeight());
    }

    protected final int textWidth() {
        return measuredWidth;
    }

    /**
     * The cache must be refreshed here because textWidth reads only measuredWidth.
     */
    protected final void setText(String s) {
        super.setText(s);
        measuredWidth = measureWidth(s);
    }
}
