/*
 * Holds paragraphs as strings and turns them into display lines only when setBounds runs, so text
 * appended later shows only after setBounds is called again. Lines wrap to the box width in the
 * default font. firstLine is the top visible line: scroll, pageUp and pageDown move it, and layout
 * and clear reset it. paint draws from firstLine as many lines as fit in viewHeight.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A box of text: paragraphs wrapped to its width, scrolled by lines or pages. */
public final class TextPanel {
    public int contentHeight;
    public int viewHeight;
    private final Font font = Font.getDefaultFont();
    private final Vector paragraphs = new Vector();
    private final Vector lines = new Vector();
    private int left;
    private int top;
    private int right;
    private int firstLine;

    public void clear() {
        paragraphs.removeAllElements();
        lines.removeAllElements();
        firstLine = 0;
        contentHeight = 0;
    }

    /** A paragraph; "\n" breaks its lines. */
    public void append(String text) {
        paragraphs.addElement(text);
    }

    /** Wraps the text to the box, leaving gap px at the right for the marks of more text. */
    public void setBounds(int left, int top, int right, int bottom, int gap) {
        this.left = left;
        this.top = top;
        this.right = right;
        viewHeight = bottom - top;
        lines.removeAllElements();
        for (int p = 0; p < paragraphs.size(); p++) {
            String text = (String) paragraphs.elementAt(p);
            int start = 0;
            // Each piece between "\n" marks is wrapped on its own. A text ending in "\n" adds a
            // final empty line.
            for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
                wrap(text.substring(start, end), right - left - gap);
            }
            wrap(text.substring(start), right - left - gap);
        }
        contentHeight = lines.size() * font.getHeight();
    }

    /**
     * Words are cut after each space, which stays with the word. A word that would push the
     * trimmed line past width starts a new line. A single word wider than width still goes on a
     * line by itself, unbroken. Empty text adds one empty line.
     */
    private void wrap(String text, int width) {
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            end = end < 0 ? text.length() : end + 1;
            String word = text.substring(start, end);
            if (line.length() > 0 && font.stringWidth((line + word).trim()) > width) {
                lines.addElement(line.trim());
                line = "";
            }
            line += word;
            start = end;
        }
        lines.addElement(line.trim());
    }

    /** Shows the text from its first line. */
    public void layout() {
        firstLine = 0;
    }

    private int visibleLines() {
        return Math.max(1, viewHeight / font.getHeight());
    }

    public void scroll(int by) {
        // Clamps firstLine to 0 through the last full page. With 30 lines and 10 visible the top
        // line stays within 0 to 20. With fewer lines than fit, the upper bound is negative and
        // the max makes it 0.
        firstLine = Math.max(0, Math.min(firstLine + by, lines.size() - visibleLines()));
    }

    public void pageUp() {
        scroll(-visibleLines());
    }

    public void pageDown() {
        scroll(visibleLines());
    }

    /** Draws the lines that fit in the current colour; arrows marks text above and below. */
    public void paint(Graphics g, boolean centred, boolean arrows) {
        int h = font.getHeight();
        int n = Math.min(visibleLines(), lines.size() - firstLine);
        Gfx.setFont(g, font);
        for (int i = 0; i < n; i++) {
            // Gfx.drawString keeps only the centring bit and always adds TOP, so both anchors hang
            // the text from y.
            Gfx.drawString(g, (String) lines.elementAt(firstLine + i), centred ? (left + right) / 2 : left, top + i * h,
                    centred ? Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
        }
        if (arrows && firstLine > 0) {
            // The arrows sit in the right-hand gap left by setBounds. The up arrow is at the top,
            // and the down arrow ends at the bottom of the last full row.
            g.fillTriangle(right - 8, top + 6, right, top + 6, right - 4, top);
        }
        if (arrows && firstLine + n < lines.size()) {
            int y = top + visibleLines() * h;
            g.fillTriangle(right - 8, y - 6, right, y - 6, right - 4, y);
        }
    }
}
