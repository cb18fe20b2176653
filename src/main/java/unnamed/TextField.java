package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap text input. Bit 2 of flags locks the mode and bit 4 masks input; when masked,
 * maskedText mirrors every insert and delete of label at the same index. Mode indexes below
 * modeCount use modeMaps. Index modeCount is the mode locked fields start in and takes the last
 * character of map 0. modeCount + 1 exists only with an extra command, so modeLabels must cover
 * those indexes too.
 */
public final class TextField extends FormItem {

	/**
	 * Settings flags; 2 locks the input mode, 4 masks the input
	 */
	private byte flags = 1;

	/**
	 * Current input mode index
	 */
	private int modeIndex = 0;

	/**
	 * Current cursor position
	 */
	private int cursor = 0;

	/**
	 * Width of this TextField
	 */
	private int fieldWidth;

	/**
	 * Maximum length of the TextField
	 */
	private int maxLength = 0;

	/**
	 * Index through the succeeding characters mapped to the same number key
	 */
	private int tapIndex = 0;

	/**
	 * Last number key
	 */
	private int lastKey = Integer.MIN_VALUE;

	/**
	 * Background image backing the <code>TextField</code>
	 */
	private Sprite background = Navigator.theme.fieldBackground;

	/**
	 * Background image backing the <code>TextField</code> when in focus
	 */
	private Sprite focusBackground = Navigator.theme.fieldFocusBackground;

	/**
	 * Timer used to implement delay until the next character is automatically
	 * selected; all fields share this one timer and its thread
	 */
	
	private static Timer timer = null;

	/**
	 * <code>TimerTask</code> responsible for implementing delay until the next
	 * character is automatically selected
	 */
	private TimerTask repeatTask = null;

	/**
	 * TextItem to store "*" characters
	 */
	private TextItem maskedText = null;

	/**
	 * Label used to manage the mode label at the bottom of this TextField
	 */
	private String modeLabel = null;

	/**
	 * Width of modeLabel
	 */
	private int labelWidth = 0;
	
	/**
	 * Number of modes this TextField supports
	 */
	private int modeCount = Navigator.theme.modeMaps.length;
	
	/**
	 * Array of Strings that specify the labels to show in the TextField in
	 * different input modes
	 */
	private String modeLabels[] = Navigator.theme.defaultModeLabels;
	
	/**
	 * First character to show
	 */
	private int scrollStart;
	
	/**
	 * Last character to show
	 */
	private int scrollEnd;

	/**
	 * Padding distance between right edge of border and first character
	 */
	private int padding = 3 * Navigator.theme.maxCharWidth;

	/**
	 * Extra item
	 */
	private Attribute extraCommand = null;

	/**
	 * Done item
	 */
	private Attribute doneCommand = null;

	/**
	 * Command executed when contents change
	 */
	private Attribute changeCommand = null;
	
	/**
	 * Command executed when the key state of the <code>TextField</code> is reset
	 */
	private Attribute resetCommand = null;
	
	/**
	 * Flag wgether the mode label should be shown as soon as the text
	 * field has been created
	 */
	private boolean showLabel = false;

	/**
	 * Flag whether the text should be highligted as soon as the text
	 * field has been created
	 */
	private boolean highlight = false;

	/**
	 * Customs list of allowed modes
	 */
	private int allowedModes[] = null;
	
	/**
	 * Constructor used to create a TextField with default flags
	 * 
	 * @param	labelText	Initial text for the TextField
	 * @param	maxLength	Maximum length of the TextField
	 * @see #TextField(java.lang.String, int, byte, boolean)
	 */
	public TextField(String labelText, int maxLength, boolean leftToRight) {
		// Flag value 1 sets neither the lock bit nor the mask bit.
		this(labelText, maxLength, (byte) 1, leftToRight);
	}

