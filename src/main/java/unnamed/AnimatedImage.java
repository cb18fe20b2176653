package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated image.
 */
public final class AnimatedImage {
	/* Flags. */
	/** Plain colored rectangle. */
	static final int IMAGE = 0x00;

	/** Single image, or a region of it. */
	static final int SINGLE = 0x01;

	/** Images placed side by side, spread over the given width. */
	static final int JOINED = 0x02;
	
	/** Image made of three parts: both ends with the middle part
	 * repeated horizontally to fill the given width. */
	static final int PINHINGED = 0x04;
	
	/** Image made of three parts: both ends with the middle part
	 * repeated vertically to fill the given height. */	
	static final int VERTPINHINGED = 0x08;

	/** Frames displayed one after another, one per paint. */
	static final int ANIMATED = 0x10;

	/** Frames are created when first requested. */
	static final int LAZY = 0x20;

	/** All images painted at the same position. */
	static final int LAYERED = 0x40;

	/** Flags. */
	byte flags = IMAGE;
	
	/** Cached images. */
	private Image[] frames = null;

	/** Color. */
	private int color = -1;
	
	/** Number of frames. */
	private int frameCount;
	
	/** Current animation frame. */
	private int frame = -1;

	/** Width of this animated image in pixels. */
	private int width = -1;

	/** Height of this animated image in pixels. */
	private int height;

	/** X coordinate of the copy-region on the image. */
	int regionX = -1;

	/** Y coordinate of the copy-region on the image. */
	int regionY = -1;
	
	/** Automatically resized. */
	private boolean autosized = false;
	
	/**
	 * Constructor.
	 */
	public AnimatedImage(Image[] images) {
		this.frames = images;
		this.height = -1;
		this.flags = SINGLE;
	}

	/**
	 * Constructor for an automatically sized image.
	 */
	public AnimatedImage() {
		this.width = -1;
		this.height = -1;
		this.autosized = true;
	}

	/**
	 * Constructor.
	 */
	public AnimatedImage(Image image, int frameCount) {
		this.frames = new Image[1];
		this.frames[0] = image;
		this.frameCount = frameCount;
		// Frames lie side by side in one strip. For example, a 120px strip with 4 frames gives
		// 30px frames. frameCount must not be zero.
		this.width = image.getWidth() / frameCount;
		flags = ANIMATED;
	}

	/**
	 * Constructor.
	 */
	public AnimatedImage(Image image, int xOffset, int width) {
		this.frames = new Image[1];
		this.frames[0] = image;
		this.width = width;
		this.regionX = xOffset;
		this.regionY = 0;
		flags = SINGLE;
	}

	/**
	 * Constructor. Creates a colored image.
	 */
	public AnimatedImage(int color) {
		this.color = color;
		flags = IMAGE;
	}
	
	/**
	 * Returns image height.
	 */
	public final int getHeight2() {
		// An autosized image reports -1 until its first paint records the size.
		if (autosized) {
			return height;
		}
		int h = Math.max(height, 0);
		Image[] images = getFrames();
		if ((images == null) || (images.length == 0)) return h;
		for (Image image : images) {
			h = Math.max(h, image.getHeight());
		}
		return h;
	}
	
	/**
	 * Returns image width.
	 */
	public final int getWidth2() {
		// A width of -1 means the widest frame decides.
		if (width != -1) return width;
		int w = 0;
		Image[] images = getFrames();
		if ((images == null) || (images.length == 0)) return 0;
		for (Image image : images) {
			w = Math.max(w, image.getWidth());
		}
		return w;
	}

	/**
	 * Returns image fragments for this object, necessary to paint it.
	 */
	public final Image[] getFrames() {
		if (frames != null) {
			return frames;
		}
		if ((flags & LAZY) > 0) {
			try {
				frames = new Image[]{Image.createImage((String) null)};
			} catch (IOException e) {}
		}
		return frames;
	}

