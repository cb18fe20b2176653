/*
 * Keeps a vertical list of FormItems, some of them selectable, and draws it with optional header
 * items, a title bar, a footer, two softkeys and a scrollbar, moving focus in response to keys.
 * Selection is held as two indexes: selectedIndex into items and selectableIndex into
 * selectableItems. items.size() and selectableItems.size() respectively mean the footer has focus.
 * The scroll window is firstVisible..lastVisible; moveSelection shifts it and sets one end to -1,
 * and the next paint recomputes that end through adjustVisibleRange, which first splits over-tall
 * wrapping text via rebuildItems when the layout is stale. After one full paint, later paints
 * without movement skip the title bar, header items, softkeys and unfocused list items until
 * invalidate, a move or a dirty key result clears painted.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrollable list of form items with header items, a footer item, softkey commands and a scrollbar.
public class MenuView
{
	/**
	 * Bit set of the MODE_ constants; MODE_ALT_SOFTKEYS and MODE_MULTI_SELECT are tested as bits,
	 * while the maximized layout applies only when mode equals MODE_MAXIMIZE exactly, because
	 * paint and getAvailableHeight compare with ==.
	 */
	protected byte mode;
	
	public static final byte MODE_ROTATE       = 1;
	public static final byte MODE_ALT_SOFTKEYS = 2;
	public static final byte MODE_MULTI_SELECT = 4;
	public static final byte MODE_MAXIMIZE = 8;
	
	/**
	 * Header items stacked above the list, created on the first addLeftItem call; while null, no
	 * header height is reserved.
	 */
	Vector   leftItems  = null;
	public AnimatedImage titleBar  = null;
	protected Vector     items      = new Vector();
	/**
	 * Items whose selected flag was set when added, in the same relative order as in items;
	 * removeFirstItem and rebuildItems rely on that order matching.
	 */
	private   Vector     selectableItems = new Vector();
	public FormItem footerItem = null;
	/**
	 * Softkeys set by addCommand; they are drawn and triggered only when neither the submenu nor
	 * the focused item supplies a neighbor for that side.
	 */
	private FormItem     leftCommand  = null;
	FormItem rightCommand = null;
	/**
	 * Neighbors of the focused item or footer, captured during paint; they take priority over
	 * leftCommand and rightCommand both when drawing softkeys and in openMenu.
	 */
	private FormItem     selectedLeft  = null;
	private FormItem     selectedRight = null;
	/**
	 * Menus built and pushed by openMenu, one pair for each source: submenu neighbors,
	 * focused-item neighbors and commands.
	 */
	protected ChoiceMenu leftMenu             = null;
	protected ChoiceMenu rightMenu            = null;
	protected ChoiceMenu leftCommandMenu      = null;
	protected ChoiceMenu rightCommandMenu     = null;
	protected ChoiceMenu selectedLeftMenu     = null;
	protected ChoiceMenu selectedRightMenu    = null;
	
	/**
	 * Colour of the line drawn above a maximized view; as an int field it starts at 0, so the line
	 * is drawn unless setSeparatorColor(-1) is called.
	 */
	protected int  separatorColor;
	/**
	 * True after a paint with a non-null Graphics; while true and moved is false, paint redraws
	 * only the focused and transparent items plus footer and scrollbar.
	 */
	protected boolean painted = false;
	private boolean moved   = false;
	
	/**
	 * Index into selectableItems of the focused item: -1 for none, or selectableItems.size() when
	 * the footer has focus.
	 */
	protected int selectableIndex = -1;
	/**
	 * Index into items of the current position, which may be a non-selectable item; items.size()
	 * marks the footer and -1 means no position has been chosen yet.
	 */
	public int selectedIndex   = -1;

	/**
	 * Inclusive window of items shown after the leading hidden run; -1 at either end asks the next
	 * paint to recompute that end.
	 */
	public int firstVisible = -1;
	public int lastVisible  = -1;
	
	/**
	 * Reset at the start of each paint; once a fitsWithin call returns true or a transparent item
	 * is drawn it stays true, so later items stop asking.
	 */
	boolean focusHandled = false;
	
	public byte anchor  = -1;
	public boolean visible = true;
	/**
	 * Set by setSelectedIndex; nothing in this class clears it.
	 */
	public boolean dirty = false;

	
	public MenuView()
	{
		mode = MODE_ROTATE;
	}
	
	
	/**
	 * Replaces the whole mode, dropping MODE_ALT_SOFTKEYS and MODE_MULTI_SELECT, so that the
	 * equality checks in paint and getAvailableHeight see MODE_MAXIMIZE.
	 */
	public final void maximize()
	{
		mode = MODE_MAXIMIZE;
	}
	
	
	public final byte getMode()
	{
		return mode;
	}
	
	
	public final void addLeftItem(FormItem item)
	{
		if (leftItems == null)
		{
			leftItems = new Vector();
		}
		
		leftItems.addElement(item);
	}
	
	/**
	 * The item's selected flag decides whether it also joins selectableItems; clearing layoutValid
	 * makes the next window computation run rebuildItems again.
	 */
	public final void addItem(FormItem item)
	{
		items.addElement(item);
		
		if (item.selected)
		{
			selectableItems.addElement(item);
		}
		
		layoutValid = false;
	}
	
	/**
	 * Assumes a selectable first item is also the first entry of selectableItems, which holds
	 * while both vectors keep the same order; Vector.firstElement throws NoSuchElementException on
	 * an empty list. Window and selection indexes are left unchanged.
	 */
	public final void removeFirstItem()
	{
		FormItem item = (FormItem)items.firstElement();
		
		items.removeElementAt(0);
		
		if (item.selected)
		{
			selectableItems.removeElementAt(0);
		}
	}
	
	/**
	 * Returns null for an index at or past the end; a negative index makes Vector.elementAt throw.
	 */
	public final FormItem getItem(int index)
	{
		if (items.size() <= index)
		{
			return null;
		}
		return (FormItem)items.elementAt(index);
	}
	
	/**
	 * Returns the backing vector itself, so edits made through it bypass selectableItems and
	 * layoutValid.
	 */
	public final Vector getItems()
	{
		return items;
	}
	
	/**
	 * Builds a skinned softkey with createItem and replaces any earlier command on the same side.
	 */
	public final FormItem addCommand(String text, Action action, boolean left)
	{
		FormItem item = createItem(text, null, action, left);
		
		if (left)
		{
			leftCommand = item;
		}
		else
		{
			rightCommand = item;
		}
		
		return item;
	}

	/**
	 * The list area is what remains of the rectangle after header items, footer and the softkey
	 * strip; the title bar is painted over the full rectangle without reserving space.
	 */
	void paint(int x, int y, int width, int height, Graphics g)
	{
		focusHandled = false;
		
		// Maximized views always paint fully and shrink to their content, capped at three quarters
		// of the screen and bottom-aligned. Example: height 300, screenHeight 320, total height
		// 180 gives min(180, 240) = 180, so y moves down by 120.
		if (mode == MODE_MAXIMIZE)
		{
			painted = false;
			
			int totalHeight = height;
			
			height = Math.min(getTotalHeight(width), (UiQueue.settings.screenHeight * 3/4));
			
			y += (totalHeight - height);
			
			if (separatorColor != -1)
				Painter.drawLine(g, x, y - 1, width, y - 1, separatorColor);
		}
		
		int yOffset = y;
		int heightOffset = height; 
		
		if(titleBar != null && !painted)
        {
			titleBar.paint(x, y, width, height, g);
        }
        
		// Header items start at the top of the rectangle; each one's preferred height moves the
		// next item down and shrinks the space left for the list.
		if(leftItems != null)
		{
			int leftMark = 0;
			int itemY = y;
			// Shadows the visible field: header items are drawn only on full paints, yet their
			// heights always push the list down.
			boolean visible = !painted;
			
			for (int k = 0, l = leftItems.size(); k < l; k++)
			{
				FormItem item = (FormItem)leftItems.elementAt(k);
				
				if (visible)
				{
					item.paint(x, itemY, width, height - leftMark, g);
				}
				
				int itemHeight = item.getPreferredHeight(width);
				
				leftMark  += itemHeight;
				itemY += itemHeight;
			}
			
			yOffset   += leftMark;
			heightOffset -= leftMark;
		}
		
		int softkeyReserved = UiQueue.settings.softkeyHeight;

		// Example: height 300 with 40 px of header leaves 260; a 30 px softkey strip and a 20 px
		// footer leave 210 for items.
		int formHeight = heightOffset - softkeyReserved;
		
		if (footerItem != null)
		{
			formHeight -= footerItem.getPreferredHeight(width);
		}
		
		// A repaint after painted was set and without a move draws only what can change in place.
		boolean selected = painted && !moved;
		
		if (!items.isEmpty())
		{
			// Multi-select mode still runs adjustVisibleRange for its selection side effects, then
			// forces the window to cover every item. Items are painted with zero origin and
			// height, and the focus test uses each item's own anchorX and anchorY.
			if ((mode & MODE_MULTI_SELECT) > 0)
			{
				adjustVisibleRange(width, formHeight);
				
				firstVisible = 0;
				lastVisible  = items.size() - 1;
				
				// With no focus yet, the first selectable item gets it.
				if (!selectableItems.isEmpty() && selectableIndex == -1)
				{
					((FormItem)selectableItems.elementAt(0)).setFocused(true);
					
					selectableIndex = 0;
				}
				
				// Partial paints redraw only the focused selectable item; full paints redraw every
				// item.
				if (selected && selectableIndex >= 0 && selectableIndex < selectableItems.size())
				{
					FormItem item = (FormItem)selectableItems.elementAt(selectableIndex);
					item.paint(0, 0, width, 0, g);
					
					if (!focusHandled)
					{
						focusHandled = item.fitsWithin(item.anchorX, item.anchorY, width, item.getPreferredHeight(width));
					}
				}
				else
				{
					for (int k = 0, l = items.size(); k < l; k++)
					{
						FormItem item = (FormItem)items.elementAt(k);
						item.paint(0, 0, width, 0, g);
						
						if (!focusHandled)
						{
							focusHandled = item.fitsWithin(item.anchorX, item.anchorY, width, item.getPreferredHeight(width));
						}
					}    
				}
			}
			else
			{
				paintItems(x, yOffset, width, formHeight, g, selected);
			}
		}
		
		if (footerItem != null)
		{
			// The footer sits directly above the softkey strip. Example: y 0, height 320, footer
			// 20, softkey 30 gives y0 = 270.
			int y0 = y + height - footerItem.getPreferredHeight(width) - UiQueue.settings.softkeyHeight;
			
			// The footer takes focus when the list is empty, or when the last item is visible,
			// nothing in the list is selectable and selectableIndex already holds the footer
			// sentinel, which is 0 here.
			if ((items.size() == 0 && footerItem.selected) || 
					(lastVisible == (items.size() - 1) && 
							selectableItems.isEmpty() && 
							footerItem.selected && 
							selectableIndex == selectableItems.size()))
			{
				footerItem.setFocused(true);
			}
			
			if (!focusHandled)
				focusHandled = footerItem.fitsWithin(x, y0, width, height);
			
			// While the footer has focus, its neighbors become the softkeys.
			if (selectableIndex == selectableItems.size())
			{
				selectedLeft  = footerItem.getNeighbor(true);
				selectedRight = footerItem.getNeighbor(false);
			}
			
			// Both branches paint the footer the same way; a transparent footer also claims focus.
			if (footerItem.transparent)
			{
				focusHandled = true;
				
				footerItem.paint(x, y0, width, height, g);
			} 
			else
			{
				footerItem.paint(x, y0, width, height, g);
			}	
		}
		
        // Softkeys are drawn only on full paints.
        if (((selectedLeft != null) || (selectedRight != null)
		|| (leftCommand     != null) || (rightCommand     != null)) && !painted)
        {
			FormItem fLeft  = null;
			FormItem fRight = null;
        
        	// Softkey priority on each side: a submenu neighbor (only while a footer exists), then
        	// the focused item's neighbor, then the command.
        	if ((subMenu != null) && (footerItem != null) && (subMenu.getNeighbor(true) != null))
        	{
				fLeft = subMenu.getNeighbor(true);
			}
			else if (selectedLeft != null)
			{
				fLeft = selectedLeft;
			}
			else if (leftCommand != null)
			{
				fLeft = leftCommand;
			}
			
        	if ((subMenu != null) && (footerItem != null) && (subMenu.getNeighbor(false) != null))
        	{
				fRight = subMenu.getNeighbor(false);
			}
			else if (selectedRight != null)
			{
				fRight = selectedRight;
			}
			else if (rightCommand != null)
			{
				fRight = rightCommand;
			}
			
			int commandHeight = UiQueue.settings.softkeyHeight;
			
			// Each softkey is drawn at its fixed width and centred vertically in the strip at the
			// bottom. Example: softkeyHeight 30 and item height 20 give an offset of (30 - 20) / 2
			// = 5.
			int commandY = y + (height - commandHeight); 
			
			if (fLeft != null)
			{
				int fw = fLeft.getFixedWidth();
				int h = fLeft.getPreferredHeight(fw);
				
				fLeft.paint(x + UiQueue.settings.leftPadding, commandY + (commandHeight - h)/2, fw, h, g);
			}
			
			if (fRight != null)
			{
				int fw = fRight.getFixedWidth();
				int h = fRight.getPreferredHeight(fw);
				
				fRight.paint(x + width - fw - UiQueue.settings.rightPadding, commandY + (commandHeight - h) / 2, fw, h, g);
			}
		}
		
        // scrollbar, drawn only when some items are out of view
        boolean aboveHidden = (firstVisible > 0) ? !((FormItem)items.elementAt(firstVisible -1)).hidden : false;
        // The bar appears when the item just above the window is not hidden or when items remain
        // below lastVisible.
        boolean belowHidden = (lastVisible < items.size() -1)? true : false;
        

        if(aboveHidden || belowHidden)
        {
        	int fixedWidth       = width;
    		
    		// The track starts below the header items and the leading hidden run, and ends above
    		// the footer and the softkey strip.
    		int leftitemsHeight  = 0;
    		int itemsHeight      = 0;
    		int totalHeight      = height;
    		
    		if(leftItems != null)
    		{
	    		Enumeration leftItems = this.leftItems.elements();
	    		
	    		while(leftItems.hasMoreElements())
	    		{
	    			FormItem leftItem   = (FormItem)leftItems.nextElement();
	    			
	    			int fw       = leftItem.getFixedWidth();
	    			int leftItemHeightHeight = leftItem.getPreferredHeight((fw != 0) ? fw : fixedWidth);
	    			
	    			leftitemsHeight += leftItemHeightHeight;
	    		}
    		}
    		
    		// Only the leading run of hidden items is summed; the loop stops at the first item
    		// that is not hidden. The local Enumeration shadows the items field, hence this.items.
    		Enumeration items  = this.items.elements();
    		
    		while(items.hasMoreElements())
    		{
    			FormItem item = (FormItem)items.nextElement();
    			
    			if(item.hidden == false)
    				break;
    			
    			int fw = item.getFixedWidth();
    			int itemHeight = item.getPreferredHeight((fw != 0) ? fw : fixedWidth);
    			
    			itemsHeight += itemHeight;
    		}
    		
    		int aboveHeight = leftitemsHeight + itemsHeight;
    		int w = UiQueue.settings.scrollbarWidth;
    		int offSet = aboveHeight;
    		
    		int footerOffSet = 
    			(this.footerItem != null) ? this.footerItem.getPreferredHeight(fixedWidth - w) : 0;
    		int menuOffSet = UiQueue.settings.softkeyHeight;
    		// Example: height 320, 40 px above, 20 px footer and 30 px softkeys give a 230 px
    		// track.
    		totalHeight = totalHeight - offSet - footerOffSet - menuOffSet;
    		
    		barY = y + offSet;
    		barHeight = totalHeight;
    		// Settings.rightAligned places the bar at the right edge; otherwise it sits at the
    		// left.
    		if(((Settings) UiQueue.settings).rightAligned)
    			barX = x+width-w;
    		else
    			barX = x;
    		
    		Painter.drawRect(g, barX, barY, w, barHeight, UiQueue.settings.barColor0, true);
    		Painter.drawRect(g, barX, barY, w, barHeight, UiQueue.settings.trackColor, false);
    		
    		// Content height for the thumb ratio counts every item that is not hidden, measured at
    		// the width left beside the bar.
    		fixedWidth = width - w;
    		int itemsHeight2 = 0;
    		items = this.items.elements();
    		while(items.hasMoreElements())
    		{
    			FormItem item = (FormItem)items.nextElement();
    			
    			if(item.hidden)
    				continue;
    				
    			int fw = item.getFixedWidth();
    			int itemHeight = item.getPreferredHeight((fw != 0) ? fw : fixedWidth);
    			
    			itemsHeight2 += itemHeight;
    		}
    		
    		// The thumb length is the track height times track/content. Example: a 200 px track
    		// over 400 px of content gives r = 0.5 and a 100 px thumb.
    		double r = (double)totalHeight / (double)itemsHeight2;
    	
   			double thumbHeight = (double)totalHeight * r;
   			double thumbY = 0;
    			
    		// When the last item is visible, the thumb is pinned to the bottom of the track.
    		if(lastVisible == this.items.size() - 1)
    		{
    			thumbY = y + (offSet + totalHeight-(int)thumbHeight);
    		}
    		else
    		{
    			double top = 0;
    			
    			// Otherwise the thumb top follows the share of content above the window. Example:
    			// 100 of 400 px before firstVisible on a 200 px track puts it 50 px down.
    			if(firstVisible != 0)
    			{
	    			for(int k = 0; k < firstVisible; ++k)
	    			{
	    				FormItem item = (FormItem)this.items.elementAt(k);
	    				
	    				if(item.hidden)
	    					continue;
	    					
		    			int fw = item.getFixedWidth();
		    			int itemHeight = item.getPreferredHeight((fw != 0) ? fw : fixedWidth);
		    			top += (double)itemHeight;
	    			}
    				top /= (double)itemsHeight2;
    			}
    			top = (double)totalHeight * top;
    			

    			thumbY = y + (offSet + (int)top);
    		}    	
    		
			// The thumb is inset by 2 px on each side of the track; its final position and height
			// are kept in the fields.
			int thumbX = barX + 2;
			
   			this.thumbY = (int)thumbY + 2;
   			int tw = w - 4;
   			this.thumbHeight = (int)thumbHeight - 4;
   			Painter.drawRect(g, thumbX, this.thumbY, tw , this.thumbHeight, UiQueue.settings.barColor1, true);
    	}
        	
		// A call with a null Graphics does not count as a full paint.
		if (g != null)
		{
			painted = true;
		}
		
        moved = false;
	}

	/**
	 * Recomputes any window end set to -1 and then repairs the selection so it lies inside the
	 * window. On the very first layout it also chooses the initial selection.
	 */
	private void adjustVisibleRange(int width, int height)
	{
		// Captured before recomputing, so later checks know which ends were stale.
		boolean computeFirstVisible = firstVisible == -1;
		boolean computeLastVisible  = lastVisible == -1;
		
		// A stale top also recomputes the bottom: with lastVisible -1, computeFirstVisible just
		// sets 0; otherwise it walks back from lastVisible, and the forward pass then extends the
		// window from the new top.
		if (computeFirstVisible)
		{
			computeFirstVisible(width, height);
			computeLastVisible(width, height);
		}
		
		if (computeLastVisible)
		{
			computeLastVisible(width, height);
		}
		
		// Applies only when at least one end was still valid and the position, which is not the
		// footer, lies past lastVisible.
		if ((!computeFirstVisible || !computeLastVisible) && (selectedIndex != items.size()) && (selectedIndex > lastVisible))
		{
			/*
			 * Selection fell below the visible range: focus the
			 * last selectable visible item.
			 */
			if (selectableIndex != -1)
			{
				((FormItem)items.elementAt(selectedIndex)).setFocused(false);
			}
			
			// Scans upward from the bottom of the window for the nearest selectable item.
			int k = lastVisible;
			
			while (k >= firstVisible)
			{
				FormItem item = (FormItem)items.elementAt(k);
				
				if (item.selected)
				{
					selectedIndex = k;
					selectableIndex = selectableItems.indexOf(item);
					
					((FormItem)items.elementAt(selectedIndex)).setFocused(true);
					break;
				}
				k--;
			}
			
			// No selectable item is in the window, so the position rests on its last item without
			// focus.
			if (k == firstVisible - 1)
			{
				selectedIndex = lastVisible;
				selectableIndex = -1;
			}
		}
		else if ((!computeFirstVisible || !computeLastVisible) && (selectedIndex != items.size()) && (selectedIndex < firstVisible) && (selectedIndex != -1) && !((FormItem)items.elementAt(selectedIndex)).hidden)
		{
			/*
			 * Selection fell above the visible range: focus the
			 * first selectable visible item.
			 */
			if (selectableIndex != -1) 
				if  (selectedIndex != -1)
					((FormItem)items.elementAt(selectedIndex)).setFocused(false);
			
			// Scans downward from the top of the window for the nearest selectable item.
			int k = firstVisible;
			
			while (k <= lastVisible)
			{
				FormItem item = (FormItem)items.elementAt(k);
				
				if (item.selected)
				{
					selectedIndex = k;
					selectableIndex = selectableItems.indexOf(item);
					
					((FormItem)items.elementAt(selectedIndex)).setFocused( true);
					
					break;
				}
				
				k++;
			}
			
			// No selectable item is in the window, so the position rests on its last item without
			// focus.
			if (k == lastVisible + 1)
			{
				selectedIndex = lastVisible;
				selectableIndex = -1;
			}
		}
		
		// First layout with nothing chosen: focus the first selectable item if it is in view, else
		// the footer when it is selectable, else just rest on the last visible item.
		if (computeFirstVisible && computeLastVisible && selectedIndex == -1)
		{
			if (!selectableItems.isEmpty())
			{
				int k = items.indexOf(selectableItems.elementAt(0));
	
				// Example: the first selectable item at index 7 with lastVisible 4 is out of view,
				// so selectedIndex becomes 4 and nothing gets focus.
				if (k <= lastVisible)
				{
					selectedIndex = k;
					selectableIndex = 0;
					
					((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(true);
				}
				else
				{
					selectedIndex = lastVisible;
				}
			}
			else if ((footerItem != null) && (footerItem.selected))
			{
				selectFooter(true);
			}
			else
			{
				selectedIndex = lastVisible;
			}
			
			return;
		}

		// When both ends were recomputed from the top and the position lies below, the window is
		// rebuilt so that it ends on the selected item.
		if (computeFirstVisible && computeLastVisible)
		{
			if (selectedIndex > lastVisible)
			{
				lastVisible = selectedIndex;
				computeFirstVisible(width, height);
				return;
			}
		}
		else if (computeFirstVisible)
		{
			// A focused item left above the recomputed top loses focus.
			if (selectableIndex != -1)
			{
				if (selectableItems.size() > 0)
				{
					if (items.indexOf(selectableItems.elementAt(selectableIndex)) < firstVisible)
					{
						((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(false);
						
						selectableIndex = -1;
						return;
					}
				}
			}
		}
		else if (computeLastVisible)
		{
			// A focused item left below the recomputed bottom loses focus.
			if (selectableIndex != -1)
			{
				if (selectableItems.size() > 0)
				{
					if (items.indexOf(selectableItems.elementAt(selectableIndex)) > lastVisible)
					{
						((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(false);

						selectableIndex = -1;
						return;
					}
				}
			}
		}
	}

	/**
	 * Draws the leading hidden run at full width, then the window items beside the scrollbar. If
	 * an item reports that it does not fit, the window is recomputed and drawing restarts.
	 */
	private void paintItems(int x, int y, int width, int height, Graphics g, boolean selected)
	{
		final int x0 = x;
		final int y0 = y;
		final int width0  = width;
		final int height0 = height;
		
		adjustVisibleRange(width, height);

		// Leading hidden items are always drawn first and use up height; the loop stops at the
		// first item that is not hidden.
		int k;
		for (k = 0; k <= lastVisible; k++)
		{
			FormItem item = (FormItem)items.elementAt(k);

			if (!item.hidden)
			{
				break;
			}
			
			item.paint(x, y, width, height, g);
			
			int h = item.getPreferredHeight(width);
			
			y += h;
			height -= h;
		}
		
		// Window items are shifted right by the scrollbar width, whichever side the bar is drawn
		// on.
		int marginedX     = x + UiQueue.settings.scrollbarWidth;
		int marginedWidth = width - UiQueue.settings.scrollbarWidth;

		for (int i = Math.max(k, firstVisible); i < lastVisible + 1; i++)
		{
			FormItem item = (FormItem)items.elementAt(i);

			boolean success = true;

			// The focused item is always drawn, and its neighbors become the softkeys.
			if (item.selected && (selectableIndex <= selectableItems.size() - 1) && (selectableIndex > -1) && (item.equals(selectableItems.elementAt(selectableIndex))))
			{
				if (!focusHandled)
				{
					focusHandled = item.fitsWithin(marginedX, y, marginedWidth, height);
				}
				
				success = item.paint(marginedX, y, marginedWidth, height, g);
				
				selectedLeft  = item.getNeighbor(true);
				selectedRight = item.getNeighbor(false);
			}
			else if (item.transparent)
			{
				// Transparent items are always drawn and claim focus.
				focusHandled = true;
				
				success = item.paint(marginedX, y, marginedWidth, height, g);
			}
			else if (!selected)
			{
				// Other items are drawn only on full paints.
				success = item.paint(marginedX, y, marginedWidth, height, g);
			}
			
			/*
			 * Painting of this item failed: invalidate one end of
			 * the visible range and repaint.
			 */
			if (!success && i <= lastVisible)
			{
				// If nothing is focused or the failure is at or below the position, the bottom end
				// is recomputed, keeping the top. Otherwise the top end is recomputed, so the
				// selected item stays visible.
				if (selectableIndex == -1 || i >= selectedIndex)
				{
					lastVisible = -1;
				}
				else
				{
					firstVisible = -1;
				}
				
				// Restarts from the saved origin and size, because y and height have already been
				// advanced.
				paintItems(x0, y0, width0, height0, g, selected);
				
				return;
			}
			else if (!success && i > lastVisible)
			{
				break; 
			}
			
			// Advances by the height measured at the same reduced width used for drawing.
			int h = item.getPreferredHeight(marginedWidth);
			
			y += h;
			height -= h;
		}
	}
	
	/**
	 * False until rebuildItems runs; addItem clears it again.
	 */
	private boolean layoutValid = false;
	
	// Splits wrapping items taller than the available height into one item per line.
	private void  rebuildItems(int width, int height)
	{
		// Measures at the width left beside the scrollbar, as paintItems does.
		width -= UiQueue.settings.scrollbarWidth;
		
		for (int k = 0; k < items.size(); k++)
		{
			FormItem  item = (FormItem)items.elementAt(k);
			
			// Only items taller than the available height, whose text has flag bit 0x20 set, are
			// split.
			if (height < item.getPreferredHeight(width))
			{
				WrappedText text = item.getText();
				
				if (text != null && (text.getFlags() & 0x20) > 0)
				{
					// The text width is the row width minus room for item flags, text marks and
					// the widths of leading and trailing buttons.
					int textWidth = width;
					
					if ((item.flags & 2) > 0) textWidth -= UiQueue.settings.flagWidth1;
					if ((item.flags & 1) > 0) textWidth -= UiQueue.settings.flagWidth2; 
					
					if ((text.getFlags() & 1) > 0) textWidth -= UiQueue.settings.markWidth1;
					if ((text.getFlags() & 2) > 0) textWidth -= UiQueue.settings.markWidth2;
					
					if (item.leadingItems != null)
					{
						for (int l = 0, n = item.leadingItems.size(); l < n; l++)
						{
							ButtonItem leading = (ButtonItem)item.leadingItems.elementAt(l);
							
							textWidth -= leading.width;
						}
					}
					
					if (item.trailingItems != null)
					{
						for (int l = 0, n = item.trailingItems.size(); l < n; l++)
						{
							ButtonItem trailing = (ButtonItem)item.trailingItems.elementAt(l);
							
							textWidth -= trailing.width;
						}
					}
					
					// Text that still overflows is broken into lines; a single line leaves the
					// item as it is.
					if (text.getTextWidth() > textWidth)
					{
						Vector lines = text.getLines(textWidth);
						
						int count = lines.size();
						
						if (count > 1)
						{
							// The original is removed from both vectors, and each line becomes a
							// copy inserted at the original's position. Copies after the first are
							// unfocused.
							items.removeElementAt(k);
							
							int index = selectableItems.indexOf(item);
							
							if (index != -1)
							{
								selectableItems.removeElementAt(index);
							}
							
							for (int l = 0; l < count; l++)
							{
								FormItem cpy = new FormItem(item);

								if (l != 0) cpy.setFocused(false);
								
								cpy.setText((String)lines.elementAt(l));
								cpy.setTextAlignment(text.getFlags());

								// At the end of the list addItem appends, which also adds
								// selectable copies to selectableItems. Elsewhere the copies are
								// inserted into both vectors at matching offsets.
								if ((k + l) == items.size())
								{
									addItem(cpy);
								}
								else
								{
									items.insertElementAt(cpy, k + l);

									if (index != -1)
									{
										selectableItems.insertElementAt(cpy, index + l);
									}
								}
							}
							
							// Skips past the inserted lines. Example: a 3-line item at index 2
							// fills 2..4, and the scan resumes at 5.
							k += count - 1;
						}
					}
				}
			}
		}
		
		layoutValid = true;
	}
	
	/**
	 * Walks back from lastVisible, taking items while they fit in the height left after the
	 * leading hidden run.
	 */
	private void computeFirstVisible(int width, int height)
	{
		if (!layoutValid)
		{
			rebuildItems(width, height);
		}
		
		width -= UiQueue.settings.scrollbarWidth;
		
		// With no bottom known, the window simply starts at the top.
		if (lastVisible == -1)
		{
			firstVisible = 0;
			return;
		}
		
		for (int k = 0; k <= lastVisible; k++)
		{
			FormItem item = (FormItem)items.elementAt(k);
			
			if (item.hidden)
			{
				height -= item.getPreferredHeight(width);
			}
			else
			{
				break;
			}
		}
		
		int lastRunItem = lastVisible;
		int k;
		
		// firstVisible drops by one per item that fits. Example: lastVisible 5, items 10 px,
		// height 25: items 5 and 4 fit, 3 does not, so firstVisible goes 5, 4, 3 and the
		// correction below gives 4.
		firstVisible = lastVisible;
	
		for (k = lastRunItem; k >= 0; k--)
		{
			FormItem item = (FormItem)items.elementAt(k);
			int      h = item.getPreferredHeight(width);
			
			if (h > height)
			{
				break;
			}
			
			height -= h;
			firstVisible -= 1;
		}
		
		// The loop overshoots by one unless it fitted nothing; if even lastVisible alone does not
		// fit, firstVisible stays equal to it.
		if (k != lastRunItem)
		{
			firstVisible += 1;
		}
	}

	/**
	 * Walks forward from firstVisible, or from the end of the leading hidden run if that is later,
	 * taking items while they fit.
	 */
	private void computeLastVisible(int width, int height)
	{
		if (!layoutValid)
		{
			rebuildItems(width, height);
		}
		
		width -= UiQueue.settings.scrollbarWidth;
		
		int count = items.size();
		
		// With no top known, the window runs to the last item.
		if (firstVisible == -1)
		{
			lastVisible = count - 1;
			return;
		}

		int k;

		for (k = 0; k < count; k++)
		{
			FormItem item = (FormItem)items.elementAt(k);
			
			if (item.hidden)
			{
				height -= item.getPreferredHeight(width);
			}
			else
			{
				break;
			}
		}
		
		k = Math.max(k, firstVisible);
		
		int lastRunItem = k;
		
		// lastVisible rises by one per item that fits. Example: start 0, items 10 px, height 25:
		// items 0 and 1 fit, so it reaches 2 and the correction below gives 1.
		lastVisible = k;
		
		for (k = lastRunItem; k < count; k++)
		{
			FormItem item = (FormItem)items.elementAt(k);
			int h = item.getPreferredHeight(width);
			
			if (h > height)
			{
				break;
			}
			
			height -= h;
			lastVisible += 1;
		}
		
		// Since lastRunItem never exceeds items.size(), this decrement always runs; if no item
		// fits, lastVisible ends one below the start.
		if (k != lastRunItem || items.size() >= lastRunItem)
		{
			lastVisible -= 1;
		}
	}

	/**
	 * Forces the next paint to be a full one.
	 */
	public final void invalidate()
	{
		painted = false;
	}
	
	/**
	 * Order of handling: softkey keys open menus, then the focused item or footer gets the key,
	 * then fire, back and clear trigger the selection, and up or down move it. Any other key can
	 * go to the submenu.
	 */
	public final boolean handleKey(int key)
	{
		if(key == UiQueue.settings.keyLeft.intValue())
		{
			openMenu(true);
			return true;
		}
		else if(key == UiQueue.settings.keyRight.intValue())
		{
			openMenu(false);
			return true;
		}
		
		// The focused item or footer sees the key first. If it consumes the key and reports itself
		// dirty, the next paint is a full one.
		if (footerItem != null && selectableIndex == selectableItems.size())
		{
			if (footerItem.handleKeyPress(key))
			{
				if (footerItem.dirty)
				{
					painted = false;
				}
				
				UiQueue.refresh();
				return true;
			}
		}
		else if (selectableIndex >= 0 && selectableIndex <= selectableItems.size() - 1)
		{
			FormItem item = (FormItem) selectableItems.elementAt(selectableIndex);
			
			if (item.handleKeyPress(key))
			{
				if (item.dirty)
				{
					painted = false;
				}
				
				UiQueue.refresh();
				return true;
			}
		}
		
		// Back and clear run the same path as fire.
		if (key == ((Settings) UiQueue.settings).keyFire.intValue() || key  == ((Settings) UiQueue.settings).keyBack.intValue() || key  == ((Settings) UiQueue.settings).keyClear.intValue())
		{
			return fireSelected();
		}
		
		if (key == ((Settings) UiQueue.settings).keyUp.intValue())
		{
			// Up and down are always reported as handled; exceptions from moveSelection are
			// swallowed.
			try
			{
				if (moveSelection(true))
				{
					UiQueue.refresh();
				}
			}
			catch (Exception e) {}
			
			return true;
		}
		else if (key == ((Settings) UiQueue.settings).keyDown.intValue())
		{
			try
			{
				if (moveSelection(false))
				{
					UiQueue.refresh();
				}
			}
			catch (Exception e) {}

			return true;
		}
		else
		{
			if (subMenu != null)
			{
				if (footerItem != null)
				{
				    if (subMenu.handleKeyPress(key))
				    {
			            painted = false;
			            
						UiQueue.refresh();
						return true;
				    }
				}
				else
				{
					// With no footer, a digit key installs the submenu as the footer. It repaints
					// at once through serviceRepaints before passing the key on, so the field is
					// laid out first.
					for (int k = 0; k < 10; k++)
					{
						if (key == UiQueue.settings.digitKeys[k].intValue())
						{
							footerItem = subMenu;
				            painted = false;

							UiQueue.refresh();
							((Canvas) UiQueue.getInstance()).serviceRepaints();
							
							if (subMenu.handleKeyPress(key))
							{
					            painted = false;
					            
								UiQueue.refresh();
								return true;
							}
						}
					}					
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Queues the action of the focused item, or of the footer when selectableIndex holds the
	 * footer sentinel. Returns false when nothing is focused or there is no action.
	 */
	protected boolean fireSelected()
	{
		if (selectableIndex < 0)
		{
			return false;
		}
		
		FormItem item = null;
		
		if (selectableIndex < selectableItems.size())
		{
			item = (FormItem)selectableItems.elementAt(selectableIndex);
		}
		else
		{
			item = footerItem;
		}
		
		Action a = null;
		
		if ((a = item.getAction()) != null)
		{
			UiQueue.addCallback(a);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Either opens a ChoiceMenu from the first source on that side that has subItems, or runs the
	 * first available softkey's action.
	 */
	protected void openMenu(boolean left)
	{
		// A submenu shown as the footer has its timer stopped before any menu opens.
		if (subMenu != null && footerItem != null)
		{
		    subMenu.cancelTimer();
		}
		
		FormItem subMenuLeft  = null;
		FormItem subMenuRight = null;
		
		// subMenuLeft and subMenuRight are assigned only when the earlier conditions hold; the
		// fallback below reuses them.
		if(left && (subMenu != null) && (footerItem != null) && (subMenuLeft = subMenu.getNeighbor(true)) != null)
		{
			Vector items = null;
			
			if((items = subMenuLeft.subItems) != null)
			{
				leftMenu = new ChoiceMenu(items, true, this);
				UiQueue.pushChoice(leftMenu);
				
				UiQueue.refresh();
				
				return;
			}
		}
		else if(!left && (subMenu != null) && (footerItem != null) && (subMenuRight = subMenu.getNeighbor(false)) != null)
		{
			Vector items = null;
			
			if((items = subMenuRight.subItems) != null)
			{
				rightMenu = new ChoiceMenu(items, false, this);
				UiQueue.pushChoice(rightMenu);
				
				UiQueue.refresh();
				return;
			}
		}
		
		// Next source: the neighbor of the focused item, or of the footer when it holds focus.
		if (selectableIndex != -1)
		{
			FormItem currentItem = (selectableIndex == selectableItems.size()) ? footerItem : (FormItem)selectableItems.elementAt(selectableIndex);
				
			FormItem leftNeighbor  = currentItem.getNeighbor(true);
			FormItem rightNeighbor = currentItem.getNeighbor(false);
			
			Vector items = null;
			
			if(left && (leftNeighbor != null) && ((items = leftNeighbor.subItems) != null))
			{
				selectedLeftMenu = new ChoiceMenu(items, true, this);
				UiQueue.pushChoice(selectedLeftMenu);
	
				UiQueue.refresh();
				return;
			}
			else if(!left && (rightNeighbor != null) && ((items = rightNeighbor.subItems) != null))
			{
				selectedRightMenu = new ChoiceMenu(items, false, this);
				UiQueue.pushChoice(selectedRightMenu);
	
				UiQueue.refresh();
				return;
			}
		}
		
		if (left && leftCommand != null)
		{
			Vector leftItems = null;
			if((leftItems = leftCommand.subItems) != null)
			{
				leftCommandMenu = new ChoiceMenu(leftItems, true, this);
				UiQueue.pushChoice(leftCommandMenu);
	
				UiQueue.refresh();
				return;
			}
		}
		else if (!left && rightCommand != null)
		{
			Vector rightItems = null;
			if((rightItems = rightCommand.subItems) != null)
			{
				rightCommandMenu = new ChoiceMenu(rightItems, false, this);
				UiQueue.pushChoice(rightCommandMenu);
	
				UiQueue.refresh();
				return;
			}
		}
		
		// With no menu to open, the action of the submenu neighbor, captured neighbor or command,
		// in that order, is queued wrapped in a new Action.
		FormItem m;
		if(left)
		{
			m = (subMenuLeft != null)  ? subMenuLeft   : (selectedLeft != null)   ? selectedLeft :  (leftCommand != null)  ? leftCommand : null;
		}
		else
		{
			m = (subMenuRight != null) ? subMenuRight  : (selectedRight != null)  ? selectedRight :  (rightCommand != null) ? rightCommand : null;
		}
		
		if(m!=null)
		{
			Action a = m.getAction();
			UiQueue.addCallback(new Action(a));
		}
	}
	
	/**
	 * Moves the position one step. Stepping past an edge of the window shifts it by one item and
	 * sets the opposite end to -1, and reaching either end wraps around. Returns true if the
	 * position or either window end changed.
	 */
	private boolean moveSelection(boolean up)
	{
		int oldSelected    = selectedIndex;
		int oldFirstVisible = firstVisible;
		int oldLastVisible  = lastVisible;

		if (items.isEmpty())
		{
			return false;
		}
		
		if (up)
		{
			if (footerItem != null && (selectableIndex == selectableItems.size()))
			{
				// Leaving the footer upward focuses the last selectable item when it is inside the
				// window.
				if (!selectableItems.isEmpty() && (items.indexOf(selectableItems.elementAt(selectableItems.size() - 1)) >= firstVisible))
				{
					selectFooter(false);
					
					selectableIndex = selectableItems.size() - 1;
					selectedIndex   = items.indexOf(selectableItems.elementAt(selectableItems.size() - 1));
					
					((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(true);
				}
				else if (selectableItems.isEmpty())
				{
					// With no selectable items, up scrolls the window by one, or wraps to the end
					// once at the top.
					if (firstVisible > 0)
					{
						firstVisible -= 1;
						lastVisible = -1;
					}
					else
					{
						focusLastItem();
					}
				}
				else
				{
					// The selectable items all lie above the window, so it scrolls up one and the
					// position takes the item just above it.
					if (firstVisible > 0)
					{
						selectFooter(false);
						
						selectedIndex = firstVisible - 1;
						
						FormItem item = (FormItem)items.elementAt(firstVisible - 1);
						
						if (item.selected)
						{
							item.setFocused(true);
							selectableIndex = selectableItems.size() - 1;							
						}
						else
						{
							selectableIndex = -1;
						}
						
						firstVisible -= 1;
						lastVisible = -1;
					}	
				}
			}
			else
			{
				// At the top of the window, up scrolls by one item.
				if (selectedIndex == firstVisible)
				{
					if (firstVisible > 0)
					{
						// Focus moves to the item above if it is selectable. Otherwise a focused
						// item keeps focus and an unfocused position moves up.
						if (((FormItem)items.elementAt(firstVisible - 1)).selected)
						{
							FormItem selected = (FormItem)items.elementAt(selectedIndex);
							
							if (selected.selected)
							{
								selected.setFocused(false);
							}
							
							selectableIndex = selectableItems.indexOf(items.elementAt(firstVisible - 1));
							((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(true);
							
							selectedIndex = firstVisible - 1;
						}
						else
						{
							if (((FormItem)items.elementAt(selectedIndex)).selected)
							{
								;
							}
							else
							{
								selectedIndex = firstVisible - 1;
							}
						}
						
						firstVisible -= 1;
						
						// Reaching the leading hidden run snaps the window back to the top.
						if ((firstVisible != 0) && ((FormItem)items.elementAt(firstVisible - 1)).hidden)
						{
							firstVisible = 0;
						}
						
						lastVisible = -1;
					}
					else
					{
						// Already at the very top: wrap to the end.
						focusLastItem();
					}
				}
				else
				{
					FormItem item = (FormItem)items.elementAt(selectedIndex);
					
					if (item.selected)
					{
						// Moves focus to the previous selectable item when it is still inside the
						// window.
						if (((selectableIndex - 1) > -1) && (items.indexOf(selectableItems.elementAt(selectableIndex - 1)) >= firstVisible))
						{
							item.setFocused(false);
							
							selectableIndex -= 1;
							((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(true);
							
							selectedIndex = items.indexOf(selectableItems.elementAt(selectableIndex));
						}
						else if (firstVisible > 0)
						{
							// Otherwise the window scrolls up one; if the item above is
							// selectable, it takes focus as the previous entry of selectableItems.
							if (((FormItem)items.elementAt(firstVisible - 1)).selected)
							{
								item.setFocused(false);
								
								selectableIndex -= 1;
								((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(true);
								
								selectedIndex = firstVisible - 1;
							}
							else if (selectedIndex == lastVisible)
							{
								// The focused item is the only one in view, so it gives up focus
								// to the unfocusable item above.
								item.setFocused(false);
								
								selectableIndex = -1;
								selectedIndex  = firstVisible - 1;
							}

							firstVisible -= 1;
							
							if ((firstVisible != 0) && ((FormItem)items.elementAt(firstVisible - 1)).hidden)
							{
								firstVisible = 0;
							}

							lastVisible = -1;
						}
						else
						{
							focusLastItem();
						}
					}
					else if (firstVisible > 0)
					{
						// An unfocused position scrolls up one and takes the item above, focusing
						// it if it is selectable.
						item = (FormItem)items.elementAt(firstVisible - 1);
						
						if (item.selected)
						{
							item.setFocused(true);
							
							selectableIndex = selectableItems.indexOf(items.elementAt(firstVisible - 1));
						}
						
						selectedIndex = --firstVisible;
						lastVisible = -1;
					}
					else
					{
						focusLastItem();
					}
				}
			}
		}
		else
		{
			if (footerItem != null && (selectableIndex == selectableItems.size()))
			{
				// Leaving the footer downward with selectable items wraps to the top;
				// resetSelection lets the next paint choose the first one.
				if (selectableItems.size() > 0)
				{
					selectFooter(false);
					
					resetSelection();
				}
				else
				{
					// With no selectable items, down scrolls the window by one, or jumps back to
					// the top once at the end.
					if (lastVisible < items.size() - 1)
					{
						lastVisible += 1;
						firstVisible = -1;
					}
					else if (firstVisible > 0)
					{
						firstVisible = 0;
						lastVisible = -1;
					}
				}
			}
			else
			{
				if (selectedIndex < items.size() - 1)
				{
					// At the bottom of the window, down scrolls by one item, and focus rules
					// mirror the upward case.
					if (selectedIndex == lastVisible)
					{
						FormItem next = (FormItem)items.elementAt(selectedIndex + 1);
						
						if (next.selected)
						{
							FormItem selected = (FormItem)items.elementAt(selectedIndex);
							
							if (selected.selected)
							{
								selected.setFocused(false);
							}
							
							next.setFocused(true);
							
							selectableIndex = selectableItems.indexOf(items.elementAt(lastVisible + 1));
							selectedIndex += 1;
						}
						else
						{
							if (((FormItem)items.elementAt(selectedIndex)).selected)
							{
								;
							}
							else
							{
								selectedIndex += 1;
							}
						}
						
						lastVisible += 1;
						firstVisible = -1;
					}
					else
					{
						FormItem item = (FormItem)items.elementAt(selectedIndex);
						
						if (item.selected)
						{
							// Moves focus to the next selectable item when it is still inside the
							// window.
							if (((selectableIndex + 1) < selectableItems.size()) && (items.indexOf(selectableItems.elementAt(selectableIndex + 1)) <= lastVisible))
							{
								item.setFocused(false);
								
								selectableIndex += 1;
								((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(true);
								
								selectedIndex = items.indexOf(selectableItems.elementAt(selectableIndex));
							}
							else if (lastVisible < items.size() - 1)
							{
								// Otherwise the window scrolls down one; if the next item is
								// selectable, it takes focus as the next entry of selectableItems.
								if (((FormItem)items.elementAt(lastVisible + 1)).selected)
								{
									item.setFocused(false);
									
									selectableIndex += 1;
									((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(true);
									
									selectedIndex = lastVisible + 1;
								}
								else if (selectedIndex == firstVisible)
								{
									// The focused item is the only one in view, so it gives up
									// focus to the unfocusable item below.
									item.setFocused(false);
									
									selectableIndex = -1;
									selectedIndex = lastVisible + 1;
								}
								
								lastVisible += 1;
								firstVisible = -1;
							}
							else if (footerItem != null && footerItem.selected)
							{
								selectFooter(true);
							}
							else
							{
								item.setFocused(false);
								
								resetSelection();
							}
						}
						else if (lastVisible < items.size() - 1)
						{
							// An unfocused position scrolls down one and takes the next item,
							// focusing it if it is selectable.
							item = (FormItem)items.elementAt(lastVisible + 1);
							
							if (item.selected)
							{
								item.setFocused(true);
								
								selectableIndex = selectableItems.indexOf(items.elementAt(lastVisible + 1));
							}
							
							selectedIndex = ++lastVisible;
							firstVisible = -1;
						}
						else
						{
							if (footerItem != null && footerItem.selected)
							{
								selectFooter(true);
							}
							else
							{
								resetSelection();
							}
						}
					}
				}
				else
				{
					// On the last item, down goes to a selectable footer or wraps to the top.
					if (footerItem != null && footerItem.selected)
					{
						selectFooter(true);
					}
					else
					{
						FormItem item = (FormItem)items.elementAt(selectedIndex);
						
						if (item.selected)
						{
							item.setFocused(false);
						}
						
						resetSelection();
					}
				}
			}
		}
		
		// Forces the next paint to be a full one that reflects the move.
		painted = false;
		moved   = true;
		
		if ( (oldSelected != selectedIndex) 
		  || (oldFirstVisible != firstVisible)
		  || (oldLastVisible != lastVisible) )	
			return true;	
		else
			return false;
	}
	
	/**
	 * Puts the position at the end and recomputes the window so that it ends there. The footer is
	 * preferred when it is selectable; otherwise the last selectable item, or the last item if
	 * none is selectable.
	 */
	public final void focusLastItem()
	{
		if (footerItem != null && footerItem.selected)
		{
			setSelectedIndex(-1);
			
			if (items.size() != 0)
			{
				lastVisible = items.size() - 1;
			}
			
			// Width follows the MODE_ALT_SOFTKEYS bit, matching getAvailableHeight.
			int width = ((mode & MODE_ALT_SOFTKEYS) > 0) ? UiQueue.settings.altContentWidth : UiQueue.settings.contentWidth;
			
			computeFirstVisible(width, getAvailableHeight(width, true));
			
			return;
		}
		
		if (selectableItems.size() != 0)
		{
			setSelectedIndex(items.indexOf(selectableItems.lastElement()));
			
			// lastVisible is only raised, so a target already in view keeps the current bottom.
			if (selectedIndex > lastVisible)
			{
				lastVisible = selectedIndex;
			}
		}
		else
		{
			setSelectedIndex(items.size() - 1);
			lastVisible = selectedIndex;
		}
		
		int width = ((mode & MODE_ALT_SOFTKEYS) > 0) ? UiQueue.settings.altContentWidth : UiQueue.settings.contentWidth;
		
		computeFirstVisible(width, getAvailableHeight(width, true));
	}

	/**
	 * Sums every item's height at one width plus the softkey strip; header items and the footer
	 * are not included. paint uses it to size a maximized view.
	 */
	protected final int getTotalHeight(int width)
	{
		int count  = items.size();
		int totalHeight = 0;
		
		for (int k = 0; k < count; k++)
		{
			FormItem item = (FormItem)items.elementAt(k);
			
			totalHeight += item.getPreferredHeight(width);
		}
		
		totalHeight += UiQueue.settings.softkeyHeight;
		
		return totalHeight;
	}
	
	/**
	 * Screen height minus header items, footer and softkey strip, and minus the leading hidden run
	 * unless next is true. Items with a fixed width are measured at it. Example: 320 - 40 - 30 -
	 * 30 = 220; maximized on that screen it is capped at 240 - 30 = 210.
	 */
	protected int getAvailableHeight(int width, boolean next)
	{
		width -= UiQueue.settings.scrollbarWidth;
		
		int h = ((mode & MODE_ALT_SOFTKEYS) > 0) 
				? UiQueue.settings.altScreenHeight 
				: UiQueue.settings.screenHeight;
		
		if (leftItems != null)
		{
			for (int k = 0, l = leftItems.size(); k < l; k++)
			{
				FormItem item = (FormItem)leftItems.elementAt(k);
				int fw = item.getFixedWidth();
				
				h -= item.getPreferredHeight((fw != 0) ? fw : width);
			}
		}

		if (!next)
		{
			for (int k = 0, l = items.size(); k < l; k++)
			{
				FormItem item = (FormItem)items.elementAt(k);
				
				if (item.hidden)
				{
					int fw = item.getFixedWidth();
					
					h -= item.getPreferredHeight((fw != 0) ? fw : width);
				}
				else
				{
					break;
				}
			}
		}
		
		{
			FormItem item = footerItem;
			if (item != null)
			{
				int fw = item.getFixedWidth();
				h -= item.getPreferredHeight((fw != 0) ? fw : width);
			}
		}
		
		h -= UiQueue.settings.softkeyHeight;
		
		if(mode == MODE_MAXIMIZE)
		{
			h = Math.min(h, (UiQueue.settings.screenHeight * 3/4)-UiQueue.settings.softkeyHeight);
		}
		
		return h;
	}

	/**
	 * Rebuilds the layout first so the index refers to items after splitting. -1 selects the
	 * footer, and any index past the end changes nothing but still sets dirty.
	 */
	public final void setSelectedIndex(int index)
	{
		if (!layoutValid)
		{
			int width = ((mode & MODE_ALT_SOFTKEYS) > 0) ? UiQueue.settings.altContentWidth : UiQueue.settings.contentWidth;
			rebuildItems(width, getAvailableHeight(width, false));
		}
		
		if (index == -1)
		{
			selectFooter(true);
		} 
		else if (index < items.size())
		{
			// The previous focus, on a list item or the footer, is cleared before moving.
			if (selectableIndex != -1)
			{
				if (selectableIndex < selectableItems.size())
				{
					((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(false);
				}
				else 
				{
					selectFooter(false);
				}
			}
			
			selectedIndex = index;
			
			FormItem item = (FormItem)items.elementAt(index);
			
			if (item.selected)
			{
				item.setFocused(true);
				selectableIndex = selectableItems.indexOf(item);
			}
			else
			{
				selectableIndex = -1;
			}
		}
		
		dirty = true;
	}
	
	/**
	 * Selecting stores the sentinels items.size() and selectableItems.size(). Deselecting only
	 * unfocuses the footer and leaves the indexes to the caller.
	 */
	private void selectFooter(boolean select)
	{
		if (select) 
		{
			if (selectableIndex != -1 && selectableIndex != selectableItems.size())
			{
				((FormItem)selectableItems.elementAt(selectableIndex)).setFocused(false);
			}
			
			footerItem.setFocused(true);
			
			selectableIndex = selectableItems.size();
			selectedIndex = items.size();
		}
		else 
		{
			footerItem.setFocused(false);
		}
	}
	
	/**
	 * With every index at -1, the next paint recomputes the window from the top and picks the
	 * initial selection.
	 */
	private void resetSelection()
	{
		firstVisible = -1;
		lastVisible = -1;
		selectedIndex = -1;
		selectableIndex = -1;
	}
	
	/**
	 * Multi-tap field whose neighbors can act as softkeys; a digit key installs it as the footer
	 * when there is none.
	 */
	public MultiTapField subMenu = null;
	
	/**
	 * Builds a softkey item, skinned with the left or right image from Settings when one is set.
	 */
	static FormItem createItem(String text, Image image, Action action, boolean leftItem)
	{
		FormItem item = new FormItem();
		
		AnimatedImage skin = null;
		
		if((skin = (leftItem) ? ((Settings) UiQueue.settings).leftImage : ((Settings) UiQueue.settings).rightImage) != null)
		{
			item.setNormalSkin(skin);
			
			// With a skin, the softkey takes its fixed width from the skin and sets minHeight from
			// getHeight2. Without one, it uses the default width and the softkey height.
			item.fixedWidth = skin.getWidth2();
			item.minHeight = skin.getHeight2();
		}
		else
		{
			item.fixedWidth = UiQueue.settings.defaultWidth;
			item.minHeight = UiQueue.settings.softkeyHeight;
		}
		
		// Clears item flags, so rebuildItems deducts no flag widths for softkeys.
		item.flags = 0;
		
        if (text != null)
        {
        	item.setText(text);
        	// Text gets alignment value 16 and the default colour; items without text keep their
        	// defaults.
        	item.setTextAlignment((byte) 16);
			item.normalColor = UiQueue.settings.defaultColor;
        }
        
        item.setAction(action);

		return item;
	}

	public final void setSeparatorColor(int separatorColor)
	{
		this.separatorColor = separatorColor;
	}
	
	/**
	 * Scrollbar geometry recorded by each paint that draws the bar, with the thumb values already
	 * inset.
	 */
	private int barX;
	private int barY;
	private int barHeight;
	private int thumbY;
	private int thumbHeight;
}
