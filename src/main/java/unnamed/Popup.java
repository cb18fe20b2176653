package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Popup list drawn at the bottom of the area it is given. It is built from the items of its
 * parent.
 */
public final class Popup extends Menu {

	// parent screen
	private Menu parent = null;
    private boolean nested = false;
    
	public Popup(Vector items, boolean nested, Menu parent) {
		mode = 8;
		// Inherits the popup bit when the parent is a popup, so push stacks it without replacing a
		// mode-8 top.
		if ((parent.getMode() & 2) > 0) 
			mode |= 2;
		this.titleBar = Navigator.settings.choiceTitleBar;
    	this.nested = true;
    	this.parent = parent;

		int s = items.size();
		for(int i = 0; i < s; i++) {
			FormItem w = new FormItem((FormItem)items.elementAt(i));
			w.setFocused(false);
			w.focusedSkin = Navigator.settings.choiceFocusedSkin;
			w.flags = Navigator.settings.horizontalChoice ? (byte) 2 : (byte) 1;
			w.normalColor = Navigator.settings.choiceNormalColor;
			w.focusedColor = Navigator.settings.choiceFocusedColor;
			w.setTextAlignment(Navigator.settings.horizontalChoice ? (byte) 4 : (byte) 8);
			w.selected = true;
			addItem(w);
		}
		addCommand(Strings.getProperty("sk.choice"), null, true);
		addCommand(Strings.getProperty("sk.close"), null, false);
		this.separatorColor = Navigator.settings.choiceSeparatorColor;
	}

    
    private int clampWidth(int w) {
        // Returns a height: the content height capped at three quarters of the screen. A 320-pixel
        // screen caps it at 240.
        return Math.min(getTotalHeight(w), Navigator.settings.screenHeight * 0x03 / 0x04);
    }

    
    protected final int getAvailableHeight(int w, boolean footer) {
        return clampWidth(w) - Navigator.settings.choiceOffset;
    }

	
    final void paint(int x, int y, int w, int h, Graphics g) {
		painted = false;
        int mh = clampWidth(w);
		// Anchors the menu to the bottom. With y=0, h=320 and mh=200, drawing starts at y=120.
		y = y + h - mh;
        super.paint(x, y , w, mh, g);
    }

	
	protected final void openMenu(boolean openOrClosed) {
		if (openOrClosed) {
			fireSelected();
		} else {
            resetSelection();
        }
	}

    
	protected final boolean fireSelected() {
		FormItem w;
        // This menu is closed before acting. An item with subItems opens a nested menu instead of
        // firing.
        resetSelection();
		if ((w = (FormItem)items.elementAt(selectableIndex)).subItems == null)
			return super.fireSelected();

        Navigator.push(new Popup(w.subItems, true, this));
		Navigator.refreshAll();
		return true;
	}


    private void resetSelection() {
        // close window
        Navigator.pop();
        // make the parent flagged as invalid
        if (nested) {
            parent.leftCommandMenu = null;
            parent.selectedLeftMenu = null;
            parent.leftMenu = null;
        } else {
            parent.rightCommandMenu = null;
            parent.selectedRightMenu = null;
            parent.rightMenu = null;
        }
        Navigator.refreshAll();
    }
}
