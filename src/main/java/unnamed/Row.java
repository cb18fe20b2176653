/*
 * Lays out form items side by side with one child focused at a time, which the theme's left and
 * right keys move, wrapping at either end by default. Children are measured and painted in order,
 * reversed in right-to-left themes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Row extends FormItem {

	FormItem[] items;
	int selectedIndex = -1;
	private boolean wrapAround = true;
	int gap = 0;

	public Row(FormItem[] items) {
		super();
		this.items = items;
		selectedIndex =0;

		// selectedIndex was just set to 0, so this focuses the first child only when the row's own
		// selected flag is already true.
		if (selectedIndex!=-1 && selected) {
			this.items[selectedIndex].setSelected(true);
		}
	}
	
	public final void setSelected(boolean focused) {
		super.setSelected(focused);
		if (selectedIndex==-1) return;
		// An index one past the end is pulled back to the last item before focus is passed down.
		if (selectedIndex==items.length)
			selectedIndex--;
		items[selectedIndex].setSelected(focused);
	}
	
	final int getFixedWidth() {
		
		int width = 0;
		
		for (int i=0; i<items.length; i++) {
			FormItem child = items[i];
			int childWidth = child.getFixedWidth();
			if (childWidth==0)
				childWidth = child.icon==null?0:child.icon.getWidth2();
			// The gap goes only between children: three children of width 10 with gap 2 give
			// 10+2+10+2+10 = 34.
			width += childWidth + (i!=items.length-1? gap : 0);
		}
		
		return width;
	}

	final int measureHeight(int width) {
		
		int maxHeight = 0;
		
		for (int i=0; i<items.length; i++) {
			FormItem child = items[i];
			maxHeight = Math.max(maxHeight, child.measureHeight(width));
		}
		
		return maxHeight + topPadding + bottomPadding;
	}

	public final Attribute getCommand() {
		if (selectedIndex==-1) return null;
		return items[selectedIndex].getCommand();
	}

	final boolean handleKey(int keyCode) {
		if (keyCode==Navigator.theme.rightKeyCode.intValue()) {
			if (selectedIndex==-1) return super.handleKey(keyCode);
			items[selectedIndex].setSelected(false);
			// With wrapping, the modulo sends the last index back to 0; the left branch adds
			// items.length first so that 0 becomes length-1 rather than -1.
			if (wrapAround)
				selectedIndex = (selectedIndex + 1) % items.length;
			else if (selectedIndex<items.length-1)
				selectedIndex++;
			// The newly chosen child takes the row's own focus state, not always true.
			items[selectedIndex].setSelected(selected);
			Navigator.topMenu().invalidate();
			Navigator.requestRepaint();
			return true;
		} else if (keyCode==Navigator.theme.leftKeyCode.intValue()) {
			if (selectedIndex==-1) return super.handleKey(keyCode);
			items[selectedIndex].setSelected(false);
			if (wrapAround)
				selectedIndex = (items.length + selectedIndex - 1) % items.length;
			else if (selectedIndex>0)
				selectedIndex--;
			items[selectedIndex].setSelected(selected);
			Navigator.topMenu().invalidate();
			Navigator.requestRepaint();
			return true;
		}
		return super.handleKey(keyCode);
	}

	final boolean paintWithAnchor(int x, int y, int width, int height, Graphics g) {
		
		// Nothing is painted when the height measured for width exceeds height.
		if (measureHeight(width)>height) return false;
		
		int currentY = y+ super.topPadding;
		int currentX = 0;
		
		boolean systemLtr = Navigator.theme.leftToRight;
		
		for (int i=0; i<items.length; i++) {
			// In right-to-left themes children are taken from the end and x steps leftward from
			// the anchor.
			int mappedIndex = systemLtr?i:items.length-1-i;
			FormItem child = items[mappedIndex];
			child.paintWithAnchor(x+currentX*(systemLtr?1:-1), currentY, width, height, g);
			// Every child needs a non-null icon here.
			currentX += child.icon.getWidth2() + gap;
		}
		
		return true;
	}

	final void setSelectedIndex(int selectedIndex) {
		if (selectedIndex<items.length)
			this.selectedIndex = selectedIndex;
		else
			this.selectedIndex = items.length-1;
	}
}
