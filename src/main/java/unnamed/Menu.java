/*
 * Lays out, paints and navigates a scrolling list of FormItem rows below optional head items, with
 * an optional footer item and two soft-key labels along the bottom. addItem stores each row and
 * also records rows whose highlighted flag is set in focusableItems, in the same order. paint
 * fills in the visible window (firstVisible..lastVisible, where -1 means recompute that edge) and
 * splits over-tall wrapped labels into one row per line. It then draws the rows, footer, soft keys
 * and a scroll bar. handleKey routes keys to the focused row, the footer or the TextField handler;
 * it moves the cursor through moveFocus, which only adjusts indices and marks the view for
 * repainting, and opens a Popup from the soft keys. The cursor is held as lastFocusIndex into
 * items and focusIndex into focusableItems, where items.size() and focusableItems.size() mean the
 * footer has focus.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Menu {

	/**
	 * flags starts at 1; maximize sets it to exactly 8, which paint and availableHeight test with
	 * ==, while bits 2 and 4 are tested separately.
	 */
	public Menu() {
		flags = 1;
	}

	public final void maximize() {
		flags = 8;
	}

	public final byte getFlags() {
		return flags;
	}

	/**
	 * Head items are painted top to bottom above the list, and their heights are taken off the
	 * room for rows; the vector is created on first use, so null means there is no head.
	 */
	public final void addHeadItem(FormItem formitem) {
		if (headItems == null)
			headItems = new Vector();
		headItems.addElement(formitem);
	}

	public final void setBorder(Sprite sprite) {
		border = sprite;
	}

	/**
	 * Rows whose highlighted flag is set also go into focusableItems, which keeps both vectors in
	 * the same order. Clearing layoutDirty makes the next window computation run rebuildItems
	 * again, so the new row's label can be split.
	 */
	public final void addItem(FormItem formitem) {
		items.addElement(formitem);
		if (formitem.highlighted)
			focusableItems.addElement(formitem);
		layoutDirty = false;
	}

	/**
	 * Because focusableItems keeps the order of items, a focusable first row is always element 0
	 * there, so both entries can be dropped by position. Throws on an empty list, as
	 * Vector.firstElement does.
	 */
	public final void removeFirstItem() {
		FormItem formitem = (FormItem) items.firstElement();
		items.removeElementAt(0);
		if (formitem.highlighted)
			focusableItems.removeElementAt(0);
	}

	public final void setFooter(FormItem formitem) {
		footer = formitem;
	}

	/**
	 * Returns null past the end instead of throwing; negative indices are not checked.
	 */
	public final FormItem getItem(int i) {
		if (items.size() <= i)
			return null;
		else
			return (FormItem) items.elementAt(i);
	}

	/**
	 * Returns the items vector itself, so changes made through it bypass focusableItems.
	 */
	public final Vector getItems() {
		return items;
	}

	/**
	 * flag true makes the item the left soft-key command and false the right one. paint and
	 * openMenu use these only when neither the handler nor the focused row supplies a linked item.
	 */
	public final FormItem addCommand(String s, Attribute attribute, boolean flag) {
		FormItem formitem = createItem(s, attribute, flag);
		if (flag)
			leftCommand = formitem;
		else
			rightCommand = formitem;
		return formitem;
	}

	public final byte getAlignment() {
		return alignment;
	}

	public final void setAlignment(byte byte0) {
		alignment = byte0;
	}

	/**
	 * (i, j) is the top-left corner and k, l are the width and height. ready is rebuilt on each
	 * call and becomes true when any drawn row, hidden row or the footer reports a hit. When
	 * painted is set and navigated is clear, only the focused row, hidden rows and the footer are
	 * redrawn; the border, head items, soft keys and other rows stay on screen.
	 */
	void paint(int i, int j, int k, int l, Graphics g) {
		ready = false;
		// A maximized menu shrinks to its content, at most three quarters of the screen, while
		// keeping its bottom edge. For example, l = 200 and content 120 give j += 80. A line in
		// color marks the new top unless color is -1.
		if (flags == 8) {
			painted = false;
			int i1 = l;
			l = Math.min(totalHeight(k), (Navigator.theme.screenHeight * 3) / 4);
			j += i1 - l;
			if (color != -1) {
				Painter.drawLine(g, i, j - 1, k, j - 1, color);
			}
		}
		int k1 = j;
		int j1 = l;
		if (border != null && !painted)
			border.paint(i, j, k, l, g);
		// Head items are measured even when they are not redrawn, because their summed height
		// moves the list top k1 down and shrinks j1.
		if (headItems != null) {
			boolean flag = !painted;
			int l1 = j;
			int i2 = 0;
			int j2 = headItems.size();
			for (int k2 = 0; k2 < j2; k2++) {
				FormItem formitem = (FormItem) headItems.elementAt(k2);
				if (flag)
					formitem.paintWithAnchor(i, l1, k, l - i2, g);
				int l2 = formitem.measureHeight(k);
				i2 += l2;
				l1 += l2;
			}
			k1 += i2;
			j1 -= i2;
		}
		// i3 is the height left for rows below the head and above the footer and soft-key strip.
		// The leading rows with pressed set are subtracted later, inside computeFirstVisible and
		// computeLastVisible.
		int i3 = j1 - Navigator.theme.skSectionHeight;
		if (footer != null)
			i3 -= footer.measureHeight(k);
		boolean flag1 = painted && !navigated;
		if (!items.isEmpty()) {
			if ((flags & 4) <= 0) {
				boolean flag2 = flag1;
				int j3 = k1;
				int j4 = i3;
				Graphics g1 = g;
				// repeats the layout whenever the visible range had to be recomputed
				layout: do {
					// k5 and i6 save the list top and remaining height, so a restart lays out
					// again from the same place.
					int k5 = j3;
					int i6 = j4;
					updateVisibleRange(k, i3);
					int i4;
					FormItem formitem1;
					// The leading run of rows with pressed set is always painted first, above the
					// scrolled part, whatever firstVisible is.
					for (i4 = 0; i4 <= lastVisible && (formitem1 = (FormItem) items.elementAt(i4)).pressed; i4++) {
						formitem1.paintWithAnchor(i, j3, k, j4, g1);
						int k3 = formitem1.measureHeight(k);
						j3 += k3;
						j4 -= k3;
					}

					boolean flag3 = false;
					int k4 = i + Navigator.theme.scrollbarWidth;
					int i5 = k - Navigator.theme.scrollbarWidth;
					// Scrolled rows are drawn inset by the scrollbar width on the left and
					// narrowed by the same amount.
					for (int l5 = Math.max(i4, firstVisible); l5 < lastVisible + 1; l5++) {
						FormItem formitem3 = (FormItem) items.elementAt(l5);
						// The focused row is the one focusIndex points to in focusableItems, and
						// its linked items become the soft-key actions. Rows that are neither
						// focused nor hidden are skipped when only a repaint is needed.
						if (formitem3.highlighted
								&& focusIndex <= focusableItems.size() - 1
								&& focusIndex >= 0
								&& formitem3.equals(focusableItems
										.elementAt(focusIndex))) {
							if (!ready)
								ready = formitem3.hitTest(k4, j3, i5, j4);
							flag3 = formitem3.paintWithAnchor(k4, j3, i5, j4, g1);
							leftAction = formitem3.getLinked(true);
							rightAction = formitem3.getLinked(false);
						} else if (formitem3.hidden) {
							ready = true;
							flag3 = formitem3.paintWithAnchor(k4, j3, i5, j4, g1);
						} else if (flag2)
							flag3 = true;
						else
							flag3 = formitem3.paintWithAnchor(k4, j3, i5, j4, g1);
						if (!flag3 && l5 > lastVisible)
							break layout;
						// A false return from paintWithAnchor means the row could not be drawn in
						// the space left. One edge is then dropped and the whole layout restarts:
						// if the cursor lies below this row, firstVisible is recomputed backward
						// from lastVisible so the cursor stays on screen; otherwise lastVisible is
						// recomputed forward.
						if (!flag3 && l5 <= lastVisible) {
							if (focusIndex != -1 && l5 < lastFocusIndex)
								firstVisible = -1;
							else
								lastVisible = -1;
							j3 = k5;
							j4 = i6;
							continue layout;
						}
						int k6 = formitem3.measureHeight(i5);
						j3 += k6;
						j4 -= k6;
					}
					break;
				} while (true);
			} else {
				// With flag bit 4 set, every row counts as visible and is drawn at anchor (0, 0)
				// with zero height, and the first focusable row gets focus if nothing has it. When
				// only a repaint is needed, just the focused row is redrawn.
				updateVisibleRange(k, i3);
				firstVisible = 0;
				lastVisible = items.size() - 1;
				if (!focusableItems.isEmpty() && focusIndex == -1) {
					((FormItem) focusableItems.elementAt(0)).setSelected(true);
					focusIndex = 0;
				}
				FormItem formitem4;
				if (flag1 && focusIndex >= 0 && focusIndex < focusableItems.size()) {
					formitem4 = (FormItem) focusableItems.elementAt(focusIndex);
					formitem4.paintWithAnchor(0, 0, k, 0, g);
					if (!ready)
						ready = formitem4.hitTest(formitem4.anchorX,
								formitem4.anchorY, k, formitem4.measureHeight(k));
				} else {
					int j5 = items.size();
					for (int l3 = 0; l3 < j5; l3++) {
						formitem4 = (FormItem) items.elementAt(l3);
						formitem4.paintWithAnchor(0, 0, k, 0, g);
						if (!ready)
							ready = formitem4.hitTest(formitem4.anchorX,
									formitem4.anchorY, k, formitem4
											.measureHeight(k));
					}

				}
			}
		}
		if (footer != null) {
			// The footer sits directly above the soft-key strip at the bottom of the area.
			int l2 = (j + l) - footer.measureHeight(k)
					- Navigator.theme.skSectionHeight;
			int k2 = l;
			int j2 = l2;
			Graphics g3 = g;
			// The footer takes selection when the list is empty. It also does when the last row is
			// shown, no row is focusable and focusIndex equals focusableItems.size(), here 0, the
			// value that means the footer has focus.
			if (items.isEmpty() && footer.highlighted)
				footer.setSelected(true);
			else if (lastVisible == items.size() - 1 && focusableItems.isEmpty()
					&& footer.highlighted && focusIndex == focusableItems.size())
				footer.setSelected(true);
			if (!ready)
				ready = footer.hitTest(i, j2, k, k2);
			// While the footer has focus, its linked items drive the soft keys instead of a row's.
			if (focusIndex == focusableItems.size()) {
				leftAction = footer.getLinked(true);
				rightAction = footer.getLinked(false);
			}
			if (footer.hidden) {
				ready = true;
				footer.paintWithAnchor(i, j2, k, k2, g3);
			} else {
				footer.paintWithAnchor(i, j2, k, k2, g3);
			}
		}
		if ((leftAction != null || rightAction != null || leftCommand != null || rightCommand != null) && !painted) {
			Graphics g1 = g;
			FormItem formitem5 = null;
			FormItem formitem6 = null;
			// Each soft key takes the first of: the handler's linked item when a footer exists,
			// the focused row's action, then the command from addCommand.
			if (handler != null && footer != null
					&& handler.getLinked(true) != null)
				formitem5 = handler.getLinked(true);
			else if (leftAction != null)
				formitem5 = leftAction;
			else if (leftCommand != null)
				formitem5 = leftCommand;
			if (handler != null && footer != null
					&& handler.getLinked(false) != null)
				formitem6 = handler.getLinked(false);
			else if (rightAction != null)
				formitem6 = rightAction;
			else if (rightCommand != null)
				formitem6 = rightCommand;
			int j3 = k;
			int k5 = Navigator.theme.skSectionHeight;
			// i7 is the top of the soft-key strip, and each label is centred vertically in it; for
			// example, a 20-pixel strip and a 14-pixel label give an offset of 3. The left label
			// starts skLeftMargin from the left edge, and the right one ends skRightMargin from
			// the right edge.
			int i7 = j + (l - k5);
			if (formitem5 != null) {
				int l2 = formitem5.getFixedWidth();
				int i8 = formitem5.measureHeight(l2);
				formitem5.paintWithAnchor(i + Navigator.theme.skLeftMargin,
						i7 + (k5 - i8) / 2, l2, i8, g1);
			}
			if (formitem6 != null) {
				int l1 = formitem6.getFixedWidth();
				int j2 = formitem6.measureHeight(l1);
				formitem6.paintWithAnchor(
						(i + j3 - l1) - Navigator.theme.skRightMargin, i7
								+ (k5 - j2) / 2, l1, j2, g1);
			}
		}
		// Rows are hidden above when firstVisible is past the start and the row before it does not
		// have pressed set. Rows are hidden below when lastVisible is not the last index.
		boolean flag4 = firstVisible > 0
				&& !((FormItem) items.elementAt(firstVisible - 1)).pressed;
		boolean flag5 = lastVisible < items.size() - 1;
		// scroll bar, only when some items are out of view
		if (flag4 || flag5) {
			// l6 totals the fixed part at the top, head items plus the leading rows with pressed
			// set, measured at their fixed width when one is set; the track starts below it.
			int l6 = 0;
			if (headItems != null) {
				for (Enumeration enumeration = headItems.elements(); enumeration
						.hasMoreElements();) {
					FormItem formitem7 = (FormItem) enumeration.nextElement();
					int l1 = formitem7.getFixedWidth();
					l6 += formitem7.measureHeight(l1 != 0 ? l1 : k);
				}

			}
			Enumeration enumeration1 = items.elements();
			FormItem formitem8;
			while (enumeration1.hasMoreElements()
					&& (formitem8 = (FormItem) enumeration1.nextElement()).pressed) {
				int i9 = formitem8.getFixedWidth();
				l6 += formitem8.measureHeight(i9 != 0 ? i9 : k);
			}
			int i8 = Navigator.theme.scrollbarWidth;
			panelHeight = l - l6
					- (footer != null ? footer.measureHeight(k - i8) : 0)
					- Navigator.theme.skSectionHeight;
			// The track is scrollbarWidth wide, at the right edge left to right and at the left
			// otherwise.
			panelX = Navigator.theme.leftToRight ? i + k - i8 : i;
			panelY = j + l6;
			Painter.drawRect(g, panelX, panelY, i8, panelHeight,
					Navigator.theme.scrollbarBackColor, true);
			Painter.drawRect(g, panelX, panelY, i8, panelHeight,
					Navigator.theme.scrollbarFrameColor, false);
			// j7 sums the heights of all rows without pressed set, measured at the width left
			// beside the track.
			int k8 = k - i8;
			int j7 = 0;
			for (Enumeration enumeration3 = items.elements(); enumeration3
					.hasMoreElements();) {
				FormItem formitem7 = (FormItem) enumeration3.nextElement();
				if (!formitem7.pressed) {
					int l2 = formitem7.getFixedWidth();
					int k6 = formitem7.measureHeight(l2 != 0 ? l2 : k8);
					j7 += k6;
				}
			}

			// The thumb length is panelHeight times panelHeight / j7. For example, a 100-pixel
			// track over 400 pixels of rows gives 25, drawn as 21 after the 2-pixel inset on each
			// side.
			double d = j7;
			double d1 = (double) panelHeight / d;
			double d2 = (double) panelHeight * d1;
			int l7;
			// At the end of the list the thumb sits at the bottom of the track. Otherwise its
			// offset is the share of row height above firstVisible; for example, 100 of 400 pixels
			// on a 100-pixel track gives 25.
			if (lastVisible == items.size() - 1) {
				l7 = (panelY + panelHeight) - (int) d2;
			} else {
				int l8 = 0;
				if (firstVisible != 0) {
					double d4 = 0.0D;
					for (int j9 = 0; j9 < firstVisible; j9++) {
						FormItem formitem9 = (FormItem) items.elementAt(j9);
						if (!formitem9.pressed) {
							int l1 = formitem9.getFixedWidth();
							d4 += (double) formitem9.measureHeight(
									l1 != 0 ? l1 : k8);
						}
					}

					l8 = (int) ((double) panelHeight * (d4 / d));
				}
				l7 = panelY + l8;
			}
			int i10 = Navigator.theme.leftToRight ? (i + k - i8) + 2
					: i + 2;
			thumbY = l7 + 2;
			int k7 = i8 - 4;
			thumbHeight = (int) d2 - 4;
			Painter.drawRect(g, i10, thumbY, k7, thumbHeight,
					Navigator.theme.scrollbarBarColor, true);
		}
		// A call with a null Graphics leaves painted unchanged, so the next call still draws
		// everything.
		if (g != null)
			painted = true;
		navigated = false;
	}

	/**
	 * Fills in whichever window edge is -1, then keeps the cursor consistent with the new window;
	 * i is the width and j the height for rows. When both edges are unknown, firstVisible is
	 * computed first, which with lastVisible at -1 yields 0, and lastVisible is then computed
	 * forward from it.
	 */
	private void updateVisibleRange(int i, int j) {
		boolean flag = firstVisible == -1;
		boolean flag1 = lastVisible == -1;
		if (flag) {
			computeFirstVisible(i, j);
			computeLastVisible(i, j);
		}
		if (flag1)
			computeLastVisible(i, j);
		// move the focus back inside the visible range
		if ((!flag || !flag1) && lastFocusIndex != items.size()
				&& lastFocusIndex > lastVisible) {
			// A one-sided recompute left the cursor row below the window. The search runs from
			// lastVisible up to firstVisible for the nearest focusable row; if there is none, the
			// cursor rests on lastVisible with focusIndex -1.
			if (focusIndex != -1)
				((FormItem) items.elementAt(lastFocusIndex)).setSelected(false);
			int l;
			FormItem formitem1;
			for (l = lastVisible; l >= firstVisible; l--) {
				formitem1 = (FormItem) items.elementAt(l);
				if (!formitem1.highlighted)
					continue;
				lastFocusIndex = l;
				focusIndex = focusableItems.indexOf(formitem1);
				((FormItem) items.elementAt(lastFocusIndex)).setSelected(true);
				break;
			}

			if (l == firstVisible - 1) {
				lastFocusIndex = lastVisible;
				focusIndex = -1;
			}
		} else if ((!flag || !flag1) && lastFocusIndex != items.size()
				&& lastFocusIndex < firstVisible && lastFocusIndex != -1
				&& !((FormItem) items.elementAt(lastFocusIndex)).pressed) {
			// This mirrors the case above for a cursor above the window, and is skipped when that
			// row has pressed set, since it stays on screen anyway. The search runs downward from
			// firstVisible.
			if (focusIndex != -1 && lastFocusIndex != -1)
				((FormItem) items.elementAt(lastFocusIndex)).setSelected(false);
			int k;
			FormItem formitem;
			for (k = firstVisible; k <= lastVisible; k++) {
				formitem = (FormItem) items.elementAt(k);
				if (!formitem.highlighted)
					continue;
				lastFocusIndex = k;
				focusIndex = focusableItems.indexOf(formitem);
				((FormItem) items.elementAt(lastFocusIndex))
						.setSelected(true);
				break;
			}

			if (k == lastVisible + 1) {
				lastFocusIndex = lastVisible;
				focusIndex = -1;
			}
		}
		// After a full recompute with no cursor yet, focus goes to the first focusable row if it
		// is on screen. Otherwise it goes to the footer when no row can take focus and the footer
		// can; failing that, the cursor rests on lastVisible.
		if (flag && flag1 && lastFocusIndex == -1) {
			if (!focusableItems.isEmpty()) {
				int k1;
				if ((k1 = items.indexOf(focusableItems.elementAt(0))) <= lastVisible) {
					lastFocusIndex = k1;
					focusIndex = 0;
					((FormItem) focusableItems.elementAt(focusIndex))
							.setSelected(true);
					return;
				}
				lastFocusIndex = lastVisible;
				return;
			}
			if (footer != null && footer.highlighted) {
				focusCommand(true);
				return;
			}
			lastFocusIndex = lastVisible;
			return;
		}
		// A full recompute that leaves the cursor below the window slides the window down until
		// the cursor is its last row. A one-sided recompute that leaves the focused item outside
		// drops the focus instead of moving the window.
		if (flag && flag1) {
			if (lastFocusIndex > lastVisible) {
				lastVisible = lastFocusIndex;
				computeFirstVisible(i, j);
			}
		} else if (flag) {
			if (focusIndex != -1 && focusableItems.size() > 0
					&& items.indexOf(focusableItems.elementAt(focusIndex)) < firstVisible) {
				((FormItem) focusableItems.elementAt(focusIndex))
						.setSelected(false);
				focusIndex = -1;
			}
		} else if (flag1 && focusIndex != -1 && focusableItems.size() > 0
				&& items.indexOf(focusableItems.elementAt(focusIndex)) > lastVisible) {
			((FormItem) focusableItems.elementAt(focusIndex))
					.setSelected(false);
			focusIndex = -1;
		}
	}

	/**
	 * Splits each row taller than j whose label has layout bit 0x20 and is wider than the room
	 * left after item margins, text margins and its image strips. Each line becomes a copy of the
	 * row, and only the first copy keeps its selection. The copies take the original's place in
	 * both vectors, and the index skips past them so they are not split again. layoutDirty is then
	 * set, so the window computations skip this until addItem clears it.
	 */
	private void rebuildItems(int i, int j) {
		int k = i - Navigator.theme.scrollbarWidth;
		int l = 0;
		do {
			if (l >= items.size())
				break;
			FormItem formitem = (FormItem) items.elementAt(l);
			if (j < formitem.measureHeight(k)) {
				TextItem label;
				if ((label = formitem.getLabel()) != null
						&& (label.getLayout() & 0x20) > 0) {
					// width left for the text once indents and icons are taken off
					int i1 = k;
					if ((formitem.layoutFlags & 2) > 0)
						i1 -= Navigator.theme.leftItemMargin;
					if ((formitem.layoutFlags & 1) > 0)
						i1 -= Navigator.theme.rightItemMargin;
					if ((label.getLayout() & 1) > 0)
						i1 -= Navigator.theme.leftTextMargin;
					if ((label.getLayout() & 2) > 0)
						i1 -= Navigator.theme.rightTextMargin;
					if (formitem.leadingItems != null) {
						int m = formitem.leadingItems.size();
						for (int n = 0; n < m; n++)
							i1 -= ((ImageStrip) formitem.leadingItems.elementAt(n)).width;
					}
					if (formitem.trailingItems != null) {
						int m = formitem.trailingItems.size();
						for (int n = 0; n < m; n++)
							i1 -= ((ImageStrip) formitem.trailingItems.elementAt(n)).width;
					}

					if (label.textWidth() > i1) {
						Vector vector;
						int j1;
						FormItem formitem1;
						if ((j1 = (vector = label.getLines(i1)).size()) > 1) {
							items.removeElementAt(l);
							int k1;
							if ((k1 = focusableItems.indexOf(formitem)) != -1)
								focusableItems.removeElementAt(k1);
							for (int l1 = 0; l1 < j1; l1++) {
								formitem1 = new FormItem(formitem);
								if (l1 != 0)
									formitem1.setSelected(false);
								formitem1.setLabelText((String) vector
										.elementAt(l1));
								formitem1.setLabelByte(label.getLayout());
								// A copy that lands at the end of items goes through addItem,
								// which also appends it to focusableItems when it is focusable.
								// addItem clears layoutDirty, but the assignment after the loop
								// sets it again.
								if (l + l1 == items.size())
									addItem(formitem1);
								else {
									items.insertElementAt(formitem1, l + l1);
									if (k1 != -1)
										focusableItems.insertElementAt(
												formitem1, k1 + l1);
								}
							}

							l += j1 - 1;
						}
					}
				}
			}
			l++;
		} while (true);
		layoutDirty = true;
	}

	/**
	 * Walks backward from lastVisible, taking rows while they fit in j less the leading rows with
	 * pressed set, and sets firstVisible to the last row taken. For example, lastVisible 5, rows
	 * 20 high and 50 pixels: rows 5 and 4 fit, row 3 does not, so firstVisible is 4. If not even
	 * row lastVisible fits, firstVisible equals lastVisible.
	 */
	private void computeFirstVisible(int i, int j) {
		if (!layoutDirty)
			rebuildItems(i, j);
		i -= Navigator.theme.scrollbarWidth;
		if (lastVisible == -1) {
			firstVisible = 0;
			return;
		}
		FormItem formitem;
		for (int k = 0; k <= lastVisible
				&& (formitem = (FormItem) items.elementAt(k)).pressed; k++)
			j -= formitem.measureHeight(i);

		firstVisible = lastVisible;
		int l = lastVisible;
		int i1 = j;
		do {
			if (l < 0)
				break;
			int j1 = ((FormItem) items.elementAt(l)).measureHeight(i);
			if (j1 > i1)
				break;
			i1 -= j1;
			l--;
			firstVisible--;
		} while (true);
		if (l != lastVisible)
			firstVisible++;
	}

	/**
	 * Walks forward from firstVisible, or from the end of the leading rows with pressed set if
	 * that is later, taking rows while they fit in what is left of j. For example, firstVisible 2,
	 * rows 20 high and 50 pixels: rows 2 and 3 fit and row 4 does not, giving lastVisible 3. With
	 * firstVisible at -1, every row up to the end counts as visible.
	 */
	private void computeLastVisible(int i, int j) {
		if (!layoutDirty)
			rebuildItems(i, j);
		i -= Navigator.theme.scrollbarWidth;
		int k = items.size();
		if (firstVisible == -1) {
			lastVisible = k - 1;
			return;
		}
		int l = 0;
		for (; l < k
				&& ((FormItem) items.elementAt(l)).pressed; l++) {
			FormItem formitem = (FormItem) items.elementAt(l);
			j -= formitem.measureHeight(i);
		}

		l = Math.max(l, firstVisible);
		lastVisible = l;
		int i1 = l;
		int j1 = l;
		int k1 = j;
		do {
			if (j1 >= k)
				break;
			int l1 = ((FormItem) items.elementAt(j1)).measureHeight(i);
			if (l1 > k1)
				break;
			k1 -= l1;
			j1++;
			lastVisible++;
		} while (true);
		if (j1 != i1 || items.size() >= i1)
			lastVisible--;
	}

	/**
	 * Clearing painted makes the next paint redraw the border, head items, every row and the soft
	 * keys.
	 */
	public final void invalidate() {
		painted = false;
	}

	/**
	 * Returns true when the key was consumed. Soft keys always open menus first. Next, whatever
	 * has focus gets the key: the footer when focusIndex equals focusableItems.size(), otherwise
	 * the focused row. A dirty flag on that item forces a full repaint.
	 */
	public final boolean handleKey(int i) {
		if (i == Navigator.theme.leftSoftKey.intValue()) {
			openMenu(true);
			return true;
		}
		if (i == Navigator.theme.rightSoftKey.intValue()) {
			openMenu(false);
			return true;
		}
		FormItem formitem;
		if (footer != null && focusIndex == focusableItems.size()) {
			if (footer.handleKey(i)) {
				if (footer.dirty)
					painted = false;
				Navigator.requestRepaint();
				return true;
			}
		} else if (focusIndex >= 0
				&& focusIndex <= focusableItems.size() - 1
				&& (formitem = (FormItem) focusableItems.elementAt(focusIndex))
						.handleKey(i)) {
			if (formitem.dirty)
				painted = false;
			Navigator.requestRepaint();
			return true;
		}
		if (i == Navigator.theme.selectKey.intValue()
				|| i == Navigator.theme.actionKey.intValue()
				|| i == Navigator.theme.centerKey.intValue())
			return fireSelected();
		// Up and down keys are always reported as consumed, even when moveFocus changes nothing or
		// throws; a repaint is requested only when something changed.
		if (i == Navigator.theme.upKey.intValue()) {
			try {
				if (moveFocus(true)) {
					Navigator.requestRepaint();
					return true;
				}
			} catch (Exception _ex) {
			}
			return true;
		}
		if (i == Navigator.theme.downKey.intValue()) {
			try {
				if (moveFocus(false)) {
					Navigator.requestRepaint();
					return true;
				}
			} catch (Exception _ex) {
			}
			return true;
		}
		// With a footer present, the handler sees the remaining keys. Without one, a digit key
		// installs the handler as the footer and repaints at once through serviceRepaints before
		// passing it the key.
		if (handler != null) {
			if (footer != null) {
				if (handler.handleKey(i)) {
					painted = false;
					Navigator.requestRepaint();
					return true;
				}
			} else {
				for (int j = 0; j < 10; j++)
					if (i == Navigator.theme.digitKeys[j].intValue()) {
						footer = handler;
						painted = false;
						Navigator.requestRepaint();
						Navigator.getScreen().serviceRepaints();
						if (handler.handleKey(i)) {
							painted = false;
							Navigator.requestRepaint();
							return true;
						}
					}

			}
		}
		return false;
	}

	/**
	 * Uses the focused row, or the footer when focusIndex equals focusableItems.size(), and
	 * navigates to its command. No focus or no command returns false.
	 */
	protected boolean fireSelected() {
		if (focusIndex < 0)
			return false;
		FormItem formitem;
		Attribute attribute;
		if (focusIndex < focusableItems.size())
			formitem = (FormItem) focusableItems.elementAt(focusIndex);
		else
			formitem = footer;
		if ((attribute = formitem.getCommand()) != null) {
			Navigator.navigate(attribute);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens a Popup for the first source with sub-items, in this order: the handler's linked item
	 * when a footer exists, the focused row's or footer's linked item, then the soft-key command;
	 * each kind of Popup is kept in its own field. Without sub-items it navigates to the command
	 * of the handler's linked item, the current action or the soft-key command, in that order.
	 */
	protected void openMenu(boolean flag) {
		if (handler != null && footer != null)
			handler.cancelTimer();
		FormItem formitem1 = null;
		FormItem formitem2 = null;

		if (flag && handler != null && footer != null) {
			if ((formitem1 = handler.getLinked(true)) != null) {
				Vector vector1;
				if ((vector1 = formitem1.subItems) != null) {
					leftMenu = new Popup(vector1, flag, this);
					Navigator.show(leftMenu);
					Navigator.requestRepaint();
					return;
				}
			}
		} else {
			Vector vector;
			if (!flag && handler != null && footer != null
					&& (formitem2 = handler.getLinked(false)) != null
					&& (vector = formitem2.subItems) != null) {
				rightMenu = new Popup(vector, flag, this);
				Navigator.show(rightMenu);
				Navigator.requestRepaint();
				return;
			}
		}
		if (focusIndex != -1) {
			FormItem formitem;
			if (focusIndex == focusableItems.size())
				formitem = footer;
			else
				formitem = (FormItem) focusableItems.elementAt(focusIndex);
			FormItem leftLinked = formitem.getLinked(true);
			FormItem rightLinked = formitem.getLinked(false);
			Vector vector2;
			if (flag && leftLinked != null && (vector2 = leftLinked.subItems) != null) {
				leftPopup = new Popup(vector2, flag, this);
				Navigator.show(leftPopup);
				Navigator.requestRepaint();
				return;
			}
			if (!flag && rightLinked != null && (vector2 = rightLinked.subItems) != null) {
				rightPopup = new Popup(vector2, flag, this);
				Navigator.show(rightPopup);
				Navigator.requestRepaint();
				return;
			}
		}
		if (flag && leftCommand != null) {
			Vector vector3;
			if ((vector3 = leftCommand.subItems) != null) {
				leftSubmenu = new Popup(vector3, flag, this);
				Navigator.show(leftSubmenu);
				Navigator.requestRepaint();
				return;
			}
		} else {
			Vector vector4;
			if (!flag && rightCommand != null
					&& (vector4 = rightCommand.subItems) != null) {
				rightSubmenu = new Popup(vector4, flag, this);
				Navigator.show(rightSubmenu);
				Navigator.requestRepaint();
				return;
			}
		}
		FormItem formitem3;
		if (flag)
			formitem3 = (formitem1 != null ? formitem1
					: leftAction != null ? leftAction : leftCommand != null ? leftCommand
							: null);
		else
			formitem3 = (formitem2 != null ? formitem2
					: rightAction != null ? rightAction
							: rightCommand != null ? rightCommand : null);
		if (formitem3 != null) {
			Navigator.navigate(new Attribute(formitem3.getCommand()));
		}
	}

	/**
	 * Sums all rows at width i and adds the soft-key strip, excluding head items and the footer;
	 * paint uses it to size a maximized menu.
	 */
	protected final int totalHeight(int i) {
		int j = 0;
		int k = items.size();
		for (int l = 0; l < k; l++) {
			FormItem formitem = (FormItem) items.elementAt(l);
			j += formitem.measureHeight(i);
		}

		return j + Navigator.theme.skSectionHeight;
	}

	/**
	 * Starts from the screen height, or the popup height when flag bit 2 is set. It then takes off
	 * head items, the footer, the soft-key strip and, unless flag is true, the leading rows with
	 * pressed set, using fixed widths where set. A maximized menu is capped to match paint; for
	 * example, a 320-pixel screen and a 20-pixel strip cap it at 220.
	 */
	protected int availableHeight(int i, boolean flag) {
		i -= Navigator.theme.scrollbarWidth;
		int j = (flags & 2) <= 0 ? Navigator.theme.screenHeight
				: Navigator.theme.popupHeight;
		if (headItems != null) {
			int k = headItems.size();
			for (int i1 = 0; i1 < k; i1++) {
				FormItem formitem = (FormItem) headItems.elementAt(i1);
				int k1 = formitem.getFixedWidth();
				j -= formitem.measureHeight(k1 != 0 ? k1 : i);
			}

		}
		if (!flag) {
			int l = items.size();
			for (int j1 = 0; j1 < l; j1++) {
				FormItem formitem2 = (FormItem) items.elementAt(j1);
				if (!formitem2.pressed)
					break;
				int l1 = formitem2.getFixedWidth();
				j -= formitem2.measureHeight(l1 != 0 ? l1 : i);
			}

		}
		if (footer != null) {
			int i2 = footer.getFixedWidth();
			j -= footer.measureHeight(i2 != 0 ? i2 : i);
		}
		int j2 = j - Navigator.theme.skSectionHeight;
		if (flags == 8)
			return Math.min(j2, (Navigator.theme.screenHeight * 3) / 4
					- Navigator.theme.skSectionHeight);
		else
			return j2;
	}

	/**
	 * i indexes items, not focusableItems, and -1 moves focus to the footer, which must exist.
	 * Rows are split first, so i refers to the split layout. A non-focusable row takes the cursor
	 * with focusIndex -1. focusChanged is set even when i is out of range and nothing moves.
	 */
	public final void setFocusIndex(int i) {
		if (!layoutDirty) {
			int j = (flags & 2) <= 0 ? Navigator.theme.width
					: Navigator.theme.popupWidth;
			rebuildItems(j, availableHeight(j, false));
		}
		if (i == -1)
			focusCommand(true);
		else if (i < items.size()) {
			if (focusIndex != -1)
				if (focusIndex < focusableItems.size())
					((FormItem) focusableItems.elementAt(focusIndex))
							.setSelected(false);
				else
					focusCommand(false);
			lastFocusIndex = i;
			FormItem formitem;
			if ((formitem = (FormItem) items.elementAt(i)).highlighted) {
				formitem.setSelected(true);
				focusIndex = focusableItems.indexOf(formitem);
			} else {
				focusIndex = -1;
			}
		}
		focusChanged = true;
	}

	/**
	 * true gives the footer focus, encoded as focusIndex = focusableItems.size() and
	 * lastFocusIndex = items.size(). false only deselects the footer and leaves both indices for
	 * the caller to set.
	 */
	private void focusCommand(boolean flag) {
		if (flag) {
			if (focusIndex != -1 && focusIndex != focusableItems.size())
				((FormItem) focusableItems.elementAt(focusIndex))
						.setSelected(false);
			footer.setSelected(true);
			focusIndex = focusableItems.size();
			lastFocusIndex = items.size();
			return;
		}
		footer.setSelected(false);
	}

	/**
	 * Returns the cursor's row index in items, which is items.size() when the footer has focus.
	 */
	public final int getFocusIndex() {
		return lastFocusIndex;
	}

	/**
	 * Puts the cursor on the last place focus can go, trying the footer first, then the last
	 * focusable row, then the last row, and scrolls so that place ends the window. availableHeight
	 * is called with true because computeFirstVisible subtracts the leading rows with pressed set
	 * itself.
	 */
	public final void focusLast() {
		if (footer != null && footer.highlighted) {
			setFocusIndex(-1);
			if (items.size() != 0)
				lastVisible = items.size() - 1;
		} else if (focusableItems.size() != 0) {
			setFocusIndex(items.indexOf(focusableItems.lastElement()));
			if (lastFocusIndex > lastVisible)
				lastVisible = lastFocusIndex;
		} else {
			setFocusIndex(items.size() - 1);
			lastVisible = lastFocusIndex;
		}
		int i = (flags & 2) <= 0 ? Navigator.theme.width
				: Navigator.theme.popupWidth;
		int j = availableHeight(i, true);
		computeFirstVisible(i, j);
	}

	/**
	 * flag true moves up and false moves down. Only indices change here; setting one window edge
	 * to -1 asks the next paint to recompute it from the other. Returns true when the cursor row
	 * or either edge changed. Moving up from the top wraps through focusLast, and moving down past
	 * the end wraps through resetFocus unless the footer can take focus.
	 */
	private boolean moveFocus(boolean flag) {
		int i = lastFocusIndex;
		int j = firstVisible;
		int k = lastVisible;
		if (items.isEmpty())
			return false;
		if (flag) {
			FormItem formitem4;
			if (footer != null && focusIndex == focusableItems.size()) {

				if (focusableItems.isEmpty()
						|| items.indexOf(focusableItems
								.elementAt(focusableItems.size() - 1)) < firstVisible) {
					// With no focusable row the footer keeps focus, and up just scrolls one row,
					// wrapping to focusLast at the top.
					if (focusableItems.isEmpty()) {
						if (firstVisible > 0) {
							firstVisible--;
							lastVisible = -1;
						} else {
							focusLast();
						}
					} else if (firstVisible > 0) {
						focusCommand(false);
						lastFocusIndex = firstVisible - 1;
						FormItem formitem11;
						if ((formitem11 = (FormItem) items
								.elementAt(firstVisible - 1)).highlighted) {
							formitem11.setSelected(true);
							focusIndex = focusableItems.size() - 1;
						} else {
							focusIndex = -1;
						}
						firstVisible--;
						lastVisible = -1;
					}
				} else {
					focusCommand(false);
					focusIndex = focusableItems.size() - 1;
					lastFocusIndex = items
							.indexOf(focusableItems.elementAt(focusableItems
									.size() - 1));
					((FormItem) focusableItems.elementAt(focusIndex))
							.setSelected(true);
				}
			} else if (lastFocusIndex == firstVisible) {
				// With the cursor on the top visible row, it moves to the row above and the window
				// scrolls by one. If the new top follows a row with pressed set, firstVisible
				// snaps to 0.
				if (firstVisible > 0) {
					if (((FormItem) items.elementAt(firstVisible - 1)).highlighted) {
						FormItem formitem11;
						if ((formitem11 = (FormItem) items.elementAt(lastFocusIndex)).highlighted)
							formitem11.setSelected(false);
						focusIndex = focusableItems.indexOf(items
								.elementAt(firstVisible - 1));
						((FormItem) focusableItems.elementAt(focusIndex))
								.setSelected(true);
						lastFocusIndex = firstVisible - 1;
					} else if (!((FormItem) items.elementAt(lastFocusIndex)).highlighted)
						lastFocusIndex = firstVisible - 1;
					firstVisible--;
					if (firstVisible != 0
							&& ((FormItem) items.elementAt(firstVisible - 1)).pressed)
						firstVisible = 0;
					lastVisible = -1;
				} else {
					focusLast();
				}
			} else if ((formitem4 = (FormItem) items.elementAt(lastFocusIndex)).highlighted) {
				// Moves to the previous focusable row if it is still inside the window; otherwise
				// scrolls up one row, taking the row above if it is focusable.
				if (focusIndex - 1 >= 0
						&& items.indexOf(focusableItems.elementAt(focusIndex - 1)) >= firstVisible) {
					formitem4.setSelected(false);
					focusIndex--;
					((FormItem) focusableItems.elementAt(focusIndex))
							.setSelected(true);
					lastFocusIndex = items.indexOf(focusableItems
							.elementAt(focusIndex));
				} else if (firstVisible > 0) {
					if (((FormItem) items.elementAt(firstVisible - 1)).highlighted) {
						formitem4.setSelected(false);
						focusIndex--;
						((FormItem) focusableItems.elementAt(focusIndex))
								.setSelected(true);
						lastFocusIndex = firstVisible - 1;
					} else if (lastFocusIndex == lastVisible) {
						formitem4.setSelected(false);
						focusIndex = -1;
						lastFocusIndex = firstVisible - 1;
					}
					firstVisible--;
					if (firstVisible != 0
							&& ((FormItem) items.elementAt(firstVisible - 1)).pressed)
						firstVisible = 0;
					lastVisible = -1;
				} else {
					focusLast();
				}
			} else if (firstVisible > 0) {
				FormItem formitem11;
				if ((formitem11 = (FormItem) items.elementAt(firstVisible - 1)).highlighted) {
					formitem11.setSelected(true);
					focusIndex = focusableItems.indexOf(items
							.elementAt(firstVisible - 1));
				}
				lastFocusIndex = --firstVisible;
				lastVisible = -1;
			} else {
				focusLast();
			}
		} else if (footer != null && focusIndex == focusableItems.size()) {
			// Down from the footer with no focusable row scrolls one row, then jumps back to the
			// top once the last row is shown.
			if (focusableItems.size() <= 0) {
				if (lastVisible < items.size() - 1) {
					lastVisible++;
					firstVisible = -1;
				} else if (firstVisible > 0) {
					firstVisible = 0;
					lastVisible = -1;
				}
			} else {
				focusCommand(false);
				resetFocus();
			}
		} else if (lastFocusIndex < items.size() - 1) {
			// With the cursor on the bottom visible row, it moves to the next row and the window
			// scrolls by one, with firstVisible recomputed backward.
			if (lastFocusIndex == lastVisible) {
				FormItem formitem8;
				if ((formitem8 = (FormItem) items.elementAt(lastFocusIndex + 1)).highlighted) {
					FormItem formitem11;
					if ((formitem11 = (FormItem) items.elementAt(lastFocusIndex)).highlighted)
						formitem11.setSelected(false);
					formitem8.setSelected(true);
					focusIndex = focusableItems.indexOf(items
							.elementAt(lastVisible + 1));
					lastFocusIndex++;
				} else if (!((FormItem) items.elementAt(lastFocusIndex)).highlighted) {
					lastFocusIndex++;
				}
				lastVisible++;
				firstVisible = -1;
			} else {
				FormItem formitem4;
				if ((formitem4 = (FormItem) items.elementAt(lastFocusIndex)).highlighted) {
					// Moves to the next focusable row if it is inside the window. Otherwise it
					// scrolls down one row, and at the end of the list it passes focus to the
					// footer when the footer can take it, or wraps to the top.
					if (focusIndex < focusableItems.size() - 1
							&& items.indexOf(focusableItems
									.elementAt(focusIndex + 1)) <= lastVisible) {
						formitem4.setSelected(false);
						focusIndex++;
						((FormItem) focusableItems.elementAt(focusIndex))
								.setSelected(true);
						lastFocusIndex = items.indexOf(focusableItems
								.elementAt(focusIndex));
					} else if (lastVisible < items.size() - 1) {
						if (((FormItem) items.elementAt(lastVisible + 1)).highlighted) {
							formitem4.setSelected(false);
							focusIndex++;
							((FormItem) focusableItems.elementAt(focusIndex))
									.setSelected(true);
							lastFocusIndex = lastVisible + 1;
						} else if (lastFocusIndex == firstVisible) {
							formitem4.setSelected(false);
							focusIndex = -1;
							lastFocusIndex = lastVisible + 1;
						}
						lastVisible++;
						firstVisible = -1;
					} else if (footer != null && footer.highlighted) {
						focusCommand(true);
					} else {
						formitem4.setSelected(false);
						resetFocus();
					}
				} else if (lastVisible < items.size() - 1) {
					FormItem formitem10;
					if ((formitem10 = (FormItem) items.elementAt(lastVisible + 1)).highlighted) {
						formitem10.setSelected(true);
						focusIndex = focusableItems.indexOf(items
								.elementAt(lastVisible + 1));
					}
					lastFocusIndex = ++lastVisible;
					firstVisible = -1;
				} else if (footer != null && footer.highlighted) {
					focusCommand(true);
				} else {
					resetFocus();
				}
			}
		} else if (footer != null && footer.highlighted) {
			focusCommand(true);
		} else {
			FormItem formitem9;
			if ((formitem9 = (FormItem) items.elementAt(lastFocusIndex)).highlighted)
				formitem9.setSelected(false);
			resetFocus();
		}
		// Clearing painted and setting navigated make the next paint redraw every row, not just
		// the focused one.
		painted = false;
		navigated = true;
		if (i != lastFocusIndex || j != firstVisible || k != lastVisible)
			return true;
		else
			return false;
	}

	/**
	 * With every index at -1, the next paint recomputes the window from row 0, and
	 * updateVisibleRange focuses the first focusable row, putting the cursor back at the top.
	 */
	private void resetFocus() {
		firstVisible = -1;
		lastVisible = -1;
		lastFocusIndex = -1;
		focusIndex = -1;
	}

	/**
	 * Builds a soft-key item; flag picks the focused sprite, whose size sets the width and minimum
	 * height.
	 */
	static FormItem createItem(String s, Attribute attribute, boolean flag) {
		FormItem formitem = new FormItem();
		Sprite sprite;
		// With a background sprite, the item takes the sprite's size; otherwise the theme's
		// default width and the soft-key strip height apply.
		if ((sprite = flag ? Navigator.theme.skLeftBackground
				: Navigator.theme.skRightBackground) != null) {
			formitem.setIcon(sprite);
			formitem.fixedWidth = sprite.getWidth2();
			formitem.minHeight = sprite.getHeight2();
		} else {
			formitem.fixedWidth = Navigator.theme.skDefaultWidth;
			formitem.minHeight = Navigator.theme.skSectionHeight;
		}
		formitem.layoutFlags = 0;
		if (s != null) {
			formitem.setLabelText(s);
			formitem.setLabelByte((byte) 16);
			formitem.normalColor = Navigator.theme.skTextColor;
		}
		formitem.setCommand(attribute);
		return formitem;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean isFocusChanged() {
		return focusChanged;
	}

	public final void disable() {
		enabled = false;
	}


	/**
	 * The handler stays inactive until a footer exists; handleKey installs it as the footer on the
	 * first digit key.
	 */
	public final void setHandler(TextField textfield) {
		handler = textfield;
	}

	public final void setColor(int i) {
		color = i;
	}

	/**
	 * 1 after construction and 8 after maximize; paint, availableHeight, setFocusIndex and
	 * focusLast test it.
	 */
	protected byte flags;
	Vector headItems = null;
	Sprite border = null;
	protected Vector items = new Vector();
	/**
	 * The rows of items whose highlighted flag was set when added, kept in the same order;
	 * focusIndex indexes it.
	 */
	private Vector focusableItems = new Vector();
	public FormItem footer = null;
	private FormItem leftCommand = null;
	FormItem rightCommand = null;
	/**
	 * Linked items of the row or footer that had focus during the last paint; they take priority
	 * over leftCommand and rightCommand.
	 */
	private FormItem leftAction = null;
	private FormItem rightAction = null;
	protected Popup leftMenu = null;
	protected Popup rightMenu = null;
	protected Popup leftPopup = null;
	protected Popup rightPopup = null;
	protected Popup leftSubmenu = null;
	protected Popup rightSubmenu = null;
	protected int color;
	/**
	 * Set after a paint with a non-null Graphics. While set, paint skips the border, head items
	 * and soft keys, and also skips unfocused rows unless navigated is set.
	 */
	protected boolean painted = false;
	private boolean navigated = false;
	/**
	 * Index into focusableItems; -1 means no focused item, and focusableItems.size() means the
	 * footer.
	 */
	protected int focusIndex = -1;
	/**
	 * The cursor row in items, which may be a non-focusable row; items.size() means the footer,
	 * and -1 means no cursor yet.
	 */
	private int lastFocusIndex = -1;
	/**
	 * Window edges as indexes into items; -1 asks updateVisibleRange to recompute that edge from
	 * the other.
	 */
	public int firstVisible = -1;
	public int lastVisible = -1;
	/**
	 * Set by paint when any hit test or hidden item reports a hit.
	 */
	boolean ready = false;
	public byte alignment = -1;
	private boolean enabled = true;
	private boolean focusChanged = false;
	/**
	 * False means rows must be split again by rebuildItems before the next window computation;
	 * addItem clears it and rebuildItems sets it.
	 */
	private boolean layoutDirty = false;
	private TextField handler = null;
	/**
	 * Track geometry and thumb position from the last paint that drew a scroll bar.
	 */
	private int panelX;
	private int panelY;
	private int panelHeight;
	private int thumbY;
	private int thumbHeight;

}
