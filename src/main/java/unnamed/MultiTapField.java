/*
 * Multi-tap text entry: a digit key maps, through the current mode's table, to a string of
 * characters, and pressing the same key again replaces the character just typed with the next one
 * in that string until another key, a caret move or resetState ends the tap. Text lives in the
 * inherited WrappedText; with flag bit 4 a parallel maskedBuffer is what gets painted, and
 * characters are masked as their tap ends. Only the text between viewStart and viewEnd is drawn;
 * insertChar, insertText, backspace and the caret keys refit that range through scrollView against
 * the drawWidth recorded by the last paintText. Changes are reported by queuing the listener
 * events on GameCanvas.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class MultiTapField extends Widget
{
    // flags
    private byte flags2 = 1;

    /**
     * Modes 0 to modeCount-1 index modeMaps; mode modeCount reads map 0 and always takes a key's
     * last character, and mode modeCount+1, allowed only while overflowListener is set, reads map
     * 0 and queues that listener after every digit.
     */
    private int modeIndex = 0;

    private int caretPos = 0;

    private int drawWidth; // width of the background image, or the full width without one

    /**
     * -1 means no limit; the limit is checked only for digit and space keys in handleKeyPress.
     */
    private int maxLength = 0;

    private int tapIndex = 0;

    /**
     * MIN_VALUE means no tap is pending; otherwise a repeat of this key replaces the character
     * before the caret, and the caret marker stays hidden.
     */
    private int lastKey = Integer.MIN_VALUE;

    public AnimatedImage background = ((AppConfig)GameCanvas.settings).normalBackground;

    public AnimatedImage focusBackground = ((AppConfig)GameCanvas.settings).focusedBackground;

    /**
     * Static, so one Timer, created on the first timed tap, serves every field.
     */
    private static Timer timer = null;

    private TimerTask timerTask = null;

    /**
     * Built only with flag bit 4; it keeps one character per text character and holds a newly
     * typed one as it is until mask is called on its position.
     */
    private WrappedText maskedBuffer = null;

    private String currentLabel = null;

    private int labelPadding = 0;

    private int modeCount = GameCanvas.settings.modeMaps.length;

    private String[] modeLabels = GameCanvas.settings.modeLabelNames;

    /**
     * Half-open range of text indexes that is painted; both 0 with non-empty text makes paintText
     * rebuild it.
     */
    private int viewStart, viewEnd;

    private int gap = 3 * GameCanvas.settings.gapUnit;

    /**
     * Setting this also makes mode modeCount+1 reachable in nextMode and selectMode.
     */
    public Event overflowListener = null;

    public Event backspaceListener = null;

    public Event changeListener = null;

    /**
     * Queued on every resetState, which runs on caret moves, mode changes, spaces and backspace.
     */
    public Event updateListener = null;

    public boolean alwaysShowCursor = false;

    public boolean showMarker = false;

    // modes which this control permits (if allowedModes == null, all modes are enabled)
    public int[] allowedModes = null;


    public MultiTapField(String text, int maxLength, boolean leftToRight)
    {
        this(text, maxLength, (byte)1, leftToRight);
    }

    public MultiTapField(String text, int maxLength, byte flags, boolean leftToRight)
    {
        int count = modeLabels.length;

        // Example: a widest label of 30 px gives labelPadding 30 + 10 = 40.
        for (int i = 0; i < count; i++){
            this.labelPadding = Math.max(GameCanvas.settings.font.stringWidth(this.modeLabels[i]), this.labelPadding);
        }
        this.labelPadding += this.labelPadding / 3; // gap

        if (text == null) text = "";

        // Bit 2 fixes the mode, applies the length limit even to repeated taps and swaps the caret
        // keys; bit 4 enables maskedBuffer.
        this.flags2 = flags;

        setTextAndFlag(text, leftToRight);

        this.maxLength = maxLength;

        // allowedModes is still null here, so mode 0 always passes isModeAllowed and sets
        // currentLabel.
        if ((flags & 2) == 0){

            selectMode(this.modeIndex); // sets the current label
        }
        else{
            // modeLabels needs an entry past the last key map, since index modeCount is accepted
            // by isModeAllowed and looked up here.
            selectMode(this.modeCount); // the mode after the last key map
        }
    }

    public final void setTextAlignment(byte align)
    {
        if ((this.flags2 & 4) > 0){

            this.maskedBuffer.setFlags(align);
        }
        else{
            super.setTextAlignment(align);
        }
    }

    public final void setText(String text)
    {
        super.setText(text);

        // Any pending tap is dropped and the view collapsed to 0..0, which paintText then rebuilds
        // to end at the caret.
        this.tapIndex = 0; this.lastKey = Integer.MIN_VALUE;

        this.viewStart = this.viewEnd = 0;

        if ((this.flags2 & 4) > 0){

            this.maskedBuffer = new WrappedText("");

            for (int i = 0; i < this.text.text.length(); i++){
                this.maskedBuffer.insertChar('*', 0);
            }
        }
        this.caretPos = text.length();
    }

    // updates viewStart and viewEnd, such that the caret's move is visible on screen
    private void scrollView(boolean increasePosition)
    {
        // The view grows one character at a time while its width, measured with this.text's font,
        // plus gap stays below drawWidth - labelPadding; e.g. drawWidth 100, labelPadding 20 and
        // gap 6 keep it growing while the substring is under 74 px. The check comes before each
        // added character, so the last one may cross that limit.
        WrappedText text;

        if ((this.flags2 & 4) == 0) text = this.text;

        else text = this.maskedBuffer;

        // The view is first emptied onto its anchored end, so the result depends only on that end
        // and the width.
        if (increasePosition) this.viewStart = this.viewEnd;

        else this.viewEnd = this.viewStart;

        String str = text.toString().substring(this.viewStart, this.viewEnd);

        if (increasePosition){ // view ends at viewEnd, extend it to the left (i.e move viewStart -1)

            while (this.text.font.stringWidth(str) + this.gap < this.drawWidth - this.labelPadding && this.viewStart != 0){

                str = text.toString().substring(--this.viewStart, this.viewEnd);
            }
        }
        else{ // view starts at viewStart, extend it to the right (i.e move viewEnd +1)

            while (this.text.font.stringWidth(str) + this.gap < this.drawWidth - this.labelPadding
                  && this.viewEnd != this.text.text.length()){

                str = text.toString().substring(this.viewStart, ++this.viewEnd);
            }
        }
    }

    final int getPreferredHeight(int width)
    {
        int sum = 0;
        int itemHeight = (this.background != null ? this.background.getHeight2() : this.text.getTotalHeight(width) + 4);

        return Math.max(sum + itemHeight + (this.paddingTop + this.paddingBottom), super.getPreferredHeight(width));
    }

    public final void clear()
    {
        setTextAndFlag("", this.text.leftToRight);

        if ((this.flags2 & 4) > 0) this.maskedBuffer.setText("");

        resetState(); this.caretPos = 0;

        GameCanvas.refresh();
    }

    private void nextMode()
    {
        if ((this.flags2 & 2) > 0) return;

        // Cycles 0..modeCount, or 0..modeCount+1 with an overflowListener; e.g. modeCount 3
        // without a listener goes 0, 1, 2, 3, 0.
        this.modeIndex = ++this.modeIndex % (this.overflowListener != null ? this.modeCount + 2 : this.modeCount + 1);

        // Disallowed modes are skipped by recursion; modeCount always passes isModeAllowed, so the
        // recursion ends.
        if (!isModeAllowed(this.modeIndex)){

            nextMode();
        }
        this.currentLabel = this.modeLabels[this.modeIndex];

        resetState();

        GameCanvas.refresh();
    }

    public final void backspace()
    {
        if (this.caretPos == 0) return;

        this.text.deleteChar(--this.caretPos);

        // update view
        if (this.caretPos == this.viewStart + 1 && this.viewStart != 0){

            // The caret now follows the first shown character while earlier text is hidden, so the
            // start moves back one and the view regrows rightward.
            this.viewStart--; scrollView(false);
        }
        else if (this.viewEnd < this.text.text.length() - 1){

            // The view stops short of the text's end, so it is refilled rightward from its start.
            scrollView(false);
        }
        else{ // shrink the view's end

            // The view reached the text's end: its end drops by one and, with text hidden before
            // it, it regrows leftward.
            this.viewEnd--;

            if (this.viewStart != 0) scrollView(true);
        }
        // resetState below then masks the character now before the caret.
        if ((this.flags2 & 4) > 0) this.maskedBuffer.deleteChar(this.caretPos);

        resetState();

        cancelTimer();

        if (this.backspaceListener != null) GameCanvas.addCallback(this.backspaceListener);

        else GameCanvas.refresh();
    }

    final void cancelTimer()
    {
        // Only the pending task is cancelled; the Timer thread, shared by all fields, is kept for
        // the next tap.
        if (timerTask != null) timerTask.cancel();
    }
    
    protected final boolean paintItem(int x, int y, int width, int height, Graphics g)
    {
        return super.paintItem(x, y, width, height, g);
    }

    protected final boolean paintText(int x, int y, int width, int height, Graphics g)
    {
        if (g == null) return false;

        WrappedText text;

        if ((this.flags2 & 4) == 0) text = this.text;

        else text = this.maskedBuffer;

        // Margins widen the box over the theme paddings; the text area takes them back below
        // unless the text is centred.
        if (text.hasLeftTextMargin()){
            x -= GameCanvas.settings.leftPadding; width += GameCanvas.settings.leftPadding;
        }
        if (text.hasRightTextMargin())
            width += GameCanvas.settings.rightPadding; 

        // The passed height is replaced by the preferred height for the widened width.
        height = getPreferredHeight(width);

        int backgroundHeight = height - (this.paddingTop + this.paddingBottom);

        if (this.background != null){

            AnimatedImage bg = this.background;

            if (this.focused && this.focusBackground != null) bg = this.focusBackground;

            bg.paint(x, y, width, backgroundHeight, g);
        }
        else{
            Painter.drawRect(g, x, y, width - 1, backgroundHeight - 1, 0xffffff, true);
            Painter.drawRect(g, x, y, width - 1, backgroundHeight - 1, 0x000000, false);
        }

        int textX = x;
        int textY = y + (backgroundHeight - text.getTotalHeight(width)) / 2;

        // Until the first paint drawWidth is 0, so scrollView leaves the view empty.
        this.drawWidth = this.background == null ? width : this.background.getWidth2();

        // When the field's direction differs from the app's, the box moves to the far end of
        // width; e.g. width 120 and drawWidth 100 shift textX by 20.
        boolean flipped = ((AppConfig)GameCanvas.settings).leftToRight != this.text.leftToRight;

        if (flipped) textX = textX + width - this.drawWidth;

        if (!this.text.leftToRight) textX -= 2;

        // LTR text places the label labelPadding before the right end of the drawWidth box; RTL
        // text passes textX + width - drawWidth + labelPadding.
        if (this.focused || this.alwaysShowCursor) // mode label
            Painter.drawText(g, (this.text.leftToRight ? textX + this.drawWidth - this.labelPadding : textX + width - this.drawWidth + this.labelPadding),
                             textY, GameCanvas.settings.font, this.currentLabel, GameCanvas.settings.labelColor, false, this.text.leftToRight);

        if (this.viewStart == 0 && this.viewEnd == 0 && !text.isEmpty()){ // handle initial state

            // Anchored at the caret and grown leftward, so e.g. 20 characters with the caret at 20
            // show their tail.
            this.viewEnd = this.caretPos;

            scrollView(true); // will correctly set viewStart
        }
        int flags = text.getFlags();

        // Flag 0x10 centres the text in drawWidth; otherwise the margins added above are taken
        // back.
        if ((flags & 0x10) > 0){

            textX += (this.drawWidth - text.getTextWidth()) / 2; // center text
        }
        else{
            if (text.hasLeftTextMargin()){
                textX += GameCanvas.settings.leftPadding; width -= GameCanvas.settings.leftPadding;
            }
            if (text.hasRightTextMargin()) width -= GameCanvas.settings.rightPadding;
        }

        // RTL text is passed its right edge, textX + width.
        if (!text.isEmpty()) Painter.drawText(g, (this.text.leftToRight ? textX : textX + width), textY, this.text.font, text.toString().substring(this.viewStart,
                                              this.viewEnd), GameCanvas.settings.textColor, false, this.text.leftToRight);

        // A pending tap hides the marker unless showMarker forces it.
        if ((this.focused && lastKey == Integer.MIN_VALUE) || this.showMarker){ // paint the caret marker

            String str = text.toString().substring(this.viewStart, this.viewEnd);
            int prevCaret = this.caretPos - this.viewStart;
            int markerPos = 0;

            if (prevCaret == 0){
                markerPos = 0;
            }
            else{
                // caretPos moves back to the nearest letter of the field's own script, then
                // forward over characters that are not of the other script (or, in RTL fields,
                // digits), stopping at prevCaret-1 at most.
                int caretPos = prevCaret - 1;

                if (this.text.leftToRight){

                    while (caretPos >= 0 && !AppUtils.isLatinLetter(str.charAt(caretPos))) caretPos--;

                    while (caretPos + 1 < prevCaret && !AppUtils.isHebrewLetter(str.charAt(caretPos + 1))) caretPos++;
                }
                else{ // LTR segment

                    while (caretPos >= 0 && !AppUtils.isHebrewLetter(str.charAt(caretPos))) caretPos--;

                    while (caretPos + 1 < prevCaret && !AppUtils.isLatinLetter(str.charAt(caretPos + 1))
                          && !Character.isDigit(str.charAt(caretPos + 1))) //digit belongs to ltr

                        caretPos++;
                }
                // No other-script run lies before the caret, so the marker is the width of the
                // shown text up to the caret.
                if (caretPos == prevCaret - 1){

                    markerPos = this.text.font.stringWidth(str.substring(0, prevCaret));
                }
                else{
                    markerPos = this.text.font.substringWidth(str, 0, caretPos + 1);

                    if (this.text.leftToRight){

                        // With a digit before the caret the marker adds the digit run ending there
                        // plus the non-digits after any digits that follow it, up to the next
                        // digit.
                        if (Character.isDigit(str.charAt(prevCaret - 1))){ // a digit right before the caret, correct accordingly

                            int digitPos = 0;

                            for (int i = prevCaret - 1; i >= 0 && Character.isDigit(str.charAt(i)); i--){
                                digitPos += this.text.font.charWidth(str.charAt(i));
                            }
                            for (;prevCaret < str.length() && Character.isDigit(str.charAt(prevCaret));) prevCaret++;

                            int restPos = 0;

                            for (;prevCaret < str.length() && !Character.isDigit(str.charAt(prevCaret)); prevCaret++){
                                restPos += this.text.font.charWidth(str.charAt(prevCaret));
                            }
                            markerPos += digitPos + restPos;
                        }
                        else{
                            // Otherwise it adds the characters from the caret up to the next Latin
                            // letter; e.g. an LTR field showing ab, two Hebrew letters, then " c",
                            // with the caret after the Hebrew, gives width(ab) + width(" ").
                            int size = 0;

                            for (int i = prevCaret; i < str.length() && !AppUtils.isLatinLetter(str.charAt(i)); i++){
                                size += this.text.font.charWidth(str.charAt(i));
                            }
                            markerPos += size;
                        }
                    }
                    else{
                        // RTL fields add the characters from the caret up to the next Hebrew
                        // letter.
                        int size = 0;

                        for (int i = prevCaret; i < str.length() && !AppUtils.isHebrewLetter(str.charAt(i)); i++){
                            size += this.text.font.charWidth(str.charAt(i));
                        }
                        markerPos += size;
                    }
                }
            }
            // The marker is measured back from textX + width for RTL text and is not drawn once it
            // reaches width.
            if (markerPos < width)
                Painter.drawLine(g, textX + (this.text.leftToRight ? markerPos : width - markerPos), textY + 1,
                                  textX + (this.text.leftToRight ? markerPos : width - markerPos), textY + text.getTotalHeight(width) - 1, 0x000000);
        }
        return false;
    }

    public final WrappedText getText()
    {
        return this.text;
    }

    final boolean handleKeyPress(int code)
    {
        boolean handled = false;

        // 0 - 9
        for (int i = 0; i < 10; i++){

            if (code == GameCanvas.settings.digitKeys[i].intValue()){
                handled = true; break;
            }
        }
        if (handled){

            // A new key, or any tap in a bit-2 field, must fit the limit; a repeat elsewhere only
            // replaces a character. E.g. with maxLength 5 and 5 characters a different digit is
            // ignored but the same key still cycles.
            if ((this.flags2 & 2) > 0 || code != this.lastKey){

                if (this.text.text.length() + 1 > this.maxLength && this.maxLength != -1) return true;
            }
            String modeChars;

            // modeCount and the overflow mode both read mode 0's table.
            if (this.modeIndex >= this.modeCount) // handle overflow

                modeChars = (String)GameCanvas.settings.modeMaps[0].get(new Integer(code));
            else
                modeChars = (String)GameCanvas.settings.modeMaps[this.modeIndex].get(new Integer(code));

            if (modeChars.length() == 0) return true;

            if (code != this.lastKey){ // different digit

                // A different key starts at the first character; in a masked field the previous
                // pending one is masked first.
                this.tapIndex = 0;

                if ((this.flags2 & 4) > 0 && this.caretPos > 0) this.maskedBuffer.mask(this.caretPos - 1);
            }
            else{
                // A repeat removes the previous tap's character; viewEnd drops with it so
                // insertChar's caretPos == viewEnd + 1 test grows the view back. For "abc", taps
                // give a, b, c, then wrap to a.
                this.text.deleteChar(--this.caretPos);
                this.viewEnd--;

                if ((this.flags2 & 4) > 0) this.maskedBuffer.deleteChar(this.caretPos);

                this.tapIndex = (this.tapIndex + 1) % modeChars.length();
            }
            // Mode modeCount takes e.g. 'c' of "abc", and resetState below commits it at once.
            if (this.modeIndex == this.modeCount) this.tapIndex = modeChars.length() - 1;
            
            insertChar(modeChars.charAt(this.tapIndex), code);

            if (this.overflowListener != null && this.modeIndex == this.modeCount + 1){

                // No timer starts and lastKey stays set, so a repeat still replaces the character.
                GameCanvas.addCallback(this.overflowListener);
                return true;
            }           
            if (this.modeIndex != this.modeCount){      // start the timer
                
                if (timer == null) timer = new Timer();

                // Each tap cancels the previous task and schedules a new one, so the delay counts
                // from the latest tap.
                cancelTimer();

                this.timerTask = new HeartbeatTask(this);
                timer.schedule(this.timerTask, GameCanvas.settings.timeoutMs);
            }
            else{ // last character of the key's map, no timeout needed
                resetState();
            }
            return true;
        }
        else if (code == GameCanvas.settings.spaceKey.intValue()){

            if (this.text.text.length() + 1 > this.maxLength && this.maxLength != -1) return true;

            // A character still pending is masked before the space goes in after it.
            if ((this.flags2 & 4) > 0 && this.caretPos > 0) this.maskedBuffer.mask(this.caretPos - 1);

            insertChar(' ', code);
            resetState();
            return true;

        }
        else if (code == GameCanvas.settings.nextKey.intValue()){

            resetState(); cancelTimer();

            // Left-to-right or bit-2 fields swap the direction of nextKey and prevKey.
            if (this.text.leftToRight || (this.flags2 & 2) > 0){

                if (this.caretPos > 0){

                    this.caretPos--;

                    // One past viewStart with hidden text before it, the start slides back one to
                    // keep a character visible before the caret, then the view regrows rightward.
                    if (this.caretPos == this.viewStart + 1 && this.viewStart != 0){

                       this.viewStart--;
                       scrollView(false);
                    }
                }
            }
            else{

                if (this.caretPos < this.text.text.length()){

                    this.caretPos++;

                    // Passing viewEnd extends the end by one and regrows leftward, dropping
                    // characters from the start as needed.
                    if (this.caretPos == this.viewEnd + 1){

                       this.viewEnd++;
                       scrollView(true);
                    }
                }
            }
            return true;
        }
        else if (code == GameCanvas.settings.prevKey.intValue()){

            resetState(); cancelTimer();

            if (this.text.leftToRight || (this.flags2 & 2) > 0){

                if (this.caretPos < this.text.text.length()){

                    this.caretPos++;

                    if (this.caretPos == this.viewEnd + 1){

                       this.viewEnd++;
                       scrollView(true);
                    }
                }
            }
            else{
                if (this.caretPos > 0){

                    this.caretPos--;

                    if (this.caretPos == this.viewStart + 1 && this.viewStart != 0){

                       this.viewStart--;
                       scrollView(false);
                    }
                }
            }
            return true;
        }
        else if (code == GameCanvas.settings.modeKey.intValue()){

            nextMode();
        }
        else if (code == ((AppConfig)GameCanvas.settings).backspaceKey.intValue()){

            backspace(); return true;
        }
        else if (code == ((AppConfig)GameCanvas.settings).clearKeyA.intValue() || code == ((AppConfig)GameCanvas.settings).clearKeyB.intValue()){

            // A masked field with text before the caret masks that character and returns false
            // without reaching the superclass.
            if ((this.flags2 & 4) > 0 && this.caretPos > 0){

                cancelTimer();

                this.maskedBuffer.mask(this.caretPos - 1);

                return false;
            }
        }
        return super.handleKeyPress(code);
    }

    public final void insertText(String str)
    {
        if (str == null) return;
        
        this.text.insertText(str, this.caretPos);

        if ((this.flags2 & 4) > 0){

            for (int i = 0; i < str.length(); i++){
                this.maskedBuffer.insertChar('*', this.caretPos);
            }
        }

        this.caretPos += str.length();

        // True when the inserted text runs past viewEnd, so the view is made to end at the caret;
        // otherwise it is rebuilt from viewStart.
        if (this.caretPos > this.viewEnd){ // caret is past the view's end

            this.viewEnd = this.caretPos;
            scrollView(true);
        }
        else scrollView(false);

        if (this.changeListener != null) GameCanvas.addCallback(this.changeListener);
    }

    private void insertChar(char ch, int keyCode)
    {
        this.text.insertChar(ch, this.caretPos++);

        // The real character goes into maskedBuffer too and shows until it is masked.
        if ((this.flags2 & 4) > 0) this.maskedBuffer.insertChar(ch, this.caretPos - 1);

        // A character just past the view's end extends it and refills leftward; otherwise the view
        // refills rightward from viewStart.
        if (this.caretPos == this.viewEnd + 1){

            this.viewEnd++;
            scrollView(true);
        }
        else scrollView(false);

        this.lastKey = keyCode;

        if (this.changeListener != null) GameCanvas.addCallback(this.changeListener);
    }

    protected final void resetState()
    {
        this.tapIndex = 0; this.lastKey = Integer.MIN_VALUE;

        if ((this.flags2 & 4) > 0 && this.caretPos > 0) this.maskedBuffer.mask(this.caretPos - 1);

        if (this.updateListener != null) GameCanvas.addCallback(this.updateListener);
    }

    public final void selectMode(int modeIndex)
    {
        // Disallowed indexes are ignored, e.g. modeCount + 1 without an overflowListener.
        if (!isModeAllowed(modeIndex)) return;

        this.modeIndex = modeIndex;
        this.currentLabel = this.modeLabels[this.modeIndex];
    }

    private boolean isModeAllowed(int index)
    {
        if (index == this.modeCount + 1 && this.overflowListener == null) return false;

        // Any index at or above modeCount, apart from the case above, is allowed without
        // consulting allowedModes.
        if (index >= this.modeCount) return true;

        if (this.allowedModes == null) return true; // allow all

        for (int i = 0; i < this.allowedModes.length; i++){
            if (this.allowedModes[i] == index) return true;
        }
        return false;
    }
}
