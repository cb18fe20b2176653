package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Container gauge that keeps one child selected; the left and right keys move the selection, and
 * the child's focus follows this group's focus.
 */
public final class Row extends Gauge {

	Gauge[] items;
	int selectedIndex = -1;
	private boolean wrapAround = true;
	int gap = 0;

	public Row(Gauge[] items) {
		super();
		this.items = items;
		// Selection starts at the first child.
		selectedIndex =0;

		if (selectedIndex!=-1 && focused) {
			this.items[selectedIndex].setFocused(true);
		}
	}
	
	public final void setFocused(boolean focused) {
		super.setFocused(focused);
		if (selectedIndex==-1) return;
		// An index equal to the array length is pulled back to the last child before focus is
		// forwarded.
		if (selectedIndex==items.length)
			selectedIndex--;
		items[selectedIndex].setFocused(focused);
	}
	
	public final int getHeight() {
		
		int height = 0;
		
		for (int i=0; i<items.length; i++) {
			Gauge gauge = items[i];
			int gaugeHeight = gauge.getHeight();
			if (gaugeHeight==0)
				gaugeHeight = gauge.sizeProvider==null?0:gauge.sizeProvider.getSize();
			// The gap goes only between children, e.g. three children of 10 with gap 2 give 34.
			height += gaugeHeight + (i!=items.length-1? gap : 0);
		}
		
		return height;
	}

	public final int getWidth(int hint) {
		
		int maxWidth = 0;
		
		for (int i=0; i<items.length; i++) {
			Gauge gauge = items[i];
			maxWidth = Math.max(maxWidth, gauge.getWidth(hint));
		}
		
		return maxWidth + topMargin + bottomMargin;
	}

	public final Icon getSelected() {
		if (selectedIndex==-1) return null;
		return items[selectedIndex].getSelected();
	}

	final boolean handleKey(int keyCode) {
		if (keyCode==EventQueue.config.keyCodeRight.intValue()) {
			if (selectedIndex==-1) return super.handleKey(keyCode);
			items[selectedIndex].setFocused(false);
			if (wrapAround)
				selectedIndex = (selectedIndex + 1) % items.length;
			else if (selectedIndex<items.length-1)
				selectedIndex++;
			// The new child takes this group's focus state, so moving the selection in an
			// unfocused group does not focus a child.
			items[selectedIndex].setFocused(focused);
			EventQueue.getDisplay().flush();
			EventQueue.repaint();
			return true;
		} else if (keyCode==EventQueue.config.keyCodeLeft.intValue()) {
			if (selectedIndex==-1) return super.handleKey(keyCode);
			items[selectedIndex].setFocused(false);
			if (wrapAround)
				selectedIndex = (items.length + selectedIndex - 1) % items.length;
			else if (selectedIndex>0)
				selectedIndex--;
			items[selectedIndex].setFocused(focused);
			EventQueue.getDisplay().flush();
			EventQueue.repaint();
			return true;
		}
		return super.handleKey(keyCode);
	}

	final boolean paintItems(int x, int y, int rightX, int lineYEnd, Graphics g) {
		
		// Nothing is painted when the width for rightX exceeds lineYEnd.
		if (getWidth(rightX)>lineYEnd) return false;
		
		int currentY = y+ super.topMargin;
		int currentX = 0;
		
		boolean systemLtr = EventQueue.config.systemLtr;
		
		for (int i=0; i<items.length; i++) {
			// Right-to-left layouts paint the children in reverse order and step x leftwards.
			int mappedIndex = systemLtr?i:items.length-1-i;
			Gauge gauge = items[mappedIndex];
			gauge.paintItems(x+currentX*(systemLtr?1:-1), currentY, rightX, lineYEnd, g);
			// Every child needs a non-null sizeProvider here.
			currentX += gauge.sizeProvider.getSize() + gap;
		}
		
		return true;
	}

	final void setSelectedIndex(int selectedIndex) {
		// Values at or past the length clamp to the last child.
		if (selectedIndex<items.length)
			this.selectedIndex = selectedIndex;
		else
			this.selectedIndex = items.length-1;
	}
}
