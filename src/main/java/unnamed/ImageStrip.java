package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of images drawn from one anchor. Its size comes from the first image, or from the caller
 * when no images are given.
 */
public final class ImageStrip {

	/**
	 * Array of images that make up this strip
	 */
	public Image images[] = null;

	/**
	 * Width of the strip, corresponding to the width of the first image
	 */
	public int width;

	/**
	 * Height of the strip, corresponding to the height of the first image
	 */
	public int height;
	
	/**
	 * Constructor
	 */
	public ImageStrip(Image image) {

		// Set image
		this.images = new Image[] { image };
		width = image.getWidth();
		height = image.getHeight();
		
	}

	/**
	 * Constructor
	 */
	public ImageStrip(Image images[]) {

		// Set images
		this.images = images;
		// The array must hold at least one image. It is kept by reference, not copied.
		width = images[0].getWidth();
		height = images[0].getHeight();
		
	}

	/**
	 * Constructor
	 */
	public ImageStrip(int width, int height) {
		// images stays null here, so paint draws nothing.
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Paints this image strip
	 * 
	 * @param	x			X anchor coordinate
	 * @param	y			Y anchor coordinate
	 * @param	width		Width of rectangular bounding area
	 * @param	g			Graphics context to draw on
	 */
	final void paint(int x, int y, int width, Graphics g) {

		// Check right-to-left
		boolean leftToRight = Navigator.theme.leftToRight;
		
		// Draw images
		for (int i = 0; images != null && i < images.length; i++) Painter.drawImage(g, images[i], leftToRight ? x : x + width, y);
		
	}

	/**
	 * Returns logical width of this image strip; corresponds to the
	 * width of the first image in the strip
	 * 
	 * @return	Width value
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Returns logical height of this image strip; corresponds to the
	 * height of the first image in the strip
	 * 
	 * @return	Height value
	 */
	public final int getHeight() {
		return height;
	}
	
}
