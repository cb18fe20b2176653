package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text element.
 */
public class WrappedText {
	
	/** Text */
	StringBuffer text = null;
	
	/** Text color */
	protected int textColor = -1;

	/** Flags */
	protected byte flags = (byte) (LEFT_TEXT_MARGIN | RIGHT_TEXT_MARGIN);

	/** Current start position */
	private int start = -1;

	/** Current end position */
	private int end = -1;

	/** Current scroll direction */
	private boolean scrollForward = true;

	/** Cached lines */
	private Vector lines;

	/** Cached width */
	private int cachedWidth = -1;

	/** Font */
	Font font = null;

	/** Left-to-right text. */
	boolean leftToRight = Navigator.theme.leftToRight;

	/**
	 * Constructor.
	 */
	protected WrappedText(String text) {
		this.text = new StringBuffer(text);
		font = Navigator.theme.defaultFont;
	}

	/**
	 * The text goes into a new buffer. Scroll window and line cache are not copied, so the copy
	 * starts unscrolled.
	 */
	protected WrappedText copy() {
		WrappedText copy = new WrappedText(this.text.toString());
		copy.textColor = this.textColor;
		copy.flags = this.flags;
		copy.font = this.font;
		copy.leftToRight = this.leftToRight;
		return copy;
	}

	/* CONSTANTS */
	/* Flags */
	/** Left text margin flag. */
	protected static final int LEFT_TEXT_MARGIN = 0x01;

	/** Right text margin flag. */
	protected static final int RIGHT_TEXT_MARGIN = 0x02;

	/** Align left flag. */
	protected static final int ALIGN_LEFT = 0x04;

	/** Align right flag. */
	protected static final int ALIGN_RIGHT = 0x08;

	/** Align center flag. */
	protected static final int ALIGN_CENTERED = 0x10;

	/** Grow text box flag. */
	protected static final int GROW = 0x20;

	/** Paint the text and scroll at the same time. */
	protected final boolean paintScrolled(int x, int y, int w, int h, Graphics g, boolean scroll) {
		// Growing boxes show every wrapped line and never scroll, so they always report false.
		if ((flags & GROW) > 0) {
			if (g != null) paintLines(x, y, w, g);
			return false;
		}
		String txt = text.toString();
		int length = txt.length();
		// The window is rebuilt when it is unset or when the text has shrunk below the old end.
		if ((start == -1) || (end == -1) || (end > txt.length())) {
			start = 0;
			end = fitLength(txt, w);
		}
		int tw = getTextWidth();
		boolean result;
		if ((flags & ALIGN_RIGHT) > 0) {
			result = paintText(x + w - tw, y, tw, h, g, txt);
		} else if ((flags & ALIGN_LEFT) > 0) {
			result = paintText(x, y, tw, h, g, txt);
		} else {
			result = paintText(x, y, w, h, g, txt);
		}

		// Scrolling moves only on real paints of text wider than the box. Reaching either end
		// flips direction and holds the window still for that paint.
		if (scroll && (getTextWidth() > w) && (g != null)) {
			boolean changed = false;
			if (scrollForward && (end == length)) {
				scrollForward = false;
				changed = true;
			} else if ((!scrollForward) && (start == 0)) {
				scrollForward = true;
				changed = true;
			}
			if (!changed) {
				if (scrollForward) start++;
				else start--;
				// The end is recomputed from the new start so the window always fits within w.
				end = start + fitLength(txt.substring(start), w);
			}
		}
		return result;
	}

	/**
	 * Paints text.
	 */
	protected boolean paintText(int x, int y, int w, int h, Graphics g, String txt) {
		int x1 = alignX(x, w);
		start = (start >= 0 ? start : 0);
		// With no graphics this only reports whether the window is off the full text; any non-zero
		// start counts as scrolled.
		if ((g == null) && (start != 0)) return true;
		boolean scrolled = (start != 0) || (end != txt.length());

		if (g == null) return scrolled;

		String str = txt.substring(start, end);        
		Painter.drawText(g, x1, y + (h - getLineHeight()) / 2, font, str,
				textColor, ((flags & ALIGN_CENTERED) > 0), leftToRight);
		return scrolled;
	}

	/**
	 * Paints text line by line.
	 */
	protected void paintLines(int x, int y, int w, Graphics g) {
		int x1 = alignX(x, w);
		Enumeration enu = getLines(w).elements();
		int h = getLineHeight();
		while (enu.hasMoreElements()) {
			String str = (String)enu.nextElement();
			Painter.drawText(g, x1, y, font, str, textColor,
					((flags & ALIGN_CENTERED) > 0), leftToRight);
			y += h;
		}
	}

	/**
	 * Returns x coordinate of this wrapped text's alignment.
	 */
	protected final int alignX(int x, int w) {
		// Painter anchors text at its right edge unless leftToRight and centres on x when centred, so
		// this returns the midpoint, the right edge or the unchanged left edge.
		if ((flags & ALIGN_CENTERED) > 0) x += w / 2;
		else if (!leftToRight) x += w;
		return x;
	}