	/**
	 * Constructor
	 * 
	 * @param	labelText	Initial text for the TextField
	 * @param	maxLength	Maximum length of the TextField
	 * @param	flags		Settings flag
	 */
	public TextField(String labelText, int maxLength, byte flags, boolean leftToRight) {

		// Loop through the mode labels and set the width of the label accordingly
		for(int seq = 0, l = modeLabels.length; seq < l; seq++) labelWidth = Math.max(Navigator.theme.defaultFont.stringWidth(modeLabels[seq]), labelWidth);
		// The widest mode label plus a third is reserved beside the text, e.g. 30 px becomes 40.
		labelWidth += labelWidth / 3;

		// Set text
		if(labelText == null) labelText = "";
		// flags is assigned before any text is set because setLabelText and setLabelByte branch on
		// bit 4.
		this.flags = flags;
		setLabelTextAligned(labelText, leftToRight);
		this.maxLength = maxLength;

		// Set initial input mode
		if((flags & 2) == 0) {
			
			// Set modeIndex to default
			setModeIndex(modeIndex);
			
		}
		else setModeIndex(modeCount);
	
	}

	/**
	 * Sets layout of the displayed text contents item
	 * 
	 *  @param	layout		Bit-masked value designating what layout to use
	 */
	public final void setLabelByte(byte layout) {

		// Check for secure input
		if((flags & 4) > 0) maskedText.setLayout(layout);
		
		// Generic item
		else super.setLabelByte(layout);

	}

	/**
	 * Sets the text contents of the label
	 * 
	 * @param	text		String value of the label
	 */
	public final void setLabelText(String text) {
		super.setLabelText(text);

		// Reset tapIndex
		tapIndex = 0;
		// A new text ends any multi-tap sequence, and the zeroed window makes the next paint fit
		// it again.
		lastKey = Integer.MIN_VALUE;
		scrollEnd = 0;
		scrollStart = 0;

		// Check for secure access
		if((flags & 4) > 0) {

			// Mask label text
			maskedText = new TextItem("");
			int l = label.text.length();
			// Every character is the same '*', so inserting at 0 still yields the right length.
			for(int i = 0; i < l; i++) maskedText.insertChar('*', 0);

		}

		// Set cursor at the far end of text
		cursor = text.length();

	}
	
	/**
	 * Scrolls the item by displaying the appropriate portions of the selected text
	 */
	private void fitText(boolean scrollLeft) {
		
		// Recomputes the visible window from scrollStart to scrollEnd. Moving left keeps scrollEnd
		// fixed and grows the window backwards; otherwise scrollStart stays and the window grows
		// forwards. It grows one character at a time while the run plus padding stays under
		// fieldWidth less labelWidth and the insets. Masked text is measured with the label font.
		char characters[] = null;
		
		// Get text of label to fit according to renderable area
		TextItem newText = (flags & 4) == 0 ? label : maskedText;
		
		// Get the character window to display
		int index = 0;
		if(scrollLeft) {

			scrollStart = scrollEnd;
			characters = newText.toString().substring(0, scrollEnd).toCharArray();
		
		} else {
			
			scrollEnd = scrollStart;
			characters = newText.toString().substring(scrollStart, newText.text.length()).toCharArray();

		}
		
		// Get text length
		int len = characters.length;

		// Set label width
		int width = fieldWidth - labelWidth;
		
		// Check text alignment
		if(newText.hasLeftTextMargin()) width -= ((AppResources)Navigator.theme).leftTextMargin;
		if(newText.hasRightTextMargin()) width -= Navigator.theme.rightTextMargin;

		// Iterate through the characters, and pick the largest possible character
		// window that fits into the available width
		if(scrollLeft) {
			
			while(index < len && (label.font.charsWidth(characters, len - index, index) + padding) < width) ++index;
			scrollStart -= index;
			
		} else {
			
			while(index < len && (label.font.charsWidth(characters, 0, index) + padding) < width) ++index;
			scrollEnd += index;

		}
		
	}

	/**
	 * Sets the background image of the component
	 * 
	 * @param	bg		Background image
	 */
	public final void setBackground(Sprite bg) {
		
		background = bg;
		
	}
	
	/**
	 * Sets the background image of the component when in focus mode
	 * 
	 * @param	bg		Background image
	 */
	public final void setFocusBackground(Sprite bg) {
		
		focusBackground = bg;
		
	}
	
