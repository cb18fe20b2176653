/*
 * Holds editable text and draws it with the theme font in one of two ways. Without the wrap bit it
 * draws one line, and when the text is wider than the box each forward paint slides a character
 * window one step, reversing at either end. With the wrap bit it splits the text at newlines,
 * wraps each paragraph at spaces and caches the lines for the last width asked. Every edit calls
 * reset, so windows and cached lines are rebuilt on the next paint; painting with a null Graphics
 * only reports clipping.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Layout bits: 1 left text margin, 2 right text margin, 4 text-width box at x, 8 text-width box
 * flush with the right edge, 0x10 centred, 0x20 wrapped over several lines.
 */
public class TextItem {

    StringBuffer text = null;
    /**
     * The default 0xffffffff is -1, which makes Painter keep the current Graphics colour.
     */
    protected int color = 0xffffffff;
    protected byte layout = 3; //layout bit flags
    private int windowStart = -1; //incl
    private int windowEnd = -1; //excl
    private boolean scrollForward = true;
    private Vector lines;
    private int cachedWidth = -1;
    Font font = null;
    boolean leftToRight = Navigator.theme.leftToRight;

    protected TextItem(String text) {
        this.text = new StringBuffer(text);
        this.font = Navigator.theme.defaultFont;
    }

    /**
     * Copies the text and style only; the copy's window and cached lines start unset.
     */
    protected TextItem copyItem() {
        TextItem copy = new TextItem(text.toString());
        copy.color = color;
        copy.layout = layout;
        copy.font = font;
        copy.leftToRight = leftToRight;
        return copy;
    }

    /**
     * Returns whether the drawn text is cut off; wrapped text always reports false.
     */
    protected final boolean paint(int x, int y, int width, int height, Graphics g, boolean forward) {
        if ((layout & 0x20) > 0) { //wrapped over several lines
            if (g != null) {
                paintLines(x, y, width, g);
            }
            return false;
        }

        String src = text.toString();
        int last = src.length();
        // The window is rebuilt when unset or when the text has become shorter than its end.
        if (windowStart == -1 || windowEnd == -1 || windowEnd > src.length()) {
            windowStart = 0;
            windowEnd = breakIndex(src, width);
        }
        int w = textWidth();
        boolean clipped;
        // Bits 8 and 4 use a box exactly as wide as the text, flush right or at x; otherwise the
        // box is the full width.
        if ((layout & 8) > 0) {
            clipped = paintSegment(x + width - w, y, w, height, g, src);
        } else if ((layout & 4) > 0) {
            clipped = paintSegment(x, y, w, height, g, src);
        } else {
            clipped = paintSegment(x, y, width, height, g, src);
        }

        // The bounce paint does not move the window, so it rests one paint at each end: with a
        // monospaced font and four of six characters visible, paints show 0-4, 1-5, 2-6, 2-6, 1-5,
        // 0-4, 0-4, 1-5. Passes without Graphics never scroll.
        if (forward && textWidth() > width && g != null) { //do window scrolling
            boolean bounced = false;
            if (scrollForward && windowEnd == last) {
                scrollForward = false;
                bounced = true;
            } else if (!scrollForward && windowStart == 0) {
                scrollForward = true;
                bounced = true;
            }
            if (!bounced) {
                if (scrollForward) {
                    ++windowStart;
                } else {
                    --windowStart;
                }
                windowEnd = breakIndex(src.substring(windowStart), width) + windowStart;
            }
        }
        return clipped;
    }

    protected boolean paintSegment(int x, int y, int width, int height, Graphics g, String text) {
        int anchorX = anchorX(x, width);
        windowStart = (windowStart >= 0 ? windowStart : 0);
        // Without Graphics a window away from 0 already means clipped, so no end check is needed.
        if (g == null && windowStart != 0) {
            return true;
        }
        //a text is considered clipped if: it does not start from zero, or it does not stop at the end
        boolean clipped = (windowStart != 0 || windowEnd != text.length());
        if (g == null) {
            return clipped; //shortcut for checking if painting is needed            
        }

        // The line is centred vertically in the box: height 30 with a 20-pixel font starts 5
        // pixels down.
        Painter.drawText(g, anchorX, y + (height - lineHeight()) / 2, font, (text.substring(windowStart, windowEnd)), color, (layout & 0x10) > 0, leftToRight);
        return clipped;
    }

    protected void paintLines(int x, int y, int width, Graphics g) {
        int anchorX = anchorX(x, width);
        Enumeration lines = getLines(width).elements();
        int lineHeight = lineHeight();

        while (lines.hasMoreElements()) {
            String s = (String)lines.nextElement();
            Painter.drawText(g, anchorX, y, font, s, color, (layout & 0x10) > 0, leftToRight);
            y += lineHeight;
        }
    }

    /**
     * Returns the point that matches Painter's anchors: centre for HCENTER, left edge for LEFT,
     * right edge for RIGHT.
     */
    protected final int anchorX(int x, int width) {
        if ((layout & 0x10) > 0) { //centered
            return x + width / 2;
        } else if (leftToRight) {
            return x;
        } else {
            return x + width;
        }
    }

