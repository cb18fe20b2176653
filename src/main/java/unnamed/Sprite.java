/*
 * A drawable whose behaviour is picked by mode: 0 fills a colour, bit 1 draws the first frame or a
 * fixed region of it, 2 spreads the frames across the width, 4 and 8 build three-piece horizontal
 * and vertical bars, 0x10 shows the next frame or strip cell on each paint, 64 stacks all frames,
 * and 0x20 loads the image from a resource path on first use. The no-argument form is a spacer
 * that draws nothing and takes its size from its first paint. Size getters and paint read images
 * through getFrames.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * paint tests bits 1, 2, 4, 8 and 0x10 in that order, so a mode with several bits takes the
     * lowest; 64 matches only exactly.
     */
    byte mode;
    private Image[] frames;
    private String path = null;
    private int fillColor = 0xffffffff;
    private int height;
    /**
     * -1 so the first pre-increment in paint shows frame or cell 0.
     */
    private int frameIndex = -1;
    private int columns;
    /**
     * -1 means no preset width; the strip and region forms set it to the cell or region width.
     */
    private int width = -1;
    int regionX = -1;
    int regionY = -1;
    private boolean spacer = false;

    public Sprite(Image[] frames) {
        this.frames = frames;
        this.height = -1;
        this.mode = 1;
    }

    public Sprite() {
        this.width = -1;
        this.height = -1;
        this.spacer = true;
    }

    /**
     * Cells are equal slices of the image: 120 pixels over 4 columns gives 30-pixel cells, shown
     * in turn by mode 0x10.
     */
    public Sprite(Image image, int columns) {
        this.frames = new Image[]{image};
        this.columns = columns;
        this.width = image.getWidth() / columns;
        this.mode = 0x10;
    }

    public Sprite(Image image, int startX, int length) {
        this.frames = new Image[]{image};
        this.width = length;
        this.regionX = startX;
        this.regionY = 0;
        this.mode = 1;
    }

    public Sprite(int color) {
        this.fillColor = color;
        this.mode = 0;
    }

    public Sprite(String path) {
        this.path = path;
        // 33 is 0x20 | 1: loaded lazily, then drawn as a single image.
        this.mode = 33;
    }

    /**
     * Gets the tallest frame height, at least the preset height
     */
    public final int getHeight2() {

        if (spacer) {
            return height;
        }
        // The unset -1 counts as 0, so a sprite with no frames reports 0.
        int maxHeight = Math.max(height, 0);
        Image[] frames = getFrames();

        if (frames == null || frames.length == 0) {
            return maxHeight;
        }

        for (Image frame : frames) {
            maxHeight = Math.max(maxHeight, frame.getHeight());
        }
        return maxHeight;
    }

    /**
     * Gets the preset width, else the widest frame width
     */
    public final int getWidth2() {

        if (width != -1) {
            return width;
        }
        int maxWidth = 0;
        Image[] frames = getFrames();

        if (frames == null || frames.length == 0) {
            return 0;
        }

        for (Image frame : frames) {
            maxWidth = Math.max(maxWidth, frame.getWidth());
        }
        return maxWidth;
    }

    public final Image[] getFrames() {
        if (frames != null) {
            return frames;
        }
        // A failed load leaves frames null, so the next call tries again.
        if ((mode & 0x20) > 0) { //loaded lazily from path
            try {
                frames = new Image[]{Image.createImage(path)};
            } catch (IOException ioe) {
            }
        }
        return frames;
    }

    final void paint(int x, int y, int width, int height, Graphics g) {
        boolean leftToRight = Navigator.theme.leftToRight;
        if (spacer) { //a spacer takes the first size it is painted with
            if (this.width < 0) {
                this.width = width;
            }
            if (this.height < 0) {
                this.height = height;
            }
            return;
        }
        if (mode == 0) {
            Painter.drawRect(g, x, y, width, height, fillColor, true);
            return;
        }
        // The anchor edge Painter expects: the left edge left to right, the right edge otherwise.
        int startX = x + (leftToRight ? 0 : width);
        Image[] frames = getFrames();
        if (frames == null || frames.length <= 0) {
            return;
        }
        if ((mode & 1) > 0) {
            if (regionX >= 0) {
                Painter.drawImageRegion(g, this.frames[0], startX, y, regionX, regionY, this.width, this.frames[0].getHeight());
                return;
            }
            Image frame = frames[0];
            if (frame == null) {
                return;
            }
            Painter.drawImage(g, frame, startX, y);
        } else if ((mode & 2) > 0) {
            int frameCount = frames.length;
            int frameSum = 0;
            for (int i = 0; i < frameCount; i++) {
                frameSum += frames[i].getWidth();
            }

            // Spreads the leftover width evenly between frames; 100 pixels with three 20-pixel
            // frames gives a gap of 20. A negative gap is clamped, and a single frame has no gap.
            int gap = frameCount > 1 ? (width - frameSum) / (frameCount - 1) : 0;
            if (gap < 0) {
                gap = 0;
            }

            for (int i = 0; i < frameCount; i++) {
                Image currentFrame = frames[i];
                Painter.drawImage(g, currentFrame, startX, y);
                startX += (leftToRight ? 1 : -1) * (currentFrame.getWidth() + gap);
            }
        } else if ((mode & 4) > 0) {
            Image front = frames[0];
            Image cell = frames[1];
            Image back = frames[2];
            int frontBorder = front.getWidth();
            int cellWidth = cell.getWidth();
            int backBorder = back.getWidth();

            //fill in horizontal
            Painter.drawImage(g, front, (leftToRight ? x : (x + frontBorder)), y);
            Painter.drawImage(g, back, (leftToRight ? x + width - backBorder : (x + width)), y);
            // Only whole cells are tiled: with x 0, width 100, 10-pixel ends and 25-pixel cells
            // they land at 10, 35 and 60, leaving 85 to 90 bare. Under RTL each x is the image's
            // right edge for Painter's RIGHT anchor.
            for (int pos = x + frontBorder; (pos + cellWidth <= x + width - backBorder); pos += cellWidth) {
                Painter.drawImage(g, cell, (leftToRight ? pos : (pos + cellWidth)), y);
            }
        } else if ((mode & 8) > 0) {
            int top = frames[0].getHeight();
            int bottom = frames[2].getHeight();
            int cellHeight = frames[1].getHeight();

            Painter.drawImage(g, frames[0], startX, y);
            Painter.drawImage(g, frames[2], startX, (y + height) - bottom);
            //fill in vertical
            for (int pos = y + top; (pos < y + height - bottom); pos += cellHeight) {
                Painter.drawImage(g, frames[1], startX, pos);
            }
        } else if ((mode & 0x10) > 0) { //cycle
            if (this.width != -1) { //an unwrapped strip
                // The source x is (frameIndex % columns) * width: with 4 columns of 30 pixels
                // successive paints read 0, 30, 60, 90, then 0 again.
                Painter.drawImageRegion(g, this.frames[0], startX, y, ((++frameIndex) % columns * this.width), 0, this.width, this.frames[0].getHeight());
                return;
            }
            Image frame = frames[((++frameIndex) % frames.length)];
            Painter.drawImage(g, frame, startX, y);
        } else if (mode == 64) {
            // Frames share one position, so later frames cover earlier ones.
            for (Image frame : frames) {
                Painter.drawImage(g, frame, startX, y);
            }
        }
    }
}
