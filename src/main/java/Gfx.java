import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resources and drawing. The bitmap fonts /f0.png and /f1.png are missing art: a font id stands
 * for the device font. Images the jar does not hold come back as one blank placeholder.
 */
public final class Gfx {
    private static Image placeholder;
    private static int fontCount;

    /** The resource's bytes, or null when the jar holds none. */
    public static byte[] loadBytes(String name) {
        InputStream in = name.length() == 0 ? null : Gfx.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The image, or for a name the jar does not hold the placeholder: plain mid-grey, as wide as
     * a 240 px screen and tall enough for every frame grid taken from it (42 tiles of 22x28 in
     * rows of ten); not taller, so that the menu still finds room below the banner.
     */
    public static Image loadImage(String name) {
        byte[] data = loadBytes(name);
        if (data != null) {
            return Image.createImage(data, 0, data.length);
        }
        if (placeholder == null) {
            placeholder = Image.createImage(240, 140);
            Graphics g = placeholder.getGraphics();
            g.setColor(0x808080);
            g.fillRect(0, 0, 240, 140);
        }
        return placeholder;
    }

    /** Hands out the next font id; the font draws with the device font. */
    public static int loadFont(String name) {
        return fontCount++;
    }

    public static int createFont(String name, short[] palette) {
        return loadFont(name);
    }

    public static short[] loadPalette(String name, short[] data) {
        return data;
    }

    /** The device font serves every font id, so choosing or releasing one changes nothing. */
    public static void useFont(int id) {
    }

    public static void releaseFont() {
    }

    public static Font getFont(Graphics g) {
        return g.getFont();
    }

    public static void setFont(Graphics g, Font font) {
        g.setFont(font);
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static int stringWidth(Font font, String s) {
        return font.stringWidth(s);
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, validAnchor(anchor));
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, y, validAnchor(anchor));
    }

    /** The game's anchors to lcdui's: bit 1 centres horizontally, the text hangs from y. */
    private static int validAnchor(int anchor) {
        return ((anchor & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP;
    }

    /** The box fills the screen and is laid out. */
    public static void prepareTextBox(TextPanel box, int w, int h) {
        box.setBounds(0, 0, w, h, 8);
        box.layout();
    }
}