	/**
	 * @see unnamed.FormItem#measureHeight(int)
	 */
	final int measureHeight(int width) {
		
		// Without a background, the height is the text height plus 4 px (2 << 1) for the border
		// lines. The result never falls below the FormItem's own height.
		int totalHeight = 0;
		
		// Check for background
		if(background != null) totalHeight += background.getHeight2();
		
		// Add two unit height to the size to add horizontal bars
		else totalHeight += label.heightFor(width) + (2 << 1);

		// Add padding
		totalHeight += topPadding + bottomPadding;

		// Return maximum value
		totalHeight = Math.max(totalHeight, super.measureHeight(width));
		
		return totalHeight;
		
	}

	/**
	 * Deletes the contents of the TextField
	 */
	public final void clear() {

		// Reset text
		setLabelTextAligned("", label.leftToRight);

		// Check for secure mode
		if((flags & 4) > 0) maskedText.setText("");

		// Reset key state
		resetKeyState();

		// Reset scrolling index
		cursor = 0;
		
		// Force refresh
		Navigator.requestRepaint();
		
	}

	/**
	 * Gets the index of the next available mode
	 */
	private void nextMode() {

		// Check flag
		if((flags & 2) > 0) return;

		// Set label width and mode label according to the newly selected mode
		modeIndex++;
		// Modes cycle through modeCount + 1 values, or modeCount + 2 with an extra command: with 3
		// maps that is 0..3 or 0..4. A disallowed index recurses to the next one. The recursion
		// ends because indexes from modeCount up are allowed, and the extra mode is only reachable
		// when its command exists.
		modeIndex %= extraCommand != null ? modeCount + 2 : modeCount + 1;

		// Check if specified mode is allowed
		if(isModeAllowed(modeIndex) == false) nextMode();
		
		modeLabel = modeLabels[modeIndex];

		// Reset index so that the cursor goes back to the start
		resetKeyState();

		// Force into refresh state
		Navigator.requestRepaint();
	
	}

	/**
	 * Deletes a single character before the cursor
	 */
	public final void deleteChar() {
	
		// Check if the cursor is still at the beginning
		if(cursor == 0) return;
	
		// Delete character, and reduce cursor by one unit
		label.deleteChar(--cursor);
		// The window follows the cursor. At the second visible character with hidden text to the
		// left, it slides back one. With more text past its end, it is refit forwards. Otherwise
		// its end shrinks and it is refit backwards.
		if(cursor == scrollStart + 1 && scrollStart != 0) {
			scrollStart--;
			fitText(false);
		} else if (scrollEnd < label.text.length() - 1) fitText(false);
		else {
			scrollEnd--;
			if(scrollStart != 0) fitText(true);
		}

		// Check secure mode
		if((flags & 4) > 0) maskedText.deleteChar(cursor);

		// Reset key state
		resetKeyState();
		// A pending auto-advance must not fire after the deletion.
		cancelTimer();
	
		// Refresh entire screen
		if(doneCommand != null) Navigator.navigate(doneCommand);
		else Navigator.requestRepaint();

	}

	/**
	 * Cancels the pending repeat task
	 */
	final void cancelTimer() {

		// Cancel repeat task
		if(repeatTask != null) repeatTask.cancel();

	}

	/**
	 * Sets the extra command
	 * 
	 * @param	command		Extra command
	 */
	public final void setExtraCommand(Attribute command) {
		this.extraCommand = command;
	}

	/**
	 * Sets the done command
	 * 
	 * @param	command		Done command
	 */
	public final void setDoneCommand(Attribute command) {
		this.doneCommand = command;
	}

	/**
	 * Sets the change command
	 * 
	 * @param	command		Change command
	 */
	public final void setChangeCommand(Attribute command) {
		this.changeCommand = command;
	}

	/**
	 * @see unnamed.FormItem#paintContent(int, int, int, int, Graphics)
	 */
	protected final boolean paintContent(int x, int y, int width, int height, Graphics g) {

		// Paint the <code>TextField</code>
		return super.paintContent(x, y, width, height, g);
		
	}

