import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font as the painters use it. The drawing calls set the font on the Graphics themselves, so
 * callers only choose the colour.
 */
public class FontWrapper {
    private final Font font;

    public FontWrapper(Font font) {
        this.font = font;
    }

    public int getHeight() {
        return this.font.getHeight();
    }

    public int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public int charWidth(char c) {
        return this.font.charWidth(c);
    }

    /**
     * Sets its font on every call, so a Graphics left with another painter's font still draws in
     * this one.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(this.font);
        g.drawString(text, x, y, anchor);
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
        g.setFont(this.font);
        g.drawChar(c, x, y, anchor);
    }
}
