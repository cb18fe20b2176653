/*
 * Form item that stacks several rows, each an Item2, and paints all of them but gives focus,
 * action and OK or fire keys to one active row. The prev and next keys rotate the active row with
 * wrap-around and carry the focused column index across. Height is the sum of row heights with
 * spacing, width is the widest row, and in right-to-left layouts the shorter last row is shifted
 * to line up with the first row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RotatingPanel extends FormItem
{
	private Item2[] panels = null;
	private int activeIndex = -1;
	private int spacing = 0;
	
	public RotatingPanel(final FormItem[][] rows, final int spacing)
	{
		this.spacing = spacing;
		
		final int rowCount = rows.length;
		this.panels = new Item2[rowCount];
		
		for (int r = 0; r < rowCount; r++)
		{
			FormItem[] rowItems = null;
			
			// The last row is cut to its count of non-null entries, keeping the leading entries,
			// so it may be shorter than the others.
			if (r == rowCount - 1)
			{
				int rowLength = rows[r].length;
				int length = 0;
				
				for (int c = 0; c < rowLength; c++)
				{
					if (rows[r][c] != null) length++;
				}
				
				rowItems = new FormItem[length];
				System.arraycopy(rows[r], 0, rowItems, 0, length);
			}
			else rowItems = rows[r];
			
			Item2 item = null;
			
			item = new Item2(rowItems);
			item.selected = true;
			item.spacing = this.spacing;
			this.panels[r] = item;
		}
		
		this.selected = true;
		this.activeIndex = 0;
	}
	
	public final void setFocused(final boolean focused)
	{
		this.panels[this.activeIndex].setFocused(focused);
	}
	
	/**
	 * Returns false without drawing when the total preferred height does not fit the given height.
	 */
	final boolean paint(int x, int y, int width, final int height, final Graphics g)
	{
		final int prefHeight = this.getPreferredHeight(width);
		
		if (prefHeight > height) return false;
		
		int remainingHeight = height;
		y += this.paddingTop;
		
		// When vCentered is set, x shifts by half the spare width, to the right in left-to-right
		// layouts and to the left otherwise.
		if (this.vCentered) x += (((width - this.getFixedWidth()) / 2) * (((AppConfig)GameCanvas.settings).leftToRight ? 1 : -1));
		
		final int rowCount = this.panels.length;
		
		for (int r = 0; r < rowCount; r++)
		{
			final Item2 item = this.panels[r];
			final int rowHeight = item.getPreferredHeight(width) + this.spacing;
			
			if (height < remainingHeight) return false;
			
			if (!((AppConfig)GameCanvas.settings).leftToRight && r == rowCount - 1)
			{
				// Shift the shorter last row by the width of the missing items
				final FormItem[] subItems = item.items;
				final int diff = this.panels[0].items.length - subItems.length;
				
				// Example: with 4 items in the first row and 2 in the last, diff is 2 and the last
				// row is drawn 2 × (first item width + spacing) further left.
				item.paint(x - ((item.items[0].getFixedWidth() + this.spacing) * diff), y, width, remainingHeight, g);
			}
			else item.paint(x, y, width, remainingHeight, g);
			
			// Each row takes its preferred height plus spacing from the remaining height and moves
			// y down by the same amount.
			remainingHeight -= rowHeight;
			y += rowHeight;
		}
		
		return true;
	}
	
	public final Event getAction()
	{
		return this.panels[this.activeIndex].getAction();
	}
	
	final int getPreferredHeight(final int width)
	{
		int height = 0;
		
		final int rowCount = this.panels.length;
		
		for (int r = 0; r < rowCount; r++)
		{
			height += this.panels[r].getPreferredHeight(width) + this.spacing;
		}
		
		// Example: two rows of 20 px with spacing 4 and padding 2 and 3 give 24 + 24 + 5 = 53.
		return height + (this.paddingTop + this.paddingBottom);
	}
	
	public final int getFixedWidth()
	{
		int width = 0;
		
		final int rowCount = this.panels.length;
		
		for (int r = 0; r < rowCount; r++)
		{
			width = Math.max(width, this.panels[r].getFixedWidth());
		}
		
		return width;
	}
	
	final boolean handleKeyPress(final int keyCode)
	{
		if (keyCode == GameCanvas.settings.keyOk.intValue() || keyCode == GameCanvas.settings.keyFire.intValue())
		{
			return this.panels[this.activeIndex].handleKeyPress(keyCode);
		}
		else if (keyCode == ((AppConfig)GameCanvas.settings).keyPrev.intValue())
		{
			Item2 item = this.panels[this.activeIndex];
			FormItem selectedItem = null;
			final int selectedIndex = item.focusIndex;
			
			item.setFocused(false);
			// Adding the length before the modulo keeps the index non-negative: with 3 rows,
			// active 0 becomes (0 + 3 - 1) % 3 = 2.
			this.activeIndex = (this.activeIndex + this.panels.length - 1) % this.panels.length;
			item = this.panels[this.activeIndex];
			
			// The new active row receives the old row's focus index, so the same column stays
			// highlighted.
			item.setFocusIndex(selectedIndex);
			item.setFocused(true);
			
			GameCanvas.currentScreen().refresh();
			GameCanvas.refresh();
			
			return true;
		}
		else if (keyCode == ((AppConfig)GameCanvas.settings).keyNext.intValue())
		{
			Item2 item = this.panels[this.activeIndex];
			FormItem selectedItem = null;
			final int selectedIndex = item.focusIndex;
			
			item.setFocused(false);
			// Wraps from the last row back to row 0.
			this.activeIndex = (this.activeIndex + 1) % this.panels.length;
			item = this.panels[this.activeIndex];
			
			item.setFocusIndex(selectedIndex);
			item.setFocused(true);
			
			GameCanvas.currentScreen().refresh();
			GameCanvas.refresh();
			
			return true;
		}
		else
		{
			return super.handleKeyPress(keyCode);
		}
	}
}