	/**
	 * @see unnamed.FormItem#paintLabel(int, int, int, int, Graphics)
	 */
	protected final boolean paintLabel(int x, int y, int width, int height, Graphics g) {
		
		// Check if the Canvas object is null, and return immediately if so
		if(g == null) return false;

		// Get normal text for display
		TextItem displayText = label;

		// Check if this text is secure
		if((flags & 4) > 0) displayText = maskedText;
		
		// Realign label for menu centering of display text
		if(displayText.hasLeftTextMargin()) {

			// The left text margin is lent to the background; it is given back before the
			// text is drawn.
			x -= ((AppResources)Navigator.theme).leftTextMargin;
			width += ((AppResources)Navigator.theme).leftTextMargin;

		}
		if(displayText.hasRightTextMargin()) width += Navigator.theme.rightTextMargin;
		
		// Get full width
		int totalHeight = measureHeight(width) - (topPadding + bottomPadding);

		// Draw background bitmap first
		if(background != null) {
			
			Sprite bg = background;
			// The focus background applies only while selected and only when one is set.
			if(selected && focusBackground != null) bg = focusBackground;
			bg.paint(x, y, width, totalHeight, g);
			
		} else {
			
			// Fill rectangle first
			Painter.drawRect(g, x, y, width - 1, totalHeight  - 1, 0xFFFFFF, true);
			
			// Draw outer border
			Painter.drawRect(g, x, y, width - 1, totalHeight  - 1, 0x000000, false);
			
		}

		// Get anchor
		y += (totalHeight - displayText.heightFor(width)) / 2;
		
		// Set field width
		fieldWidth = background == null ? width : background.getWidth2();
		
		// Reset base coordinates according to the fieldWidth and the
		// label width
		boolean mismatch = Navigator.theme.leftToRight != label.leftToRight;

		// Fix alignment
		if(mismatch) x += width - fieldWidth; 

		// Check LR alignment
		if(label.leftToRight == false) x -= 2;

		// Draw the mode label
		if(selected || showLabel)
			Painter.drawText(g, label.leftToRight ? x + fieldWidth - labelWidth : x + width - fieldWidth + labelWidth, y, Navigator.theme.defaultFont, modeLabel, Navigator.theme.charsetIndicationTextColor, false, label.leftToRight);

		// Fit text if it isn't done already
		if(scrollStart == 0 && scrollEnd == 0 && !displayText.isEmpty()) {
			
			// fitText needs fieldWidth, which is only set during paint, so the first window is
			// fitted here, ending at the cursor.
			scrollEnd = cursor;
			fitText(true);
			
		}

		// Center in bounding rectangle, if set
		if((displayText.getLayout() & 0x10) > 0) x += (fieldWidth - displayText.textWidth()) / 2;

		// Otherwise, align new width accordingly
		else {

			// Align text
			if(displayText.hasLeftTextMargin()) {
				
				x += ((AppResources)Navigator.theme).leftTextMargin;
				width -= ((AppResources)Navigator.theme).leftTextMargin;
			
			}
			if(displayText.hasRightTextMargin()) width -= Navigator.theme.rightTextMargin;

		}

		// Draw text
		if(!displayText.isEmpty()) Painter.drawText(g, label.leftToRight ? x : x + width, y, label.font, displayText.toString().substring(scrollStart, scrollEnd), Navigator.theme.textFieldTextColor, false, label.leftToRight);
		
		// Get width of text before the cursor and draw cursor accordingly
		if(selected && (lastKey == Integer.MIN_VALUE) || highlight) {
			
			String s = displayText.toString().substring(scrollStart, scrollEnd);
			// Cursor position relative to the visible window; ox becomes its pixel offset from the
			// reading start.
			int cp = cursor - scrollStart;
			
			char c, c2;
			int ox;
			int l = s.length();
			if(cp == 0) ox = 0;

			// Check for LTR layout
			else if(label.leftToRight) {

				// Find the last RTL break before the cursor
				int pE = cp - 1;
				while(pE >= 0 && Strings.isLatinLetter(s.charAt(pE)) == false) pE--;
				
				// Advance up to the next definitive LTR break
				while(pE + 1 < cp && Strings.isHebrewLetter(s.charAt(pE + 1)) == false) pE++;

				// Check for immediate LTR mode
				if(pE == cp - 1) ox = label.font.stringWidth(s.substring(0, cp));

				// Otherwise, get width up to this point
				else {

					// Get prefix
					ox = label.font.substringWidth(s, 0, pE + 1);

					// Check if it follows a digit
					if(Character.isDigit(s.charAt(cp - 1))) {

						// Get width of all the digits
						int w = 0;
						// Digits run left to right inside right-to-left text. The offset therefore
						// adds the digits before the cursor, then the non-digit characters that
						// follow the digit run after the cursor.
						pE = cp - 1;
						while(pE >= 0 && Character.isDigit(c = s.charAt(pE))) {

							w += label.font.charWidth(c);
							pE--;

						}

						// Get next end
						pE = cp;
						while(pE < l && Character.isDigit(s.charAt(pE))) ++pE;

						// Get widths of LTR segments
						int strs = 0;
						while(pE < l && Character.isDigit(c = s.charAt(pE)) == false) {

							strs += label.font.charWidth(c);
							++pE;

						}
						ox += w + strs;

					// Otherwise, get adjacent RTL text
					} else {

						// Adds the rest of the run after the cursor, up to the next right-to-left
						// break.
						int w = 0;
						pE = cp;
						while(pE < l && Strings.isLatinLetter(c = s.charAt(pE)) == false) {

							w += label.font.charWidth(c);
							++pE;

						}
						ox += w;

					}

				}
			
			// RTL layout
			} else {

				// Find the last LTR break before the cursor
				int pE = cp - 1;
				while(pE >= 0 && Strings.isHebrewLetter(s.charAt(pE)) == false) pE--;
				
				// Advance up to the next RTL break or digit
				while(pE + 1 < cp && Strings.isLatinLetter(c2 = s.charAt(pE + 1)) == false && Character.isDigit(c2) == false) pE++;

				// Check for immediate RTL mode
				if(pE == cp - 1) ox = label.font.stringWidth(s.substring(0, cp));

				// Otherwise, get width up to this point plus the adjacent segment
				else {

					// In mixed text, the offset is the prefix up to the last direction break plus
					// the run after the cursor up to the next left-to-right break.
					ox = label.font.substringWidth(s, 0,  pE + 1);
					int w = 0;
					pE = cp;
					while(pE < l && Strings.isHebrewLetter(c = s.charAt(pE)) == false) {

						w += label.font.charWidth(c);
						++pE;

					}
					ox += w;

				}

			}
			
			// Draw cursor
			if(ox < width) {

				// Same mirroring as the text anchor: the offset counts from x in left-to-right
				// text and from the right edge x + width otherwise.
				int bX = x + (label.leftToRight ? ox : width - ox);
				Painter.drawLine(g, bX, y + 1, bX, y + displayText.heightFor(width) - 1, 0x000000);

			}
		
		}

		// Always reports false to the caller.
		return false;
		
	}