	/**
	 * Paints the image on the given graphics.
	 */
	final void paint(int x, int y, int w, int h, Graphics g) {
		boolean leftToRight = Navigator.theme.leftToRight;
		// Autosized images draw nothing; the first paint records the box size and keeps it.
		if (autosized) {
			if (this.width < 0) {
				this.width = w;
			}
			if (this.height < 0) {
				this.height = h;
			}
			return;
		}
		// Compared with ==, so the plain rectangle is used only when no other flag is set.
		if (this.flags == IMAGE) {
			Painter.drawRect(g, x, y, w, h, color, true);
			return;
		}
		// Left edge in left-to-right layout, right edge otherwise, as Painter anchors images there.
		int x1 = leftToRight ? x : x + w;

		Image[] frames = getFrames();
		if ((frames == null) || (frames.length <= 0)) return;

		// Branches are tested in this order, so combined flags use only the first that matches.
		if ((flags & SINGLE) > 0) {
			// regionX is set only by the region constructor. It copies width pixels of frame 0
			// from that offset.
			if (regionX > -1) {
				Painter.drawImageRegion(g, this.frames[0], x1, y, regionX, regionY,
						this.width, this.frames[0].getHeight());
			} else {
				Image image = frames[0];
				if (image == null) {
					return;
				}
				Painter.drawImage(g, image, x1, y);
			}
		} else if ((flags & JOINED) > 0) { 
			int count = frames.length;
			int totalW = 0;

			for (int i = 0; i < count; i++) {
				totalW += frames[i].getWidth();
			}
			// Spare width is split between gaps. For example, w 100 with three 20px images gives
			// (100-60)/2 = 20px gaps. At least two frames are needed, and negative gaps become 0.
			int delta = (w - totalW) / (count - 1);

			if (delta < 0) delta = 0;
			for (int i = 0; i < count; i++) {
				Image image = frames[i];
				Painter.drawImage(g, image, x1, y);					
				x1 += (leftToRight ? 1 : -1) * (image.getWidth() + delta);
			}
		} else if ((flags & PINHINGED) > 0) {
			Image LSide = frames[0];
			Image center = frames[1];
			Image RSide = frames[2];
			int LSideW = LSide.getWidth();
			int centerW = center.getWidth();
			int RSideW = RSide.getWidth();
			Painter.drawImage(g, LSide, leftToRight ? x : x + LSideW, y);
			Painter.drawImage(g, RSide, leftToRight ? x + w - RSideW : x + w, y);
			// Only whole middle copies that fit between the ends are drawn. For example, w 50,
			// 10px ends and an 8px middle give 3 copies and 6px unfilled.
			for (int i = x + LSideW; (i + centerW) <= (x + w - RSideW); i += centerW) {
				Painter.drawImage(g, center, leftToRight ? i : i + centerW, y);					
			}
		} else if ((flags & VERTPINHINGED) > 0) {
			int upperH = frames[0].getHeight();
			int lowerH = frames[2].getHeight();
			int mainH = frames[1].getHeight();
			Painter.drawImage(g, frames[0], x1, y);				
			Painter.drawImage(g, frames[2], x1, y + h - lowerH);				
			// Copies start while above the lower end, so the last may overlap it.
			for (int i = y + upperH; i < (y + h - lowerH); i += mainH) {
				Painter.drawImage(g, frames[1], x1, i);						
			}
		} else if ((flags & ANIMATED) > 0) {
			if (this.width != -1) {
				// The frame counter starts at -1, so the first paint shows frame 0 and each paint
				// advances one.
				Painter.drawImageRegion(g, this.frames[0], x1, y, 
						((++frame) % frameCount) * this.width, 0, this.width,
						this.frames[0].getHeight());
			} else {
				Painter.drawImage(g, frames[(++frame) % frames.length], x1, y);
			}
		} else if (flags == LAYERED) {
			for (Image image : frames) {
				Painter.drawImage(g, image, x1, y);
			}
		}
	}
}
