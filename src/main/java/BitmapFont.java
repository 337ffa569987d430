import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    public int getHeight() {
        return 8;
    }

    public int stringWidth(String s) {
        return 0;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
    }
}