	/**
	 * Gets the label associated with this TextField
	 * 
	 * @return	TextItem associated with this TextField
	 */
	public final TextItem getLabel() {
		return label;
	}

	/**
	 * @see unnamed.FormItem#handleKey(int)
	 */
	final boolean handleKey(int keyCode) {
		
		// Check for number keys
		boolean handled = false;
		// Only the ten digit keys type characters; all other keys act as commands.
		for(int i = 0; i < 10; i ++) {
			if(keyCode == Navigator.theme.digitKeys[i].intValue()) {
				handled = true;
				break;
			}
		}

		if(handled) {

			// Check max length
			if(((flags & 2) > 0 || (keyCode != this.lastKey)) && (this.label.text.length() + 1 > maxLength && maxLength != -1)) return true;

			// Get mode
			String modeText;
			// The locked mode and the extra mode both read map 0.
			if(modeIndex >= modeCount) modeText = (String) Navigator.theme.modeMaps[0].get(new Integer(keyCode));
			else modeText = (String) Navigator.theme.modeMaps[modeIndex].get(new Integer(keyCode));

			// Ignore if empty text
			if(modeText.length() == 0) return true;

			// A new key starts a new character at tap 0. A repeated key removes the character
			// typed by its previous tap and takes the next one, wrapping: with "abc", a fourth tap
			// gives 'a' again.
			if(keyCode != lastKey) {

				// Reset index, and delete masked character
				tapIndex = 0;
				if((flags & 4) > 0 && cursor > 0) maskedText.maskAt(cursor - 1);

			// Otherwise, overwrite character, and update tap index
			} else {

				// Delete last character first
				label.deleteChar(--cursor);
				// The removed character sat at the window end, so the window shrinks with it;
				// insertChar extends it again.
				scrollEnd--;

				// Check secure mode
				if((flags & 4) > 0) maskedText.deleteChar(cursor);

				// Increment tap index
				tapIndex++;
				tapIndex %= modeText.length();

			}

			// Special check for number mode
			if(modeIndex == modeCount) tapIndex = modeText.length() - 1;

			// Insert character into the text field
			insertChar(modeText.charAt(tapIndex), keyCode);

			// Check for custom command
			if(extraCommand != null && modeIndex == modeCount + 1) {

				// Execute command, and return
				Navigator.navigate(extraCommand);
				return true;

			}

			/*
			 * For alphabetic modes, auto-jump to the next character
			 * after a small period of delay
			 */
			if(modeIndex != modeCount) {

				// Alphabetic modes commit the character after repeatDelay through RepeatTask. One
				// timer serves every field, and any earlier task is cancelled so only one is pending.
				// The extra mode returns before reaching this.
				if(timer == null) timer = new Timer();
				cancelTimer();
				repeatTask = new RepeatTask(this);
				timer.schedule(repeatTask, Navigator.theme.repeatDelay);

			}

			// Otherwise, reset key state
			else resetKeyState();

			return true;

		// Check for inline mode, and flag is on
		} else {

			// Check for specific keys
			if(keyCode == Navigator.theme.spaceKey.intValue()) {

				// Check max length
				if(this.label.text.length() + 1 > maxLength && maxLength != -1) return true;

				// Mask a pending masked character before the space goes in after it
				if((flags & 4) > 0 && cursor > 0) maskedText.maskAt(cursor - 1);

				// If so, insert a space character
				insertChar(' ', keyCode);
				// A space ends the multi-tap sequence so the next digit starts a new character.
				resetKeyState();
				return true;

			// Move cursor to the left
			} else if(keyCode == Navigator.theme.leftKeyCode.intValue()) {
			
				// Reset key state and cancel timer first
				resetKeyState();
				cancelTimer();
		
				// Shift cursor left
				if(label.leftToRight || (flags & 2) > 0) {
					if(cursor > 0) {
						cursor--;
						// On reaching the second visible character with hidden text to the left,
						// the window slides back one.
						if(cursor == scrollStart + 1 && scrollStart != 0) {
							scrollStart--;
							fitText(false);
						}
					}
				} else {
					if(cursor < label.text.length()) {
						cursor++;
						// Stepping past the window end extends the window by one and refits it
						// backwards from there.
						if(cursor == scrollEnd + 1) {
							scrollEnd++;
							fitText(true);
						}
					}
				}

				return true;
			
			// ... or move cursor to the right
			} else if(keyCode == Navigator.theme.rightKeyCode.intValue()) {

				// Reset key state and cancel timer
				resetKeyState();
				cancelTimer();
		
				// Move cursor right
				if(!label.leftToRight && (flags & 2) <= 0) {
					if(cursor > 0) {
						cursor--;
						if(cursor == scrollStart + 1 && scrollStart != 0) {
							scrollStart--;
							fitText(false);
						}
					}
				} else {
					if(cursor < label.text.length()) {
						cursor++;
						if(cursor == scrollEnd + 1) {
							scrollEnd++;
							fitText(true);
						}
					}
				}
	
				return true;
			}

			// Switch to the next input mode
			else if(keyCode == Navigator.theme.modeKey.intValue()) nextMode();

			// Delete character before the cursor
			else if(keyCode == Navigator.theme.backspaceKey.intValue()) {
				deleteChar();
				return true;
			}
			else if(keyCode == Navigator.theme.upKey.intValue() || keyCode == Navigator.theme.downKey.intValue()) if((flags & 4) > 0 && cursor > 0) {

				// Cancel timer
				cancelTimer();
				
				// Mask last character
				maskedText.maskAt(cursor - 1);
				
				// And return false
				return false;
			
			}

			// Pass-through
		}

		// The mode key reaches the FormItem here. So do up and down, unless masked text with the
		// cursor past 0 already returned above.
		return super.handleKey(keyCode);

	}

