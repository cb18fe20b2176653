package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical stack of Rows, one per inner array of the constructor argument. Exactly one Row is
 * selected, and up and down wrap around.
 */
public final class MenuGroup extends FormItem {
	
	/**
	 * Separate MenuItems
	 */
	private Row items[];
	
	/**
	 * Currently selected MenuItem index
	 */
	private int selectedIndex = -1;

	/**
	 * Normalised gap between two successive FormItems
	 */
	private int gap = 0;

	/**
	 * Constructor
	 * 
	 * @param	submenus	Jagged array storing entries for each Row
	 * @param	gap			Spacing along Y axis between each FormItem
	 */
	public MenuGroup(FormItem submenus[][], int gap) {
		
		// Set gap
		this.gap = gap;
		
		// Set items
		int l = submenus.length;
		items = new Row[l];
		for(int i = 0; i < l; i++) {
			
			// Crop the last MenuItem array
			FormItem menuItems[] = i == l - 1 ? null : submenus[i];
			// Only the last row is cropped, and only trailing nulls drop out: the non-null count
			// is copied from index 0, so {a, b, null} becomes {a, b}.
			if(i == l - 1) {
				
				// Get length of array
				int size = submenus[i].length;
				
				// Get number of non-nuls
				int counter = 0;
				for(int j = 0; j < size; j++) if(submenus[i][j] != null) counter++;
				
				// Copy from original to cropped item array
				menuItems = new FormItem[counter];
				System.arraycopy(submenus[i], 0, menuItems, 0, counter);
			
			}
			
			// Set parameters of the Row
			Row menuItem = new Row(menuItems);
			menuItem.highlighted = true;
			menuItem.gap = this.gap;
			
			// At least one row is expected, since selectedIndex starts at 0 and every key and
			// command call indexes with it.
			items[i] = menuItem;
		
		}
		
		// Enable highlight
		this.highlighted = true;
		
		// Set first MenuItem as initially selected
		selectedIndex = 0;

	}

	/**
	 * Sets MenuItem as active
	 * 
	 * @param	flag		true if this MenuGroup has focus, false otherwise
	 */
	public final void setSelected(boolean flag) {
		items[selectedIndex].setSelected(flag);
	}
	
	/**
	 * @see unnamed.FormItem#paintWithAnchor(int, int, int, int, Graphics)
	 */
	final boolean paintWithAnchor(int x, int y, int width, int height, Graphics g) {

		// Check if menu group fits in viewport
		if(measureHeight(width) > height) return false;

		// Paint FormItems within this MenuGroup, from top to bottom
		y += topPadding;
		int h = height;
		
		// Center if required
		if(this.centered) x += (width - getFixedWidth()) / 2 * (Navigator.theme.leftToRight ? 1 : -1);
		
		// Iterate over items
		int l = items.length;
		for(int i = 0; i < l; i++) {
			Row menuEntry = items[i];
			int iH = menuEntry.measureHeight(width) + gap;
			if(height < h) return false;


			if((Navigator.theme.leftToRight == false) && (i == l - 1)) {
				
				// Get diff of last tier and the top tier
				int d = items[0].items.length - menuEntry.items.length;
				// In right-to-left layout only, the last row shifts left by one item width plus
				// gap for each item it has fewer than the first row. With 4 items above, 2 below,
				// width 30 and gap 5, the shift is 70.
				menuEntry.paintWithAnchor(x - (menuEntry.items[0].getFixedWidth() + gap) * d, y, width, h, g);
			
			} else menuEntry.paintWithAnchor(x, y, width, h, g);
			// h is the height left for the remaining rows. The step matches measureHeight, which
			// also counts a gap after the last row.
			h -= iH;
			y += iH;
		
		}

		return true;
	
	}

	/**
	 * @see unnamed.FormItem#measureHeight(int)
	 */
	final int measureHeight(int width) {
		
		int totalHeight = 0;
		
		// Sum items
		int l = items.length;
		for(int i = 0; i < l; i++) totalHeight += items[i].measureHeight(width) + gap;
		
		// Add topPadding and bottomPadding
		totalHeight += topPadding + bottomPadding;
		
		return totalHeight;
		
	}

	/**
	 * @see unnamed.FormItem#getFixedWidth()
	 */
	public final int getFixedWidth() {
		
		int maxWidth = 0;
		
		// Return max of the width of the FormItems within this MenuGroup
		int l = items.length;
		for(int i = 0; i < l; i++) maxWidth = Math.max(maxWidth, items[i].getFixedWidth());
		
		return maxWidth;
		
	}

	/**
	 * @see unnamed.FormItem#handleKey(int)
	 */
	final boolean handleKey(int keyCode) {
		
		// Check for pass-through
		if(keyCode == Navigator.theme.leftKeyCode.intValue() || keyCode == Navigator.theme.rightKeyCode.intValue()) return items[selectedIndex].handleKey(keyCode);

		// Check for up
		if(keyCode == Navigator.theme.upKey.intValue()) {
			Row menuEntry = items[selectedIndex];
			// Column index inside the old row, carried over to the new row so the column is kept.
			int selectedIndex = menuEntry.selectedIndex;
			menuEntry.setSelected(false);
			// Adding length - 1 instead of subtracting 1 keeps the modulo non-negative: with 3
			// rows, 0 goes to 2.
			this.selectedIndex += items.length - 1;
			this.selectedIndex %= items.length;
			menuEntry = items[this.selectedIndex];
			menuEntry.setSelectedIndex(selectedIndex);
			menuEntry.setSelected(true);
			// The menu is invalidated before the refresh so the new selection is laid out again.
			Navigator.topMenu().invalidate();
			Navigator.requestRepaint();
			return true;
		}
		
		// Check for down
		if(keyCode == Navigator.theme.downKey.intValue()) {
			Row menuEntry = items[selectedIndex];
			int selectedIndex = menuEntry.selectedIndex;
			menuEntry.setSelected(false);
			this.selectedIndex ++;
			this.selectedIndex %= items.length;
			menuEntry = items[this.selectedIndex];
			menuEntry.setSelectedIndex(selectedIndex);
			menuEntry.setSelected(true);
			Navigator.topMenu().invalidate();
			Navigator.requestRepaint();
			return true;
		}
		
		return super.handleKey(keyCode);

	}

	/**
	 * @see unnamed.FormItem#getCommand()
	 */
	public final Attribute getCommand() {
		return items[selectedIndex].getCommand();
	}

}
