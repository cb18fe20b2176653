/*
 * Text field that builds text from phone digit keys in multi-tap style: pressing the same key
 * again replaces the pending character with the next one in that key's character string, while
 * other keys or resetState end it. Bit 2 of inputMode fixes the character set, and bit 4 keeps a
 * parallel buffer that is painted instead of the text, where each new character shows until it is
 * committed and is then masked. windowStart and windowEnd mark the slice of text that fits the
 * field, rebuilt by scrollText from fieldWidth, which paintField records. Listeners are posted to
 * EventQueue on text changes, inserts and commits.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class TextInput extends Gauge {

	// flags: 2 = fixed input mode, 4 = masked input
	private byte inputMode = 1;
	/**
	 * labelIndex picks the character set: values below modeCount index charSetKeyTexts, modeCount
	 * takes the last character of set 0's key string, and modeCount+1 is allowed only with a
	 * prefixIcon.
	 */
	private int labelIndex = 0,cursor = 0;
	private int maxLength = 0;
	private int keyRepeatIndex = 0;
	/**
	 * Integer.MIN_VALUE means no multi-tap character is pending; otherwise it holds the key that
	 * typed the pending one.
	 */
	private int lastKey = Integer.MIN_VALUE;
	public Bitmap background = EventQueue.config.textfieldBg;
	public Bitmap focusedBackground = EventQueue.config.textfieldFocusBg;
	/**
	 * The Timer is static and shared by every field, while each field keeps its own task.
	 */
	private static Timer timer = null;
	private TimerTask timerTask = null;

	private TextBuffer maskedText = null;
	
	private String currentLabel = null;
	private int maxCharWidth = 0;
	private int modeCount = EventQueue.config.charSetKeyTexts.length;
	private String[] labels = EventQueue.config.charSetIndications;

	private int windowStart;
	private int windowEnd;
	private int padding = EventQueue.config.maxCharWidth*3;
	
	Icon prefixIcon = null;
	
	public Icon changeListener = null;
	public Icon cursorListener = null;
	public Icon commitListener = null;
	
	public boolean obscured = false;
	public boolean highlighted = false;

	public int[] allowedModes = null;

	public TextInput(String title, int maxLength, boolean ltr) {
		this(title, maxLength, (byte) 1, ltr);
	}
	
	public TextInput(String title, int maxLength, byte inputMode, boolean ltr) {
		super();

		// maxCharWidth becomes the widest charset label plus a third, e.g. a 12-pixel label gives
		// 16; this is the room kept for the label inside the field.
		for (int i=0, n=labels.length; i<n; i++)
			this.maxCharWidth = Math.max(EventQueue.config.regularFont.stringWidth(labels[i]), this.maxCharWidth);
		
		maxCharWidth=maxCharWidth+(maxCharWidth/3);
		if (title==null) title="";
		this.inputMode = inputMode;

		setText(title, ltr);
		this.maxLength = maxLength;

		// A fixed-mode field starts on modeCount, where every press appends a key's last
		// character.
		if ((inputMode & 2)==0) {
			setLabelIndex(labelIndex);
		} else {
			setLabelIndex(modeCount);
		}
	}
	
	/**
	 * With masking, the mode is set on the masked buffer, the one that is painted.
	 */
	public final void setMode(byte mode) {
		if ((inputMode & 4)>0)
			maskedText.setMode(mode);
		else
			super.setMode(mode);
	}
	
	public final void setText(String text) {
		super.setText(text);
		keyRepeatIndex = 0;
		lastKey = Integer.MIN_VALUE;
		// A zeroed window makes paintField rebuild it around the cursor on the next paint.
		windowEnd = windowStart = 0; 
		if ((inputMode & 4)>0) {
			maskedText = new TextBuffer("");
			// The mask gets one asterisk for each character of the new text.
			for (int i=0; i<textBuffer.text.length(); i++)
				maskedText.insertChar('*', 0);
		}
		cursor = text.length();
	}
	
	/**
	 * Rebuilds the visible window from one fixed edge: isLeft keeps windowEnd and moves
	 * windowStart back, otherwise it keeps windowStart and moves windowEnd forward, one character
	 * at a time while the slice width plus padding is below fieldWidth minus maxCharWidth. With
	 * fieldWidth 100, maxCharWidth 16 and padding 30, the slice grows while it is narrower than
	 * 54, and the last step may pass it. The loop also stops at the text's start or end.
	 */
	private void scrollText(boolean isLeft) {
		
		String fullText;
		
		if ((inputMode & 4)==0)
			fullText = textBuffer.toString();
		else
			fullText = maskedText.toString();

		String text;

		if (isLeft) {

			windowStart = windowEnd;
			text = fullText.substring(windowStart, windowEnd);
			
			while (textBuffer.font.stringWidth(text) + padding < fieldWidth - maxCharWidth) {
				if (windowStart == 0) break;
				text = fullText.substring(--windowStart, windowEnd);
			}
			
		} else {
			
			windowEnd = windowStart;
			text = fullText.substring(windowStart, windowEnd);
			
			while (textBuffer.font.stringWidth(text) + padding < fieldWidth - maxCharWidth) {
				if (windowEnd == textBuffer.text.length()) break;
				text = fullText.substring(windowStart, ++windowEnd);
			}
			
		}
		
	}

	/**
	 * Returns the background's preferred width (or text height plus 4 without a background) plus
	 * the top and bottom margins, never less than the superclass value; paintField subtracts the
	 * margins again to get the background height.
	 */
	final int getWidth(int hint) {
		int height = 0;
		
		int bgHeight = background!=null?background.getPreferredWidth():textBuffer.getHeight(hint)+4;
		
		height += bgHeight + topMargin + bottomMargin;
		
		return Math.max(height, super.getWidth(hint));
	}
	
	public final void clear() {
		setText("", textBuffer.ltr);
		if ((inputMode & 4)>0)
			maskedText.setText("");
		resetState();
		cursor = 0;
		EventQueue.repaint();
	}

	/**
	 * Steps labelIndex through 0..modeCount, or 0..modeCount+1 with a prefixIcon, wrapping to 0;
	 * with modeCount 3 and no prefix, 3 becomes 0. Rejected indexes recurse to the next one, and
	 * modeCount is always accepted, so the recursion ends.
	 */
	private void nextLabel() {
		if ((inputMode & 2)>0) return;
		int i = prefixIcon!=null?modeCount+1:modeCount;
		
		labelIndex = ++labelIndex%(i+1);

		if (!isModeAllowed(labelIndex)) {
			nextLabel();
		}
		currentLabel = labels[labelIndex];
		resetState();
		EventQueue.repaint();
	}

	/**
	 * Removes the character before the cursor, then repairs the window: next to a nonzero
	 * windowStart it slides the start back one and refills forward; when more text lies past
	 * windowEnd it refills forward; otherwise it shrinks windowEnd and refills backward.
	 */
	public final void deleteChar() {
		if (cursor==0) return;
		textBuffer.removeChar(--cursor);

		if (cursor==windowStart+1 && windowStart != 0) {
			windowStart--;
			scrollText(false);
		} else if (windowEnd < textBuffer.text.length()-1) {
			scrollText(false);
		} else {
			windowEnd--;
			if (windowStart != 0) 
				scrollText(true);
		}

		if ((inputMode & 4)>0)
			maskedText.removeChar(cursor);
		resetState();
		cancelTimer();
		// A change listener, when set, is posted instead of a plain repaint.
		if (changeListener!=null)
			EventQueue.post(changeListener);
		else
			EventQueue.repaint();
	}

	final void cancelTimer() {
		if (timerTask!=null)
			timerTask.cancel();
	}

	protected final boolean paint(int x, int y, int width, int height, Graphics g) {
		return super.paint(x, y, width, height, g);
	}
	
	private int fieldWidth;
	
	/**
	 * Paints the background, the charset label, the visible slice of text and the cursor, and
	 * records fieldWidth, which scrollText depends on. Returns false on every path.
	 */
	protected final boolean paintField(int x, int y, int rightX, int lineYEnd, Graphics g) {		
		if (g==null) return false;
		
		TextBuffer textBuffer = null; 
		
		if ((inputMode & 4)==0)
			textBuffer = this.textBuffer;
		else
			textBuffer = maskedText;

		// The text margins widen the area so the background covers them; they are taken back below
		// unless the text is centered.
		if (textBuffer.hasLeftTextMargin()) {
			x -= ((TextConfig) EventQueue.config).leftTextMargin;
			rightX += ((TextConfig) EventQueue.config).leftTextMargin;
		}
		if (textBuffer.hasRightTextMargin()) {
			rightX += EventQueue.config.rightTextMargin;
		}
		
		// getWidth includes both margins, so subtracting them leaves the background height.
		int bgHeight = getWidth(rightX) - (topMargin + bottomMargin);
		

		if (background!=null) {
			Bitmap background = this.background;
			
			if (focused && focusedBackground!=null)
				background = focusedBackground;
			
			background.paint(x, y, rightX, bgHeight, g);
		} else {
			Draw.drawRect(g, x, y, rightX-1, bgHeight-1, 0xffffff, true);
			Draw.drawRect(g, x, y, rightX-1, bgHeight-1, 0, false);
		}
		
		y += (bgHeight - textBuffer.getHeight(rightX))/2;

		fieldWidth = background==null? rightX : background.getWidth();

		boolean systemLtr = EventQueue.config.systemLtr;

		// When the text direction differs from the system's, x shifts so the field sits at the far
		// side of the rightX-wide area.
		if (systemLtr!=this.textBuffer.ltr)
			x = x +rightX-fieldWidth;

		x -= this.textBuffer.ltr? 0 : 2;
		
		// The charset label goes inside the field at the end opposite the text start, maxCharWidth
		// in from the edge.
		if (focused||obscured)
			Draw.drawText(g, this.textBuffer.ltr ? x + fieldWidth-maxCharWidth : x+rightX-fieldWidth+maxCharWidth, y, EventQueue.config.regularFont, currentLabel, EventQueue.config.charsetIndicationTextColor,false, this.textBuffer.ltr);
				
		// A zero window with text present, as after setText, is rebuilt so that it ends at the
		// cursor.
		if (windowStart==0 && windowEnd ==0 && !textBuffer.isEmpty()) {
			windowEnd =cursor;
			scrollText(true);
		} 
		
		// centered text
		if ((textBuffer.getFlags() & 0x10)>0)
			x += (fieldWidth - textBuffer.getTextWidth())/2;
		else {
			if (textBuffer.hasLeftTextMargin()) {
				x += ((TextConfig) EventQueue.config).leftTextMargin;
				rightX -= ((TextConfig) EventQueue.config).leftTextMargin;
			}	
			if (textBuffer.hasRightTextMargin()) {
				rightX -= EventQueue.config.rightTextMargin;
			}
		}

		if (!textBuffer.isEmpty()) {

			Draw.drawText(g, this.textBuffer.ltr ? x : x+rightX, y, this.textBuffer.font, textBuffer.toString().substring(windowStart, windowEnd),  EventQueue.config.textFieldTextColor, false, this.textBuffer.ltr);
		}
		
		// The cursor is drawn only when no multi-tap character is pending, or when the field is
		// highlighted.
		if ((focused && lastKey==Integer.MIN_VALUE) || highlighted) {
			String text = textBuffer.toString().substring(windowStart, windowEnd);
			int cursorX = 0;

			// The cursor position relative to the start of the visible slice.
			int cursor = this.cursor - windowStart;
			int len = text.length();
			
			if (cursor==0)
				cursorX = 0;
			else {
				// found is set when wordEnd reaches cursor-1, and the plain prefix width is then
				// used; otherwise the width up to wordEnd is measured and neighbouring character
				// runs are added below.
				boolean found = false;
				int charWidth = 0;
				int stringWidth = 0;
				char ch;
				
				if (this.textBuffer.ltr) {
					
					// wordEnd moves back to the last word character before the cursor, then
					// forward over non-separators, so it reaches cursor-1 unless a separator lies
					// between them.
					int wordEnd = cursor - 1;
			
					while (wordEnd>=0 && !CharUtil.isWordChar(text.charAt(wordEnd)))
						wordEnd--;
				
					while (wordEnd+1<cursor && !CharUtil.isSeparator(text.charAt(wordEnd+1)))
						wordEnd++;
					
					if (wordEnd==cursor-1)
						found = true;
					else
						stringWidth = this.textBuffer.font.substringWidth(text, 0, wordEnd+1);
				} else {
					// wordEnd moves back to the last separator before the cursor, then forward
					// over characters that are neither word characters nor digits.
					int wordEnd = cursor - 1;
					
					while (wordEnd>=0 && !CharUtil.isSeparator(text.charAt(wordEnd)))
						wordEnd--;
				
					while (wordEnd+1<cursor && !CharUtil.isWordChar(text.charAt(wordEnd+1)) && !Character.isDigit(text.charAt(wordEnd+1)))
						wordEnd++;

					if (wordEnd==cursor-1)
						found = true;
					else
						stringWidth = this.textBuffer.font.substringWidth(text, 0, wordEnd+1);
				}

				if (!found) {
					if (this.textBuffer.ltr) {
						// A digit before the cursor: the whole digit run ending there is measured,
						// the digits after the cursor are skipped, and the non-digit run that
						// follows is added.
						if (Character.isDigit(text.charAt(cursor-1))) {
							
							int pos = cursor-1;
							
							while (pos>=0 && Character.isDigit(ch = text.charAt(pos))) {
								charWidth += this.textBuffer.font.charWidth(ch);
								pos--;
							}
							
							pos = cursor;

							while (pos<len && Character.isDigit(text.charAt(pos))) {
								pos++;
							}

							while (pos<len && !Character.isDigit(ch = text.charAt(pos))) {
								charWidth += this.textBuffer.font.charWidth(ch);
								pos++;
							}
							cursorX = stringWidth+charWidth;
						} else {
							
							// Otherwise the non-word characters from the cursor onward are added.
							int pos = cursor;
							
							while (pos<len && !CharUtil.isWordChar(ch = text.charAt(pos))) {
								charWidth += this.textBuffer.font.charWidth(ch);
								pos++;
							}
							
							cursorX = stringWidth+charWidth;
						}
					} else {
						// Right-to-left adds the characters from the cursor up to the next
						// separator.
						int pos = cursor;
						while (pos<len && !CharUtil.isSeparator(ch = text.charAt(pos))) {
							charWidth += this.textBuffer.font.charWidth(ch);
							pos++;
						}
						
						cursorX = stringWidth + charWidth;
					}
				} else {
					cursorX = this.textBuffer.font.stringWidth(text.substring(0, cursor));
				}
			}
			
			// The line is drawn only while the offset is within rightX; for right-to-left it is
			// measured back from x+rightX.
			if (cursorX < rightX) {
				
				cursorX = x + (this.textBuffer.ltr ? cursorX : rightX-cursorX);
				Draw.drawLine(g, cursorX, y+1, cursorX, y+textBuffer.getHeight(rightX)-1, 0x000000);
			}	
			
		}
		
		return false;
	}

	public final TextBuffer getTextBox() {
		return textBuffer;
	}

	/**
	 * Returns true when the key was used here; keys not handled go to the superclass.
	 */
	final boolean handleKey(int keyCode) {
		
		boolean digitKey = false;
		
		// The first ten keyCodes entries are the digit keys.
		for (int i=0; i < 10; i++) 
			if (keyCode == EventQueue.config.keyCodes[i].intValue()) {
				digitKey = true;
				break;
			}
		
		if (digitKey) { // keys 0-9
			
			// The length limit is checked only when a press will add a character, since a repeat
			// of the same key replaces the pending one; in fixed mode repeats are checked too. A
			// maxLength of -1 means no limit.
			if ((inputMode & 2)>0 || keyCode!=lastKey)
				if (textBuffer.text.length() + 1 > maxLength && maxLength != -1) return true;
				
			String key;
			// Indexes at or above modeCount use character set 0.
			if (labelIndex>=modeCount)
				key = (String)EventQueue.config.charSetKeyTexts[0].get(new Integer(keyCode));
			else
				key = (String)EventQueue.config.charSetKeyTexts[labelIndex].get(new Integer(keyCode));
			
			// A key with an empty string in the current set types nothing.
			if (key.length()==0) return true;
			
			// A different key starts at the first character of its string; the same key again
			// removes the pending character and takes the next, so a key string of three
			// characters pressed four times ends on its first character.
			if (keyCode!=lastKey) {
				keyRepeatIndex = 0;
				// Pressing a different key first masks the previous character.
				if ((inputMode & 4)>0 && cursor > 0)
					maskedText.maskChar(cursor-1);
			} else {
				textBuffer.removeChar(--cursor);
				windowEnd--;
				if ((inputMode & 4)>0) 
					maskedText.removeChar(cursor);

				keyRepeatIndex = (keyRepeatIndex+1)%key.length();
			}
			
			// In modeCount, resetState below clears lastKey after every insert, so repeats never
			// occur and each press appends the key's last character.
			if (labelIndex==modeCount)
				keyRepeatIndex = key.length()-1;
			
			char ch = key.charAt(keyRepeatIndex);
			insertChar(ch, keyCode);
			
			// In mode modeCount+1 the prefix icon is posted and no timer is set, leaving the
			// character pending.
			if (prefixIcon!=null && labelIndex == modeCount+1) {
				EventQueue.post(prefixIcon);
				return true;
			}
			
			// A new UpdateTask replaces any pending one, so each press restarts the delay.
			if (labelIndex!=modeCount) {
				if (timer == null) timer = new Timer();
				cancelTimer();
				timerTask = new UpdateTask(this);
				timer.schedule(timerTask, EventQueue.config.textfieldCursorDelay);
			} else {
				resetState();
			}
		} else if (keyCode == EventQueue.config.keyCodeSpace.intValue()) {
			// A space is committed at once, with no pending state.
			if (textBuffer.text.length() + 1 > maxLength && maxLength != -1) return true;
			// A character still pending is masked before the space goes in after it.
			if ((inputMode & 4)>0 && cursor > 0)
				maskedText.maskChar(cursor-1);
			insertChar(' ', keyCode);
			resetState();
		} else if (keyCode == EventQueue.config.keyCodeLeft.intValue()) {
			resetState();
			cancelTimer();
			// Left and right swap for right-to-left text unless the mode is fixed; moving left to
			// one character inside a nonzero windowStart, or right to one past windowEnd, slides
			// that edge by one and refills the window from it.
			if (textBuffer.ltr || (inputMode & 2)>0) {
				if (this.cursor > 0) {
					cursor--;
					if (cursor == windowStart + 1 && windowStart != 0) {
						windowStart--;
						scrollText(false);
					}
				}
			} else {
				if (cursor < textBuffer.text.length()) {
					this.cursor++;
					if (cursor == windowEnd + 1) {
						
						windowEnd++;
						scrollText(true);
					}
				}
			}
		} else if (keyCode == EventQueue.config.keyCodeRight.intValue()) {
			resetState();
			cancelTimer();
			if (textBuffer.ltr || (inputMode & 2)>0) {

				if (cursor < textBuffer.text.length()) {
					this.cursor++;
					if (cursor == windowEnd + 1) {
						windowEnd++;
						scrollText(true);
					}
				}
			} else {

				if (cursor > 0) {
					this.cursor--;
					if (cursor == windowStart + 1 && windowStart != 0) {
						windowStart--;
						scrollText(false);
					}
				}
			}
		} else if (keyCode == EventQueue.config.keyCodeSwitchCharset.intValue()) {
			nextLabel();
			// After switching, the charset key is also passed to the superclass.
			return super.handleKey(keyCode);
		} else if (keyCode == EventQueue.config.keyCodeClear.intValue()) {
			deleteChar();
			return true;
		} else if ((keyCode == EventQueue.config.keyCodeUp.intValue() || keyCode == EventQueue.config.keyCodeDown.intValue()) && (inputMode & 4)>0 && cursor > 0) {
			// Up or down masks a pending character in a masked field and returns false, reporting
			// the key as unused.
			maskedText.maskChar(cursor-1);
			return false;
		} else {
			return super.handleKey(keyCode);
		}
		
		return true;
	}
	
	public final void insertText(String text) {
		if (text==null) return;
		
		// Text goes in at the cursor, and the mask gets one asterisk per inserted character.
		textBuffer.insertString(text, cursor);
		if ((inputMode & 4)>0)
			for (int i=0; i<text.length(); i++)
				maskedText.insertChar('*', cursor);
		cursor += text.length();

		// Inserted text that runs past the window end makes the window end at the cursor.
		if (cursor > windowEnd) {
			windowEnd = cursor;
			scrollText(true);
		} else {
			scrollText(false);
		}
	}

	private void insertChar(char ch, int keyCode) {

		textBuffer.insertChar(ch, cursor++);
		// The masked buffer gets the real character, which stays visible until resetState or the
		// next key masks it.
		if ((inputMode & 4)>0)
			maskedText.insertChar(ch, cursor - 1);

		// Typing at the window's right edge extends it and refills backward; anywhere else the
		// window refills forward from windowStart.
		if (cursor == windowEnd + 1) {
			windowEnd++;
			scrollText(true);
		} else {
			scrollText(false);
		}

		// Recorded so that the next press of the same key is treated as a repeat.
		lastKey = keyCode;
		if (cursorListener!=null)
			EventQueue.post(cursorListener);
		
	}
	
	/**
	 * Ends any pending multi-tap character: clears the repeat state, masks the character before
	 * the cursor and posts the commit listener. Commits, cursor moves, deletes, mode switches and
	 * clear all call it.
	 */
	protected final void resetState() {
		keyRepeatIndex = 0;
		lastKey = Integer.MIN_VALUE;

		if ((inputMode & 4)>0 && cursor > 0)
			maskedText.maskChar(cursor-1);
		
		if (commitListener!=null)
			EventQueue.post(commitListener);
	}
	
	public final void setLabelIndex(int labelIndex) {
		// An index that isModeAllowed rejects leaves the current mode unchanged.
		if (!isModeAllowed(labelIndex)) return;
		this.labelIndex = labelIndex;
		currentLabel = labels[this.labelIndex];
	}
	
	/**
	 * modeCount is always allowed, modeCount+1 only with a prefixIcon, and lower indexes when
	 * allowedModes is null or lists them.
	 */
	private boolean isModeAllowed(int index) {
		if (index==modeCount+1 && prefixIcon==null) return false;
		
		if (index>=modeCount) return true;
		
		if (allowedModes==null) return true;
		for (int i=0; i<allowedModes.length; i++)
			if (allowedModes[i]==index) return true;
		
		return false;
	}
}
