/*
 * A form row that combines optional prefix text, an icon or a selected-state icon, leading and
 * trailing image strips and a wrapped text label. It measures how tall the row must be for a given
 * width, then paints or hit-tests those parts in one layout pass that follows the theme's
 * left-to-right or right-to-left direction. measureHeight feeds both paintContent and hitTest, and
 * both stop early when the measured height exceeds the height they are given. hitTest repeats the
 * painting geometry but passes a null Graphics, so the strip helpers only measure. Margins, key
 * codes, colors and direction all come from the shared Navigator.theme.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FormItem {
	/**
	 * Bit 0x1 reserves the theme's right item margin, bit 0x2 the left item margin, and bit 0x4
	 * makes paintWithAnchor use anchorX and anchorY. The default 3 reserves both margins.
	 */
	public byte layoutFlags;
	/**
	 * When positive, replaces the computed content width used for centering.
	 */
	int fixedWidth;
	/**
	 * Only a positive value acts as a floor on the measured height.
	 */
	int minHeight;
	protected Sprite icon;
	public Sprite selectedIcon;
	public boolean highlighted;
	protected boolean selected;
	/**
	 * Only has an effect while selected is also true, when a frame is drawn around the sprite.
	 */
	boolean focused;
	protected boolean centered;
	boolean pressed;
	/**
	 * Makes hitTest report a hit at once, and is passed with selected as the label's scrolling
	 * flag.
	 */
	boolean hidden;
	protected TextItem label;
	/**
	 * Created on first addLeadingItem; every element is cast to ImageStrip, so any other element
	 * type throws ClassCastException during measuring or painting.
	 */
	protected Vector leadingItems;
	protected Vector trailingItems;
	protected Attribute command;
	private Attribute leftKeyCommand;
	private Attribute rightKeyCommand;
	/**
	 * Both anchors start at -1 and are read only when layout bit 0x4 is set.
	 */
	int anchorX;
	int anchorY;
	private FormItem leftSoftKey;
	private FormItem rightSoftKey;
	boolean dirty;
	/**
	 * -1 means unset: paintLabel then falls back to the theme's default color. selectedColor uses
	 * the same sentinel.
	 */
	public int normalColor;
	public int selectedColor;
	protected int topPadding;
	protected int bottomPadding;
	/**
	 * Holds FormItems built by addSubItem; created on the first addition.
	 */
	Vector subItems;
	private TextItem prefixLabel;
		
	public FormItem() {
		this.icon = null;
		this.selectedIcon = null;
		this.highlighted = false;
		this.selected = false;
		this.focused = false;
		this.centered = false;
		this.pressed = false;
		this.hidden = false;
		this.label = null;
		this.leadingItems = null;
		this.trailingItems = null;
		this.command = null;
		this.leftKeyCommand = null;
		this.rightKeyCommand = null;
		this.anchorX = -1;
		this.anchorY = -1;
		this.leftSoftKey = null;
		this.rightSoftKey = null;
		this.dirty = false;
		this.normalColor = -1;
		this.selectedColor = -1;
		this.topPadding = 0;
		this.bottomPadding = 0;
		this.subItems = null;
		this.prefixLabel = null;
		this.layoutFlags = 3;
		this.fixedWidth = 0;
		this.minHeight = 0;
	}
	
	/**
	 * minHeight becomes the lower bound on the measured height.
	 */
	public FormItem(final int minHeight) {
		this.icon = null;
		this.selectedIcon = null;
		this.highlighted = false;
		this.selected = false;
		this.focused = false;
		this.centered = false;
		this.pressed = false;
		this.hidden = false;
		this.label = null;
		this.leadingItems = null;
		this.trailingItems = null;
		this.command = null;
		this.leftKeyCommand = null;
		this.rightKeyCommand = null;
		this.anchorX = -1;
		this.anchorY = -1;
		this.leftSoftKey = null;
		this.rightSoftKey = null;
		this.dirty = false;
		this.normalColor = -1;
		this.selectedColor = -1;
		this.topPadding = 0;
		this.bottomPadding = 0;
		this.subItems = null;
		this.prefixLabel = null;
		this.layoutFlags = 3;
		this.fixedWidth = 0;
		this.minHeight = 0;
		// The default floor of 0 above is then overwritten with the caller's value.
		this.minHeight = minHeight;
	}
	
	public FormItem(final FormItem formItem) {
		this.icon = null;
		this.selectedIcon = null;
		this.highlighted = false;
		this.selected = false;
		this.focused = false;
		this.centered = false;
		this.pressed = false;
		this.hidden = false;
		this.label = null;
		this.leadingItems = null;
		this.trailingItems = null;
		this.command = null;
		this.leftKeyCommand = null;
		this.rightKeyCommand = null;
		this.anchorX = -1;
		this.anchorY = -1;
		this.leftSoftKey = null;
		this.rightSoftKey = null;
		this.dirty = false;
		this.normalColor = -1;
		this.selectedColor = -1;
		this.topPadding = 0;
		this.bottomPadding = 0;
		this.subItems = null;
		this.prefixLabel = null;
		this.layoutFlags = formItem.layoutFlags;
		this.fixedWidth = formItem.fixedWidth;
		this.minHeight = formItem.minHeight;
		this.icon = formItem.icon;
		this.selectedIcon = formItem.selectedIcon;
		this.highlighted = formItem.highlighted;
		this.selected = formItem.selected;
		this.focused = formItem.focused;
		this.centered = formItem.centered;
		this.pressed = formItem.pressed;
		this.hidden = formItem.hidden;
		// Only the label is replaced, by label.copyItem(). The strip vectors, subItems,
		// prefixLabel and linked soft-key items are shared references, so adding a strip to either
		// item changes both once the vector exists.
		this.label = ((formItem.label != null) ? formItem.label.copyItem() : null);
		this.leadingItems = formItem.leadingItems;
		this.trailingItems = formItem.trailingItems;
		this.command = formItem.command;
		this.leftKeyCommand = formItem.leftKeyCommand;
		this.rightKeyCommand = formItem.rightKeyCommand;
		this.anchorX = formItem.anchorX;
		this.anchorY = formItem.anchorY;
		this.leftSoftKey = formItem.leftSoftKey;
		this.rightSoftKey = formItem.rightSoftKey;
		this.dirty = formItem.dirty;
		this.normalColor = formItem.normalColor;
		this.selectedColor = formItem.selectedColor;
		this.topPadding = formItem.topPadding;
		this.bottomPadding = formItem.bottomPadding;
		this.subItems = formItem.subItems;
		this.prefixLabel = formItem.prefixLabel;
	}
	
	public final void setFixedWidth(final int fixedWidth) {
		this.fixedWidth = fixedWidth;
	}
	
	int getFixedWidth() {
		return this.fixedWidth;
	}
	
	/**
	 * Returns the tallest of the minHeight floor, the prefix, the image strips, both icons and the
	 * label. Top and bottom padding are added on top. Strip widths, margins and insets narrow the
	 * width the label wraps in. The prefix is measured at the full width.
	 */
	int measureHeight(int width) {
		int height = 0;
		// A zero or negative minHeight is ignored, so height starts at 0.
		if (this.minHeight > 0) {
			height = this.minHeight;
		}
		if (this.prefixLabel != null) {
			height = Math.max(height, this.prefixLabel.heightFor(width));
		}
		if (this.leadingItems != null) {
			for (int size = this.leadingItems.size(), i = 0; i < size; ++i) {
				final ImageStrip imageStrip = (ImageStrip)this.leadingItems.elementAt(i);
				height = Math.max(height, imageStrip.height);
				// Each strip's width is taken from the width the label may wrap in. The strip
				// heights only raise the floor.
				width -= imageStrip.width;
			}
		}
		if (this.trailingItems != null) {
			for (int size2 = this.trailingItems.size(), j = 0; j < size2; ++j) {
				final ImageStrip imageStrip2 = (ImageStrip)this.trailingItems.elementAt(j);
				height = Math.max(height, imageStrip2.height);
				width -= imageStrip2.width;
			}
		}
		if (this.icon != null) {
			height = Math.max(height, this.icon.getHeight2());
		}
		if (this.selectedIcon != null) {
			height = Math.max(height, this.selectedIcon.getHeight2());
		}
		if (this.label != null) {
			// Margins come off only when a label exists, because only the label's wrapping depends
			// on width. For example, width 200 with one 16-wide strip and item margins of 4 and 4
			// under flags 3 leaves 176 before the text margins.
			if ((this.layoutFlags & 0x2) > 0) {
				width -= Navigator.theme.leftItemMargin;
			}
			if ((this.layoutFlags & 0x1) > 0) {
				width -= Navigator.theme.rightItemMargin;
			}
			int labelWidth = width;
			if (this.label.hasLeftTextMargin()) {
				labelWidth -= Navigator.theme.leftTextMargin;
			}
			if (this.label.hasRightTextMargin()) {
				labelWidth -= Navigator.theme.rightTextMargin;
			}
			height = Math.max(height, this.label.heightFor(labelWidth));
		}
		return height + (this.topPadding + this.bottomPadding);
	}
	
	public final void setFont(final Font font) {
		// Requires an existing label; call setLabelText or setLabel first, otherwise this throws
		// NullPointerException.
		this.label.font = font;
	}
	
	/**
	 * true sets the left soft-key item and false the right, replacing any earlier one.
	 */
	public final FormItem createLinked(final String text, final Attribute command, final boolean left) {
		// Only the item built by Menu.createItem is stored; the text and command are not kept on
		// this item.
		final FormItem item = Menu.createItem(text, command, left);
		if (left) {
			this.leftSoftKey = item;
		}
		else {
			this.rightSoftKey = item;
		}
		return item;
	}
	
	public final FormItem getLinked(final boolean left) {
		if (left) {
			return this.leftSoftKey;
		}
		return this.rightSoftKey;
	}
	
	public final void clearLinked(final boolean left) {
		if (left) {
			this.leftSoftKey = null;
		}
		else {
			this.rightSoftKey = null;
		}
	}
	
	public final void setTopPadding(final int topPadding) {
		this.topPadding = topPadding;
	}
	
	public final void setBottomPadding(final int bottomPadding) {
		this.bottomPadding = bottomPadding;
	}
	
	public final void setPrefixText(final String s) {
		// The prefix TextItem is created once; later calls change its text in place.
		if (this.prefixLabel == null) {
			this.prefixLabel = new TextItem(s);
			return;
		}
		this.prefixLabel.setText(s);
	}
	
	public final void setIcon(final Sprite icon) {
		this.icon = icon;
	}
	
	public final void setSelectedIcon(final Sprite selectedIcon) {
		this.selectedIcon = selectedIcon;
	}
	
	public final void markFocused() {
		this.focused = true;
	}
	
	public final void setHighlighted(final boolean highlighted) {
		this.highlighted = highlighted;
	}
	
	public void setSelected(final boolean selected) {
		this.selected = selected;
		// Deselecting also calls reset on the label; selecting leaves the label untouched.
		if (!selected && this.label != null) {
			this.label.reset();
		}
	}
	
	public final void markCentered() {
		this.centered = true;
	}
	
	public final void markPressed() {
		this.pressed = true;
	}
	
	public void setLabelText(final String s) {
		if (this.label == null) {
			this.label = new TextItem(s);
			return;
		}
		this.label.setText(s);
	}
	
	public final void setLabelTextAligned(final String s, final boolean leftToRight) {
		this.setLabelText(s);
		// setLabelText guarantees a label exists before its direction flag is set.
		this.label.leftToRight = leftToRight;
	}
	
	public final void setLabel(final TextItem label) {
		this.label = label;
	}
	
	public TextItem getLabel() {
		return this.label;
	}
	
	public void setLabelByte(final byte layout) {
		// Like setFont, this needs a label to exist already.
		this.label.setLayout(layout);
	}
	
	public final void setLayoutFlags(final byte layoutFlags) {
		this.layoutFlags = layoutFlags;
	}
	
	public final void setNormalColor(final int normalColor) {
		this.normalColor = normalColor;
	}
	
	public final void setSelectedColor(final int selectedColor) {
		this.selectedColor = selectedColor;
	}
	
	public final void addLeadingItem(final ImageStrip imageStrip) {
		if (this.leadingItems == null) {
			this.leadingItems = new Vector();
		}
		this.leadingItems.addElement(imageStrip);
	}
	
	public final void addTrailingItem(final ImageStrip imageStrip) {
		if (this.trailingItems == null) {
			this.trailingItems = new Vector();
		}
		this.trailingItems.addElement(imageStrip);
	}
	
	/**
	 * Throws when the list is null or empty.
	 */
	public final void removeLastLeadingItem() {
		// Removes the most recently added strip.
		this.leadingItems.removeElementAt(this.leadingItems.size() - 1);
	}
	
	public final void setCommand(final Attribute command) {
		this.command = command;
	}
	
	public Attribute getCommand() {
		return this.command;
	}
	
	public final void setLeftKeyCommand(final Attribute leftKeyCommand) {
		this.leftKeyCommand = leftKeyCommand;
	}
	
	public final void setRightKeyCommand(final Attribute rightKeyCommand) {
		this.rightKeyCommand = rightKeyCommand;
	}
	
	boolean handleKey(final int keyCode) {
		// The left key is checked first, so if the theme's left and right codes are equal, the
		// left command wins. A key with no command set returns false, so the caller can handle it.
		if (keyCode == Navigator.theme.leftKeyCode && this.leftKeyCommand != null) {
			Navigator.navigate(this.leftKeyCommand);
			return true;
		}
		if (keyCode == Navigator.theme.rightKeyCode && this.rightKeyCommand != null) {
			Navigator.navigate(this.rightKeyCommand);
			return true;
		}
		return false;
	}
	
	public final void addSubItem(final String s, final Attribute command) {
		// A sub-item gets the default layout flags 3 and shares the command reference.
		final FormItem item = new FormItem();
		item.setLabelText(s);
		item.command = command;
		if (this.subItems == null) {
			this.subItems = new Vector();
		}
		this.subItems.addElement(item);
	}
	
	boolean paintWithAnchor(final int x, final int y, final int width, final int height, final Graphics graphics) {
		// Layout bit 4: paint at the stored anchor position instead of the given one
		if ((this.layoutFlags & 0x4) > 0) {
			// The given x, y and height are ignored. The width shrinks by anchorX, and the height
			// is measured again at that width, so the height check in paintContent always passes
			// apart from padding effects.
			return this.paintContent(this.anchorX, this.anchorY, width - this.anchorX, this.measureHeight(width - this.anchorX), graphics);
		}
		return this.paintContent(x, y, width, height, graphics);
	}
	
	/**
	 * Draws nothing and returns false when the measured height exceeds height. Only the height without
	 * padding is handed to the parts.
	 */
	protected boolean paintContent(int x, int y, int width, final int height, final Graphics graphics) {
		// Measured at the full width, before margins are taken off, so it matches what
		// measureHeight told the caller.
		final int fullHeight = this.measureHeight(width);
		if (fullHeight > height) {
			return false;
		}
		y += this.topPadding;
		// innerHeight is the tallest part's height, without padding; strips are centred vertically
		// within it.
		final int innerHeight = fullHeight - (this.topPadding + this.bottomPadding);
		if ((this.layoutFlags & 0x2) > 0) {
			x += Navigator.theme.leftItemMargin;
			width -= Navigator.theme.leftItemMargin;
		}
		if ((this.layoutFlags & 0x1) > 0) {
			width -= Navigator.theme.rightItemMargin;
		}
		int contentX = x;
		int contentWidth = width;
		if (this.prefixLabel != null) {
			// The prefix paints across the whole content width. Afterwards the width shrinks by
			// its text width, and only left-to-right is the start moved past it.
			this.prefixLabel.paint(contentX, y, contentWidth, innerHeight, graphics, false);
			contentWidth -= this.prefixLabel.textWidth();
			if (Navigator.theme.leftToRight) {
				contentX += this.prefixLabel.textWidth();
			}
		}
		Sprite sprite = null;
		// A selected item prefers selectedIcon and falls back to icon. An unselected item never
		// shows selectedIcon.
		if (this.selected) {
			if (this.selectedIcon != null) {
				sprite = this.selectedIcon;
			}
			else if (this.icon != null) {
				sprite = this.icon;
			}
		}
		else if (this.icon != null) {
			sprite = this.icon;
		}
		// The centered width is the content width, capped at the available width and widened to
		// the sprite's width. For example, width 100 with content 40 starts at x + 30.
		if (this.centered) {
			contentWidth = this.measureContentWidth(width);
			if (sprite != null) {
				contentWidth = Math.max(contentWidth, sprite.getWidth2());
			}
			contentX = x + (width - contentWidth) / 2;
		}
		if (sprite != null) {
			sprite.paint(contentX, y, contentWidth, innerHeight, graphics);
			// The focus frame is one pixel outside the sprite, at the left end left to right and
			// at the right end right to left.
			if (this.selected && this.focused) {
				// The frame is sized to the sprite plus one pixel on each side: a 20-by-10 sprite
				// gets a 22-by-12 rectangle.
				Painter.drawRect(graphics, (Navigator.theme.leftToRight ? contentX : (contentX + contentWidth - sprite.getWidth2())) - 1, y - 1, sprite.getWidth2() + 2, sprite.getHeight2() + 2, Navigator.theme.itemFocusedBorderColor, false);
			}
			// Without centering, the region shrinks to the sprite's width and, right to left,
			// moves to its right end. For example, width 100 with a 20-wide sprite leaves x
			// shifted by 80 and width 20. A zero-width sprite keeps the full width.
			if (!this.centered) {
				int spriteWidth;
				if ((spriteWidth = sprite.getWidth2()) == 0) {
					spriteWidth = contentWidth;
				}
				final int shift = contentWidth - spriteWidth;
				contentWidth -= shift;
				if (!Navigator.theme.leftToRight) {
					contentX += shift;
				}
			}
		}
		// Leading strips are laid out inside the region left after the sprite step. Left-to-right,
		// the label then starts after them.
		final int leadingWidth = this.paintLeadingItems(contentX, y, contentWidth, innerHeight, graphics);
		int labelWidth = contentWidth - leadingWidth;
		if (Navigator.theme.leftToRight) {
			contentX += leadingWidth;
		}
		final int trailingWidth = this.paintTrailingItems(contentX, y, labelWidth, innerHeight, graphics);
		// For example, content width 100, leading 16 and trailing 24 leave the label 60;
		// left-to-right it starts at x + 16. Right-to-left, trailing strips sit at the left end,
		// so x moves past them instead.
		labelWidth -= trailingWidth;
		if (!Navigator.theme.leftToRight) {
			contentX += trailingWidth;
		}
		if (this.label != null) {
			// The text margins are applied last, so they inset the label inside the space the
			// strips left over.
			if (this.label.hasLeftTextMargin()) {
				contentX += Navigator.theme.leftTextMargin;
				labelWidth -= Navigator.theme.leftTextMargin;
			}
			if (this.label.hasRightTextMargin()) {
				labelWidth -= Navigator.theme.rightTextMargin;
			}
			this.paintLabel(contentX, y, labelWidth, innerHeight, graphics);
		}
		return true;
	}
	
	protected boolean paintLabel(final int x, final int y, final int width, final int height, final Graphics graphics) {
		// A selected or hidden label is painted with the scrolling flag set.
		final boolean scrolling = this.hidden | this.selected;
		if (this.label != null && !this.label.isEmpty()) {
			int color;
			// Selected items use selectedColor only when it is set; otherwise they use
			// normalColor, and then the theme default, the same as unselected items.
			if (this.selected && this.selectedColor != -1) {
				color = this.selectedColor;
			}
			else if (this.normalColor != -1) {
				color = this.normalColor;
			}
			else {
				color = Navigator.theme.defaultColor;
			}
			this.label.setColor(color);
			return this.label.paint(x, y, width, height, graphics, scrolling);
		}
		// A missing or empty label paints nothing and reports false, which hitTest passes on as a
		// miss.
		return false;
	}
	
	final boolean hitTest(int x, final int y, int width, final int height) {
		// A hidden item always counts as a hit, before any measuring.
		if (this.hidden) {
			return true;
		}
		final int fullHeight;
		// Uses the same measure-then-refuse rule as paintContent, so an item too tall for the row
		// never reports a hit.
		if ((fullHeight = this.measureHeight(width)) > height) {
			return false;
		}
		final int innerHeight = fullHeight - (this.topPadding + this.bottomPadding);
		if ((this.layoutFlags & 0x2) > 0) {
			x += Navigator.theme.leftItemMargin;
			width -= Navigator.theme.leftItemMargin;
		}
		if ((this.layoutFlags & 0x1) > 0) {
			width -= Navigator.theme.rightItemMargin;
		}
		int contentX = x;
		int contentWidth = width;
		// Here centering is computed before the prefix width is taken off, and the sprite's width
		// is not included.
		if (this.centered) {
			contentWidth = this.measureContentWidth(width);
			contentX = x + (width - contentWidth) / 2;
		}
		if (this.prefixLabel != null) {
			contentWidth -= this.prefixLabel.textWidth();
			if (Navigator.theme.leftToRight) {
				contentX += this.prefixLabel.textWidth();
			}
		}
		Sprite sprite = null;
		if (this.selected) {
			if (this.selectedIcon != null) {
				sprite = this.selectedIcon;
			}
			else if (this.icon != null) {
				sprite = this.icon;
			}
		}
		else if (this.icon != null) {
			sprite = this.icon;
		}
		if (sprite != null) {
			// A sprite whose mode equals 16 counts as a hit without checking the strips or the
			// label.
			if (sprite.mode == 16) {
				return true;
			}
			if (!this.centered) {
				int spriteWidth;
				if ((spriteWidth = sprite.getWidth2()) == 0) {
					spriteWidth = contentWidth;
				}
				final int shift = contentWidth - spriteWidth;
				contentWidth -= shift;
				if (!Navigator.theme.leftToRight) {
					contentX += shift;
				}
			}
		}
		// With a null Graphics the strip helper returns only the total width, so the geometry
		// matches painting without drawing anything.
		final int leadingWidth = this.paintLeadingItems(contentX, y, contentWidth, innerHeight, null);
		int labelWidth = contentWidth - leadingWidth;
		if (Navigator.theme.leftToRight) {
			contentX += leadingWidth;
		}
		if (this.trailingItems != null && this.trailingItems.size() > 0) {
			// Unlike paintContent, the start is not moved right-to-left past the trailing strips
			// here.
			labelWidth -= this.paintTrailingItems(contentX, y, labelWidth, innerHeight, null);
		}
		if (this.label != null) {
			if (this.label.hasLeftTextMargin()) {
				contentX += Navigator.theme.leftTextMargin;
				labelWidth -= Navigator.theme.leftTextMargin;
			}
			if (this.label.hasRightTextMargin()) {
				labelWidth -= Navigator.theme.rightTextMargin;
			}
			// The final answer is paintLabel's result, computed with a null Graphics.
			return this.paintLabel(contentX, y, labelWidth, innerHeight, null);
		}
		return false;
	}
	
	/**
	 * A positive fixedWidth overrides the measurement. Otherwise the label's text width and all
	 * strip widths are summed, plus twice the larger inset when the label uses one. Insets of 4
	 * and 6 add 12. The result never exceeds maxWidth.
	 */
	private int measureContentWidth(final int maxWidth) {
		if (this.fixedWidth > 0) {
			return this.fixedWidth;
		}
		int width = 0;
		if (this.label != null && (this.label.hasLeftTextMargin() || this.label.hasRightTextMargin())) {
			// The larger inset is doubled even if the label uses only one side.
			width += 2 * Math.max(Navigator.theme.leftTextMargin, Navigator.theme.rightTextMargin);
		}
		if (this.label != null && !this.label.isEmpty()) {
			width += this.label.textWidth();
		}
		if (this.leadingItems != null) {
			width += sumWidths(this.leadingItems);
		}
		if (this.trailingItems != null) {
			width += sumWidths(this.trailingItems);
		}
		// Capping at maxWidth keeps the centering offset (width - contentWidth) / 2 from going
		// negative.
		if (maxWidth < width) {
			return maxWidth;
		}
		return width;
	}
	
	/**
	 * Adds ImageStrip widths in order; an empty vector gives 0.
	 */
	private static int sumWidths(final Vector vector) {
		int total = 0;
		for (int size = vector.size(), i = 0; i < size; ++i) {
			total += ((ImageStrip)vector.elementAt(i)).width;
		}
		return total;
	}
	
	private int paintLeadingItems(final int x, final int y, final int width, final int height, final Graphics graphics) {
		int offset = 0;
		// No strips means no width is used, and nothing is drawn.
		if (this.leadingItems == null || this.leadingItems.size() == 0) {
			return 0;
		}
		for (int size = this.leadingItems.size(), i = 0; i < size; ++i) {
			final ImageStrip imageStrip;
			final int stripWidth = (imageStrip = (ImageStrip)this.leadingItems.elementAt(i)).width;
			final int stripHeight = imageStrip.height;
			// Left-to-right, strips run rightward from x. Right-to-left, they start at the right
			// edge and run leftward, so the first strip is always on the reading-start side.
			final int stripX = Navigator.theme.leftToRight ? (x + offset) : (x + width - stripWidth - offset);
			// Centred vertically: height 20 with a 12-tall strip places it at y + 4.
			final int stripY = y + (height - stripHeight) / 2;
			if (graphics != null) {
				imageStrip.paint(stripX, stripY, stripWidth, graphics);
			}
			offset += stripWidth;
		}
		// The total is not clipped to width, so callers can get a negative label width when the
		// strips are wider than the region.
		return offset;
	}
	
	private int paintTrailingItems(final int x, final int y, final int width, final int height, final Graphics graphics) {
		int offset = 0;
		if (this.trailingItems == null || this.trailingItems.size() == 0) {
			return 0;
		}
		for (int size = this.trailingItems.size(), i = 0; i < size; ++i) {
			final ImageStrip imageStrip;
			final int stripWidth = (imageStrip = (ImageStrip)this.trailingItems.elementAt(i)).width;
			final int stripHeight = imageStrip.height;
			// This mirrors the leading layout: left-to-right, trailing strips stack inward from
			// the right edge, and right-to-left they stack from x.
			final int stripX = Navigator.theme.leftToRight ? (x + width - offset - stripWidth) : (x + offset);
			final int stripY = y + (height - stripHeight) / 2;
			if (graphics != null) {
				imageStrip.paint(stripX, stripY, stripWidth, graphics);
			}
			offset += stripWidth;
		}
		return offset;
	}
}
