/*
 * Static drawing helpers over MIDP Graphics that pick LEFT or RIGHT anchors from the theme's
 * leftToRight flag. The rectangle, line and text helpers set the requested colour and restore the
 * previous one afterwards, so callers keep their own colour. Text goes through drawText: under a
 * right-to-left theme, text containing RTL letters is reordered into visual order with mirrored
 * brackets and drawn one character at a time by drawChars, while other text is drawn whole by
 * drawString.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Painter {

    /**
     * With the theme's leftToRight flag set (SYSTEM_LTR, the usual layout) x is the left edge;
     * otherwise x is the right edge, anchored RIGHT and drawn one pixel further left.
     */
    static void drawImage(Graphics g, Image image, int x, int y) {
        if (g == null) {
            return;
        }
        boolean leftToRight = Navigator.theme.leftToRight;
        g.drawImage(image, leftToRight ? x : x - 1, y, leftToRight ? Graphics.LEFT | Graphics.TOP : Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Anchors like drawImage but without its one-pixel shift under RTL.
     */
    static void drawImageRegion(Graphics g, Image image, int x, int y, int regX, int regY, int regW, int regH) {
        //no transform
        g.drawRegion(image, regX, regY, regW, regH, 0, x, y, Navigator.theme.leftToRight ? Graphics.LEFT | Graphics.TOP : Graphics.RIGHT | Graphics.TOP);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h, int color, boolean filled) {
        if (g == null) {
            return;
        }
        int baseColor = g.getColor();
        g.setColor(color);
        if (filled) {
            g.fillRect(x, y, w, h);
        } else {
            // MIDP outlines cover w + 1 columns and h + 1 rows, so w - 1 and h - 1 make the
            // outline exactly w by h, matching fillRect.
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.setColor(baseColor);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        if (g == null) {
            return;
        }
        int baseColor = g.getColor();
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
        g.setColor(baseColor);
    }

    /**
     * Shared scratch buffers for reordering, cleared at the start of every reorder.
     */
    private static final StringBuffer outBuffer = new StringBuffer();
    private static final StringBuffer tokenBuffer = new StringBuffer();

    /**
     * The theme's flag decides whether reordering runs; the leftToRight argument only picks the
     * anchor and walk direction used for drawing.
     */
    static void drawText(Graphics g, int x, int y, Font font, String text, int color, boolean centered, boolean leftToRight) {
        if (g == null) {
            return;
        }
        // Reordering happens only under an RTL theme and only when the text holds at least one RTL
        // character; otherwise the plain string path draws it.
        if (!Navigator.theme.leftToRight) {
            boolean wordParsing = false;
            for (int i = 0; i < text.length(); i++) {
                if (Strings.isHebrewLetter(text.charAt(i))) {
                    wordParsing = true;
                    break;
                }
            }
            if (wordParsing) {
                // Reordered text is drawn from its anchor edge, so with a RIGHT anchor a centre x
                // moves to the right edge: centre 100 with text 60 wide gives 130.
                if (centered) {
                    x += font.stringWidth(text) / 2;
                }
                final char[] chars = text.toCharArray();
                final int size = chars.length;
                if (size > 0) { //reorder the characters into visual order
                    // Neutral characters wait in tokenBuffer until the next strong character
                    // decides where they go; markIdx is the output position just after the last
                    // RTL character, where left-to-right characters are inserted.
                    outBuffer.setLength(0);
                    tokenBuffer.setLength(0);
                    int markIdx = 0;
                    boolean prevWasRtl = Strings.isHebrewLetter(chars[0]);
                    boolean isNeutral;
                    boolean isRtl;
                    for (int idx = 0; idx < size; idx++) {
                        // Brackets are swapped so that, once drawn right to left, each still faces
                        // the text it encloses.
                        char c = mirror(chars[idx]);
                        boolean isStrong = (Strings.isHebrewLetter(c) || Strings.isLatinLetter(c) || Character.isDigit(c));
                        isNeutral = !isStrong;
                        isRtl = Strings.isHebrewLetter(c);
                        if (isNeutral) {
                            tokenBuffer.append(c);
                        } else {
                            if (isRtl) {
                                if (tokenBuffer.length() > 0) {
                                    outBuffer.append(tokenBuffer);
                                    tokenBuffer.setLength(0);
                                }
                                // Every earlier character is already in outBuffer here, so its
                                // length is idx + 1 and markIdx marks its end.
                                outBuffer.append(c);
                                markIdx = idx + 1;
                            } else {
                                if (tokenBuffer.length() > 0) {
                                    if (prevWasRtl == false) {
                                        // Neutrals between two left-to-right characters join that
                                        // run and are reversed with it: a, space, b becomes b,
                                        // space, a.
                                        outBuffer.insert(markIdx, tokenBuffer.reverse());
                                    } else {
                                        // After an RTL character neutrals keep reading order, and
                                        // markIdx moves past them so the next left-to-right run
                                        // follows them.
                                        outBuffer.insert(markIdx, tokenBuffer);
                                        markIdx += tokenBuffer.length();
                                    }
                                    tokenBuffer.setLength(0);
                                }
                                // Inserting each left-to-right character at the same markIdx
                                // reverses the run: RTL letters R1 R2 then 1 2 give R1 R2 2 1,
                                // which the right-to-left walk in drawChars shows as 12 to the
                                // left of R1 R2.
                                outBuffer.insert(markIdx, c);
                            }
                            prevWasRtl = isRtl;
                        }
                    }
                    // Trailing neutrals go at the end whatever direction came before them.
                    if (tokenBuffer.length() > 0) {
                        outBuffer.append(tokenBuffer);
                    }
                    // Each input character was added exactly once, so outBuffer holds size
                    // characters and is copied back into chars.
                    outBuffer.getChars(0, size, chars, 0);
                }
                drawChars(g, chars, x, y, font, color, leftToRight);
                return;
            }
        }
        drawString(g, x, y, font, text, color, centered, leftToRight);
    }

    private static char mirror(char input) {
        switch (input) {
            case '(': {
                return ')';
            }
            case ')': {
                return '(';
            }
            case '<': {
                return '>';
            }
            case '>': {
                return '<';
            }
            case '{': {
                return '}';
            }
            case '}': {
                return '{';
            }
            case '[': {
                return ']';
            }
            case ']': {
                return '[';
            }
        }
        return input;
    }

    /**
     * Draws one character at a time. With leftToRight it walks from the last character with a LEFT
     * anchor, moving x right; otherwise it walks from the first with a RIGHT anchor, moving x left.
     */
    private static void drawChars(Graphics g, char[] text, int x, int y, Font font, int color, boolean leftToRight) {
        if (g == null) {
            return;
        }
        y += Navigator.theme.textYOffset;
        int step = -1;
        int baseColor = g.getColor();
        // A negative colour keeps the current one; the default 0xffffffff is -1 as an int.
        if (color >= 0) {
            g.setColor(color);
        }

        int anchor = leftToRight ? Graphics.LEFT | Graphics.TOP : Graphics.RIGHT | Graphics.TOP;
        g.setFont(font);

        int start = text.length - 1;
        int end = -1;

        if (!leftToRight) {
            start = 0;
            end = text.length;
            step = 1;
        }

        for (int i = start; i != end; i += step) {
            g.drawChar(text[i], x, y, anchor);
            x = (leftToRight ? x + font.charWidth(text[i]) : x - font.charWidth(text[i]));
        }

        g.setColor(baseColor);
    }

    /**
     * Reached only from drawText after its null check.
     */
    private static void drawString(Graphics g, int x, int y, Font font, String line, int color, boolean centered, boolean leftToRight) {
        y += Navigator.theme.textYOffset;

        int baseColor = g.getColor();
        if (color >= 0) {
            g.setColor(color);
        }

        int anchor = centered ? (Graphics.HCENTER | Graphics.TOP) : (leftToRight ? Graphics.LEFT | Graphics.TOP : Graphics.RIGHT | Graphics.TOP);
        g.setFont(font);
        g.drawString(line, x, y, anchor);

        g.setColor(baseColor);
    }
}
