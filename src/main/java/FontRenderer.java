import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in a small light font. Every caller places text by its centre, so s is
 * drawn centred on x with its top at y, whatever anchor is passed.
 */
public class FontRenderer {

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(255, 255, 204);
        g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor, boolean flag) {
        drawString(g, s, x, y, anchor);
    }
}
