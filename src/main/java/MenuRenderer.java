import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the menus, the level list and the wrapped text pages for KnightRaid_M2.
 */
public class MenuRenderer {

    // rows of a menu, in pixels
    static final int ROW_HEIGHT = 20;

    /**
     * One item a row from y, centred on x. menuIndex is 1-based; that row gets arrowUpFocus and
     * the pointer, the other rows arrowUp.
     */
    public static void drawMenu(Graphics g, String[] items, int x, int y, int menuIndex, Image arrowUp, Image pointer, Image arrowUpFocus) {
        for (int i = 0; i < items.length; i++) {
            int rowY = y + i * ROW_HEIGHT;
            if (i + 1 == menuIndex) {
                g.drawImage(arrowUpFocus, x - 50, rowY + 2, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(pointer, x + 50, rowY + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(arrowUp, x - 50, rowY + 2, Graphics.TOP | Graphics.RIGHT);
            }
            KnightRaid_M2.fontRenderer.drawString(g, items[i], x, rowY, 20, false);
        }
    }

    /**
     * The level list as drawMenu draws it, with lockIcon beside every level above highestLevel.
     */
    public static void drawLevelMenu(Graphics g, String[] levelNames, int x, int y, int menuIndex, Image arrowUp, Image pointer, int highestLevel, Image lockIcon, Image arrowUpFocus) {
        drawMenu(g, levelNames, x, y, menuIndex, arrowUp, pointer, arrowUpFocus);
        for (int level = highestLevel + 1; level <= levelNames.length; level++) {
            g.drawImage(lockIcon, x + 30, y + (level - 1) * ROW_HEIGHT + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text split at the cumulative end offsets in breaks, lines itemHeightScaled apart and
     * centred on x, the first at y - scrollOffset, inside a window itemSpacingTotal high from y.
     * Returns 1 when every line fits the window, else 2 at the top, 8 when the last line is in
     * view and 0 between.
     */
    public static byte drawText(Graphics g, Vector breaks, String text, int screenWidth, int screenHeight, int menuTop, int itemSpacingTotal, int itemHeightScaled, int x, int y, int scrollOffset, int itemStep) {
        g.setClip(0, y, screenWidth, itemSpacingTotal);
        int start = 0;
        for (int i = 0; i < breaks.size(); i++) {
            // wrapText's final offset can lie one past the end of the text.
            int end = Math.min(((Integer) breaks.elementAt(i)).intValue(), text.length());
            KnightRaid_M2.fontRenderer.drawString(g, text.substring(start, end).trim(), x, y - scrollOffset + i * itemHeightScaled, 20, false);
            start = end;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int textHeight = breaks.size() * itemHeightScaled;
        if (textHeight <= itemSpacingTotal)
            return 1;
        if (scrollOffset <= 0)
            return 2;
        if (textHeight - scrollOffset <= itemSpacingTotal)
            return 8;
        return 0;
    }
}