	/**
	 * Inserts the contents of a <code>String</code> into the current cursor
	 * position within the <code>TextField</code>
	 * 
	 * @param	str			<code>String</code> to insert into the <code>TextField</code>
	 */
	public final void insertText(String str) {
		
		// Return immediately, if invalid
		if(str == null) return;
		
		// Insert string
		label.insertString(str, cursor);
		
		// Check secure option
		if((flags & 4) > 0) for(int i = 0; i < str.length(); i++) maskedText.insertChar('*', cursor);
		
		// Increment cursor by length of inserted string, and redraw
		cursor += str.length();
		// True when the inserted text runs past the window end; the window is then made to end
		// at the cursor and refit backwards.
		if(cursor > scrollEnd) {

			scrollEnd = cursor;
			fitText(true);

		} else fitText(false);
		
		// Notify, if command specified
		if(changeCommand != null) Navigator.navigate(changeCommand);
		
	}

	/**
	 * Inserts a character to the <code>TextField</code>
	 * 
	 * @param	c			Character to be inserted
	 * @param	keyCode		Corresponding key code
	 */
	private void insertChar(char c, int keyCode) {

		// Insert and increment cursor, and redraw
		label.insertChar(c, cursor++);
		// maskedText receives the real character here, at the same index as label.
		if((flags & 4) > 0) maskedText.insertChar(c, cursor - 1);
		if(cursor == scrollEnd + 1) {
			scrollEnd++;
			fitText(true);
		} else fitText(false);
		// Remembered so the next press of the same key is treated as another tap.
		lastKey = keyCode;
		
		// Notify, if command specified
		if(changeCommand != null) Navigator.navigate(changeCommand);
		
	}