    /**
     * The local lines holds paragraphs; the returned field holds their wrapped lines. A newline or
     * the two characters backslash and n both break a paragraph, so a, backslash-n, b, newline, c
     * gives three paragraphs.
     */
    protected final Vector getLines(int width) {
        if (cachedWidth != width) {
            String text = this.text.toString().trim();
            Vector lines = new Vector();
            this.lines = new Vector();
            this.cachedWidth = width;

            int nlIndex = text.indexOf('\n');
            if (nlIndex < 0) {
                nlIndex = text.length();
            }
            int nlIndex2 = text.indexOf("\\n");
            if (nlIndex2 < 0) {
                nlIndex2 = text.length();
            }
            int breakIndex = Math.min(nlIndex, nlIndex2); //break current paragraph

            while (true) {
                lines.addElement(text.substring(0, breakIndex));

                if (breakIndex == text.length()) {
                    break; //last paragraph
                }
                text = text.substring(breakIndex + (text.charAt(breakIndex) == '\n' ? 1 : 2)); //len("\\n") == 2

                nlIndex = text.indexOf('\n');
                if (nlIndex < 0) {
                    nlIndex = text.length();
                }
                nlIndex2 = text.indexOf("\\n");
                if (nlIndex2 < 0) {
                    nlIndex2 = text.length();
                }
                breakIndex = Math.min(nlIndex, nlIndex2); //break current paragraph
            }
            for (int i = 0; i < lines.size(); i++) {
                wrapInto((String)lines.elementAt(i), width, this.lines);
            }
        }
        return lines;
    }

    /**
     * Greedy fill: words are added while the line, with its trailing space, plus the next word is
     * narrower than width. With room for aa bb but not cc, the text aa bb cc gives aa bb and then
     * cc.
     */
    private void wrapInto(String text, int width, Vector dst) {
        StringBuffer line = new StringBuffer();
        boolean wholeLine = false;
        int spaceIndex = text.indexOf(' ');
        if (spaceIndex == -1) {
            spaceIndex = text.length();
        }
        String nextCandidate = text.substring(0, spaceIndex);
        int breakIndex;

        while (spaceIndex != -1) {
            line.setLength(0);
            while (measureWidth(line.toString()) + measureWidth(nextCandidate) < width) {
                line.append(nextCandidate).append(' ');
                if (spaceIndex >= text.length()) {
                    spaceIndex = -1;
                }
                //if last word
                if (spaceIndex == -1) {
                    wholeLine = true;
                    break;
                }
                text = text.substring(spaceIndex + 1);
                spaceIndex = text.indexOf(' ');
                if (spaceIndex == -1) {
                    spaceIndex = text.length();
                }
                nextCandidate = text.substring(0, spaceIndex);
            }
            // The overlong word is split at the longest prefix breakIndex finds, and the rest
            // becomes the next candidate.
            if (measureWidth(nextCandidate) >= width) { //a word wider than the line is split
                String trimmed = line.toString().trim();
                if (trimmed.length() > 0) {
                    dst.addElement(trimmed);
                }
                line.setLength(0);
                breakIndex = breakIndex(nextCandidate, width);
                line.append(nextCandidate);
                line.setLength(breakIndex);

                nextCandidate = nextCandidate.substring(breakIndex);
            }
            dst.addElement(line.toString().trim());
        }
        if (wholeLine == false) {
            dst.addElement(nextCandidate);
        }
    }

    /**
     * Clears the scroll window, direction and cached lines, so the next paint or getLines rebuilds
     * them for the current text.
     */
    protected final void reset() {
        windowStart = -1;
        windowEnd = -1;
        scrollForward = true;
        lines = null;
        cachedWidth = -1;
    }

    public String toString() {
        return text.toString();
    }

    protected final void setLayout(byte layout) {
        this.layout = layout;
    }

    protected final byte getLayout() {
        return layout;
    }

    protected final void setColor(int color) {
        this.color = color;
    }

    void setText(String text) {
        reset();
        this.text = new StringBuffer(text);
    }

    /**
     * Replaces one character in place, so the length is unchanged; the cached lines are dropped.
     */
    protected final void maskAt(int index) {
        text.setCharAt(index, '*');
        reset();
    }

    protected final boolean isEmpty() {
        if (text != null && text.length() > 0) {
            return false;
        } else {
            return true;
        }
    }

    protected final boolean hasLeftTextMargin() {
        if ((layout & 1) > 0) {
            return true;
        }
        return false;
    }

    protected final boolean hasRightTextMargin() {
        if ((layout & 2) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Wrapped text is as tall as its lines at this width, e.g. 3 lines of a 16-pixel font give 48;
     * otherwise one line.
     */
    protected final int heightFor(int width) {
        int lines = ((layout & 0x20) > 0 ? getLines(width).size() : 1);
        return lines * lineHeight();
    }

    protected int textWidth() {
        return font.stringWidth(text.toString());
    }

    protected int lineHeight() {
        return font.getHeight();
    }

    protected int measureWidth(final String candidate) {
        return font.stringWidth(candidate);
    }

    /**
     * Guesses from the ratio of text width to width, then drops one character at a time until the
     * prefix fits: 40 characters 200 pixels wide at width 80 start at 20. Text that fits whole
     * starts at its full length; returns 0 if not even one character fits.
     */
    protected int breakIndex(String text, int width) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        int pieces = measureWidth(text) / width;
        int breakIndex;
        if (pieces != 0) {
            breakIndex = text.length() / pieces;
        } else {
            breakIndex = text.length();
        }
        while (breakIndex > 0 && measureWidth(text.substring(0, breakIndex)) > width) {
            --breakIndex;
        }
        return breakIndex;
    }

    /**
     * index may run from 0 to the text length, as StringBuffer.insert requires.
     */
    final void insertChar(char chr, int index) {
        text.insert(index, chr);
        reset();
    }

    final void insertString(String input, int index) {
        text.insert(index, input);
        reset();
    }

    final void deleteChar(int index) {
        text.deleteCharAt(index);
        reset();
    }
}
