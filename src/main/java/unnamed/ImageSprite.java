/*
 * Wraps one image, a sequence of images or just a size, and paints every held image stacked at one
 * point; a sprite built from a size alone has no images and paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {

	public Image[] images = null;

	public int width;
	public int height;

	public ImageSprite(Image singleImage) {
		images = new Image[] {singleImage};
		width = singleImage.getWidth();
		height = singleImage.getHeight();
	}
	/**
	 * Width and height come from the first image only, so the array must hold at least one image.
	 */
	public ImageSprite(Image[] imageSequence) {
		images = imageSequence;
		width = images[0].getWidth();
		height = images[0].getHeight();
	}
	public ImageSprite(int width, int height) {
		this.width = width;
		this.height = height;
	}

	final void paint(int x, int y, int width, Graphics g) {
		
		boolean systemLtr = Navigator.theme.leftToRight;
		
		if (images!=null) {
			for (int i=0; i<images.length; i++) {
				// Every image is drawn at the same point; in right-to-left layouts x is shifted by
				// width.
				Painter.drawImage(g, images[i], systemLtr?x:x+width, y);
			}
		}
	}

}