	/** 
	 * Returns text lines for given fixed width.
	 */
	protected final Vector getLines(int width) {
		// The cache is keyed by width only, so every text edit must call reset() to drop it.
		if (cachedWidth == width) return lines;
		String text = this.text.toString().trim();
		Vector rawLines = new Vector();
		lines = new Vector();
		cachedWidth = width;
		// Lines break on a real newline or on the two-character backslash-n sequence, whichever
		// comes first. For example, "a\\nb" gives "a" and "b".
		int i1 = text.indexOf('\n');
		if (i1 < 0) i1 = text.length();
		int i2 = text.indexOf("\\n");
		if (i2 < 0) i2 = text.length();
		i1 = Math.min(i1, i2);
		while (true) {
			rawLines.addElement(text.substring(0, i1));
			if (i1 == text.length()) break;
			// Skip one character for a newline and two for the escaped form.
			text = text.substring(i1 + (text.charAt(i1) == '\n' ? 1 : 2));
			i1 = text.indexOf('\n');
			if (i1 < 0) i1 = text.length();
			i2 = text.indexOf("\\n");
			if (i2 < 0) i2 = text.length();
			i1 = Math.min(i1, i2);
		}

		for (int i = 0; i < rawLines.size(); i++) {
			wrapLine((String)rawLines.elementAt(i), width, lines);
		}
        
		return lines;
	}


	/**
	 * Inserts split line.
	 */
	private void wrapLine(String line, int width, Vector vec) {
		// Greedy wrap. Words are added while the width stays strictly below the limit. A word too
		// wide for a line is cut with fitLength and the rest carries on. stop marks that the whole
		// line was used.
		StringBuffer acc = new StringBuffer();
		boolean stop = false;

		int i1 = line.indexOf(' ');
		if (i1 == -1) i1 = line.length();
		String word = line.substring(0, i1);

		while (i1 != -1) {
			acc.setLength(0);
			while (stringWidth(acc.toString()) + stringWidth(word) < width) {
				acc.append(word).append(' ');
				if (i1 >= line.length()) i1 = -1;
				if (i1 == -1) {
					stop = true;
					break;
				}
				line = line.substring(i1 + 1);
				i1 = line.indexOf(' ');
				if (i1 == -1) i1 = line.length();
				word = line.substring(0, i1);
			}
			if (stringWidth(word) >= width) {
				String str = acc.toString().trim();
				if (str.length() > 0) vec.addElement(str);
				acc.setLength(0);
				int fit = fitLength(word, width);
				acc.append(word);
				acc.setLength(fit);
				word = word.substring(fit);
			}
			vec.addElement(acc.toString().trim());
		}
		if (!stop) vec.addElement(word);
	}

	/**
	 * Resets cached positions.
	 */
	protected final void reset() {
		// -1 marks the window and cache as unset; the next paint or getLines rebuilds them.
		start = -1;
		end = -1;
		scrollForward = true;
		lines = null;
		cachedWidth = -1;
	}
    
	/**
	 * Returns text displayed.
	 */
	public String toString() {
		return text.toString();
	}

	/**
	 * Sets element flags.
	 */
	protected final void setFlags(byte flags) {
		this.flags = flags;
	}
	
	/**
	 * Returns element flags.
	 */
	protected final byte getFlags() {
		return flags;
	}

	/**
	 * Sets text color.
	 */
	protected final void setColor(int t) {
		this.textColor = t;
	}

	/**
	 * Sets text.
	 */
	void setText(String text) {
		reset();
		this.text = new StringBuffer(text);
	}

	/**
	 * Returns true if the text wrapping element is empty of text.
	 */
	protected final boolean isEmpty() {
		return (text == null) ||  (text.length() <= 0);
	}

	/**
	 * Returns true if this text wrapping element keeps the left text margin.
	 */
	protected final boolean hasLeftTextMargin() {
		if ((flags & LEFT_TEXT_MARGIN) > 0) return true;
		return false;
	}

	/**
	 * Returns true if this text wrapping element keeps the right text margin.
	 */
	protected final boolean hasRightTextMargin() {
		if ((flags & RIGHT_TEXT_MARGIN) > 0) return true;
		return false;
	}

	/**
	 * Returns total height of the text.
	 */
	protected final int getTotalHeight(int width) {
		// Only growing boxes span several lines; any other box is one line high.
		return ((flags & GROW) > 0) ? getLines(width).size() * getLineHeight() : getLineHeight();
	}
    
	/**
	 * Returns current text width.
	 */
	protected int getTextWidth() {
		return font.stringWidth(text.toString());
	}

	/**
	 * Returns the height of the text.
	 */
	protected int getLineHeight() {
		return font.getHeight();
	}

	/**
	 * Returns string width.
	 */
	protected int stringWidth(String str) {
		return font.stringWidth(str);
	}

	/**
	 * Returns number of characters from given string that will fit into given
	 * width.
	 */
	protected int fitLength(String str, int w) {
		// Estimates the count from the width ratio, then shrinks it until it fits. For example, 20
		// chars at 200px into 50px gives a ratio of 4, so it starts at 5 chars. w must not be
		// zero. The result is 0 if no character fits.
		if ((str == null) || (str.length() == 0)) return 0;
		int width = stringWidth(str);
		int fit;
		int ratio = width / w;
		if (ratio != 0) {
			fit = str.length() / ratio;
		} else {
			fit = str.length();
		}
        
		while ((fit > 0) && (stringWidth(str.substring(0, fit)) > w)) fit--;
		return fit;
	}
	
	final void insertChar(char c, int index) {
		text.insert(index, c);
		// Edits change the text layout, so the scroll window and cached lines are rebuilt.
		reset();
	}
	
	final void insertText(String text, int index) {
		this.text.insert(index, text);
		reset();
	}
	
	final void deleteChar(int index) {
		text.deleteCharAt(index);
		reset();
	}
	
	final void mask(int index) {
		// Masking keeps the length, but the cached lines still hold the old character.
		text.setCharAt(index, '*');
		reset();
	}
}
