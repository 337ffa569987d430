/*
 * Draws one coloured line of text in which backslash, caret, backtick and underscore become filled
 * triangles pointing left, right, down and up. Measuring and drawing both give each such marker
 * cap+1 pixels, so centred and right-aligned strings line up. y is the top edge, and the text sits
 * on a baseline cap pixels lower.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private static final String ARROWS = "\\^`_";
    private Font font;
    private int rgb;
    private int cap;

    public BitmapFont(Font font, int rgb) {
        this.font = font;
        this.rgb = rgb;
        // With a baseline of 14 pixels, cap is 14*7/10 = 9, so markers are 8-pixel triangles in
        // 10-pixel cells.
        this.cap = font.getBaselinePosition() * 7 / 10;
    }

    public final int getHeight() {
        return this.cap + 2;
    }

    public final int stringWidth(String s) {
        int w = this.font.stringWidth(s);
        for (int i = 0; i < s.length(); ++i) {
            if (ARROWS.indexOf(s.charAt(i)) >= 0) {
                // Replaces the glyph width the font reports for this marker with its cap+1 cell.
                w += this.cap + 1 - this.font.charWidth(s.charAt(i));
            }
        }
        return w;
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        g.setColor(this.rgb);
        g.setFont(this.font);
        int start = 0;
        for (int i = 0; i <= s.length(); ++i) {
            // Past the end, index 4 flushes the last text run and draws no triangle.
            int arrow = i < s.length() ? ARROWS.indexOf(s.charAt(i)) : 4;
            if (arrow < 0) {
                continue;
            }
            g.drawSubstring(s, start, i - start, x, y + this.cap, Graphics.BASELINE | Graphics.LEFT);
            x += this.font.substringWidth(s, start, i - start);
            int c = this.cap - 1;
            int m = c >> 1;
            if (arrow == 0) {
                g.fillTriangle(x, y + m, x + c, y, x + c, y + c);
            } else if (arrow == 1) {
                g.fillTriangle(x, y, x, y + c, x + c, y + m);
            } else if (arrow == 2) {
                g.fillTriangle(x, y, x + c, y, x + m, y + c);
            } else if (arrow == 3) {
                g.fillTriangle(x + m, y, x, y + c, x + c, y + c);
            }
            x += this.cap + 1;
            start = i + 1;
        }
    }
}
