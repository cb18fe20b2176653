package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextContent extends WrappedText {

	private int measuredWidth;

	public TextContent(String text) {
		super(text);
		this.measuredWidth = this.stringWidth(text);
	}

	protected final WrappedText copy() {
		TextContent copy = new TextContent(super.toString());
		copy.textColor = this.textColor;
		copy.flags = this.flags;
		copy.font = this.font;
		copy.leftToRight = this.leftToRight;
		return copy;
	}

	/* ==== width including emoticons ==== */

	protected final int stringWidth(String text) {

		AppTheme app = Navigator.theme;
		int w = super.stringWidth(text);
		int length = text.length();
		Hashtable emoticons = app.emoticonsByKey;
		Hashtable chars = app.emoticonKeyChars;

		for (int i = 0; i < length - 1; i++) {
			char c = text.charAt(i);

			// check if this char can be part of an emoticon
			if (chars.get(new Character(c)) != null) {
				String key = text.substring(i, i + 2);
				Sprite result = (Sprite) emoticons.get(key);
				// if only two chars left, no way to search further than here...
				if (result == null) {
					if (i + 2 == length) {
						return w;
					}
					// ...otherwise try a 3-char key
					key = text.substring(i, i + 3);
					result = (Sprite) emoticons.get(key);
				}
				if (result != null) {
					// substitute string width with emoticon
					w = w - font.stringWidth(key) + result.getWidth2();
					i += key.length() - 1;
				}
			}
		}
		return w;
	}

	/* ==== text fit, including emoticons ==== */

	// checks width one char (or emoticon) at a time
	protected final int fitLength(String str, int available) {

		AppTheme sett = Navigator.theme;
		int i = 0;
		int width = 0;
		int length = str.length();
		Hashtable emoticons = sett.emoticonsByKey;
		Hashtable chars = sett.emoticonKeyChars;

		while (i < length) {
			Character c = new Character(str.charAt(i));

			// check if this char can be part of an emoticon: have valid char and can fit 2+
			// chars in the rest of string
			if (chars.get(c) != null && i + 2 <= length) {

				String key = str.substring(i, i + 2);
				Sprite emot = (Sprite) emoticons.get(key);
				// if no emoticon found and at least 3 chars left - try using 3 chars
				if (emot == null && i + 3 <= length) {
					key = str.substring(i, i + 3);
					emot = (Sprite) emoticons.get(key);
				}
				if (emot != null) {
					// there is emoticon under the cursor: check if it fits
					width += emot.getWidth2();
					if (width > available) {
						break;
					}
					i += key.length();
					continue;
				}
			}
			// no emoticon found: check if there is enough space for char
			width += font.charWidth(c);
			if (width > available) {
				break;
			}
			i++;
		}
		return i;
	}

	/* ==== painting, including emoticons ==== */

	protected final boolean paintText(int x, int y, int width, int height, Graphics g, String text) {

		AppTheme sett = Navigator.theme;

		if (g == null)
			return false;

		int xshift = 0;
		int length = text.length();
		int last_text_ptr = 0;
		Hashtable emoticons = sett.emoticonsByKey;
		Hashtable chars = sett.emoticonKeyChars;
		boolean systemLtr = Navigator.theme.leftToRight;

		// prepare initial coords
		x = alignX(x, width);
		int textY = y + (height - font.getHeight()) / 2;

		// search & paint char by char
		for (int i = 0; i < length - 1; i++) {
			char c = text.charAt(i);

			// check if this char can be part of an emoticon
			if (chars.get(new Character(c)) != null) {
				String key = text.substring(i, i + 2);
				Sprite result = (Sprite) emoticons.get(key);
				// if only two chars left, no way to search further than here...
				if (result == null) {
					if (i + 2 == length) {
						break;
					}
					// ...otherwise try a 3-char key
					key = text.substring(i, i + 3);
					result = (Sprite) emoticons.get(key);
				}
				if (result != null) {
					// substitute string with emoticon
					String w_txt = text.substring(last_text_ptr, i);
					Painter.drawText(g, systemLtr ? (x + xshift) : (x - xshift), textY, font, w_txt, textColor,
							(flags & 16) > 0, leftToRight);

					xshift += font.stringWidth(w_txt);
					int imageY = y + (height - result.getHeight2() + 1) / 2;
					Image image = result.getFrames()[0];
					Painter.drawImageRegion(g, image, systemLtr ? (x + xshift) : (x - xshift), imageY,
							result.regionX, result.regionY, result.getWidth2(), result.getHeight2());
					xshift += result.getWidth2();

					last_text_ptr = i + key.length();
					i = last_text_ptr - 1;
				}
			}
		}
		// final painting
		if (last_text_ptr != length) {
			String w_txt = text.substring(last_text_ptr);
			Painter.drawText(g, systemLtr ? (x + xshift) : (x - xshift), textY, font, w_txt, textColor, (flags & 16) > 0, leftToRight);
		}
		return false;
	}

	protected final void paintLines(int x, int y, int width, Graphics g) {
		int h = getLineHeight();
		for (Enumeration l = this.getLines(width).elements(); l.hasMoreElements();) {
			paintText(x, y, width, h, g, (String) l.nextElement());
			y += h;
		}
	}

	// line height fits both the font and an emoticon
	protected final int getLineHeight() {
		return Math.max(((Sprite) Navigator.theme.emoticonsByKey
				.elements().nextElement()).getHeight2(), font.getHeight());
	}

	/* ==== layout-related methods ==== */

	protected final int getTextWidth() {
		return this.measuredWidth;
	}

	protected final void setText(String txt) {
		super.setText(txt);
		this.measuredWidth = this.stringWidth(txt);
	}
}