	/**
	 * Reset the <code>TextField</code>'s internal key state, thereby
	 * notifying the <code>TextField</code> that the key to press will be
	 * a new one
	 */
	protected final void resetKeyState() {

		// Reset tap index and key state
		tapIndex = 0;
		// Ends any multi-tap sequence; the next digit press starts a new character.
		lastKey = Integer.MIN_VALUE;

		// Check secure option
		if((flags & 4) > 0 && cursor > 0) maskedText.maskAt(cursor - 1);
		
		// Notify, if command specified
		if(resetCommand != null) Navigator.navigate(resetCommand);

	}

	/**
	 * Sets input mode to the specified index
	 * 
	 * @param	index		Index of the input mode
	 */
	public final void setModeIndex(int index) {
		
		// A disallowed index is ignored and the current mode is kept.
		if(isModeAllowed(index) == false) return;
		
		this.modeIndex = index;
		modeLabel = modeLabels[this.modeIndex];
	
	}
	
	/**
	 * Sets reset command
	 * 
	 * @param	command		Command to be executed when the key state of the <code>TextField</code> is reset
	 */
	public final void setResetCommand(Attribute command) {
		resetCommand = command;
	}
	
	/**
	 * Force enable mode label visibility
	 */
	public final void enableLabel() {
		showLabel = true;
	}

	/**
	 * Force enable highlighting
	 */
	public final void enableHighlight() {
		highlight = true;
	}
	
	/**
	 * Sets list of allowed modes to use with this <code>TextField</code>
	 * 
	 * @param	modes		Array of integer values corresponding to the defined modes
	 */
	public final void setAllowedModes(int modes[]) {
		// The list only restricts indexes below modeCount. The array is kept by reference.
		allowedModes = modes;
	}
	
	public final int[] getAllowedModes() {
		return allowedModes;
	}
	
	/**
	 * Validates the specified input mode against a list of explicitly
	 * defined ones, and returns always <em>true</em> if no list has
	 * been specified
	 * 
	 * @param			index		Index of the input mode
	 * @return			true if the specified input mode is allowed, false if not
	 * @see #setAllowedModes(int[])
	 */
	private boolean isModeAllowed(int index) {

		// The extra mode requires an extra command
		if(index == modeCount + 1 && extraCommand == null) return false;

		// Allow all other modes
		if(index >= modeCount) return true;
		
		// Return immediately if no list exists
		if(allowedModes == null) return true;
		
		// Check against list of permitted modes
		for(int i = 0; i < allowedModes.length; i++) {
			
			if(allowedModes[i] == index) return true;
			
		}
		
		// Modes from modeCount up bypass the list. Only the extra mode is refused, and only when
		// no extra command is set.
		return false;
		
	}

}
