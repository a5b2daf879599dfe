/*
 * Draws one frame from an image laid out as a grid of equal frames, numbered left to right and row
 * by row. setFrame and setPosition only store what paint reads. release drops the image, so paint
 * must not run after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Frames of equal size, taken in rows from one image, drawn one at a time. */
public final class SpriteSheet {
    private Image image;
    private final int frameWidth;
    private final int frameHeight;
    private int frame;
    private int x;
    private int y;

    public SpriteSheet(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        // The number of frames per row comes from the image width. With 22x28 frames in a 240 px
        // image, perRow is 10, so frame 13 is cut from x 66, y 28.
        int perRow = image.getWidth() / frameWidth;
        g.drawRegion(image, frame % perRow * frameWidth, frame / perRow * frameHeight, frameWidth, frameHeight, 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        image = null;
    }
}
