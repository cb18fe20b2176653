/*
 * Builds a pop-up option list from a vector of FormItems restyled with the theme's option colours,
 * with flag 8 plus bit 2 when the parent has it, so Navigator.show stacks it over the parent. It
 * paints against the bottom of its area, no taller than three quarters of the screen. Choosing an
 * item with subItems pushes a nested Popup; closing pops this one and clears the parent's left or
 * right menu fields, picked by fromLeftKey.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Popup extends Menu {

	// parent screen
	private Menu parent = null;
    /**
     * Tells resetSelection which side of parent, left or right soft key, to clear.
     */
    private boolean fromLeftKey = false;
    
	public Popup(Vector items, boolean fromLeftKey, Menu parent) {
		flags = 8;
		if ((parent.getFlags() & 2) > 0) 
			flags |= 2;
		this.border = Navigator.theme.optionsBackground;
    	this.fromLeftKey = fromLeftKey;
    	this.parent = parent;

		int s = items.size();
		for(int i = 0; i < s; i++) {
			FormItem w = new FormItem((FormItem)items.elementAt(i));
			w.setSelected(false);
			w.selectedIcon = Navigator.theme.optionsFocusedBackground;
			// Layout and label bytes follow the theme's text direction.
			w.layoutFlags = Navigator.theme.leftToRight ? (byte) 2 : (byte) 1;
			w.normalColor = Navigator.theme.optionsItemTextColor;
			w.selectedColor = Navigator.theme.optionsFocusedTextColor;
			w.setLabelByte(Navigator.theme.leftToRight ? (byte) 4 : (byte) 8);
			w.highlighted = true;
			addItem(w);
		}
		addCommand(Strings.getString("sk.choice"), null, true);
		addCommand(Strings.getString("sk.close"), null, false);
		this.color = Navigator.theme.optionsBorderColor;
	}

    
    private int clampedHeight(int width) {
        // With screenHeight 320 the cap is 240, so a list measuring 300 is shown 240 high.
        return Math.min(totalHeight(width), Navigator.theme.screenHeight * 0x03 / 0x04);
    }

    
    protected final int availableHeight(int width, boolean footer) {
        // The item area leaves out the soft-key row.
        return clampedHeight(width) - Navigator.theme.skSectionHeight;
    }

	
    final void paint(int x, int y, int w, int h, Graphics g) {
		painted = false;
        int mh = clampedHeight(w);
		// Moves the top down so the bottom edges meet: y 0, h 320 and mh 240 give y 80.
		y = y + h - mh;
        super.paint(x, y , w, mh, g);
    }

	
	/**
	 * The left key chooses the focused item and the right key closes the popup.
	 */
	protected final void openMenu(boolean left) {
		if (left) {
			fireSelected();
		} else {
            resetSelection();
        }
	}

    
	protected final boolean fireSelected() {
		FormItem w;
        // The popup is popped before either branch, so a nested popup takes its place on the stack
        // while still naming this one as parent.
        resetSelection();
		if ((w = (FormItem)items.elementAt(focusIndex)).subItems == null)
			return super.fireSelected();

        Navigator.show(new Popup(w.subItems, fromLeftKey, this));
		Navigator.resume();
		return true;
	}


    private void resetSelection() {
        // close window
        Navigator.pop();
        // make the parent flagged as invalid
        if (fromLeftKey) {
            parent.leftSubmenu = null;
            parent.leftPopup = null;
            parent.leftMenu = null;
        } else {
            parent.rightSubmenu = null;
            parent.rightPopup = null;
            parent.rightMenu = null;
        }
        Navigator.resume();
    }
}
