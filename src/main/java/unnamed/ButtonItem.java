/*
 * Holds one image, a stack of images drawn at the same spot, or no images at all, with a size
 * taken from the first image or given directly; draw paints every image at x, or at x+d when the
 * theme is right-to-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonItem
{
  public Image[] images = null;

  public int width;
  public int height;

  public ButtonItem(Image image)
  {
    images = new Image[] {image};
    width = image.getWidth();
    height = image.getHeight();
  }
  
  public ButtonItem(Image[] images)
  {
    this.images = images;
    // images[0] is read here, so an empty array throws ArrayIndexOutOfBoundsException.
    width = images[0].getWidth();
    height = images[0].getHeight();
  }

  public ButtonItem(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  final void draw(int x, int y, int d, Graphics g)
  {
    boolean leftToRight = Navigator.theme.leftToRight;
    if(images != null)
      for(int i=0; i<images.length; ++i)
        Painter.drawImage(g, images[i], leftToRight? x:x+d, y);
  }
}
