/*
 * Drawing helpers that all paint into GameCanvas.instance.bufferGraphics; fillPanel, drawMark and
 * drawBar set no colour, so they use whichever colour was set last.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    public final void fillGradient(int rgb, int w, byte h, int x, int y, byte leftSlant, byte rightSlant) {
        Graphics g = GameCanvas.instance.bufferGraphics;
        g.setColor(rgb);
        for (int i = 0; i < h; ++i) {
            // Row i starts leftSlant*i pixels further left and ends rightSlant*i further left, so
            // the rows form a trapezoid.
            g.fillRect(x - leftSlant * i, y + i, w + (leftSlant - rightSlant) * i, 1);
        }
    }

    public final void drawProgress(byte step, int y, byte total) {
        Graphics g = GameCanvas.instance.bufferGraphics;
        int x = (GameCanvas.imageWidth - 100) >> 1;
        g.setColor(0x4D90AB);
        g.drawRect(x, y, 100, 6);
        g.setColor(0xFFFFFF);
        // Step 1 of 4 fills 97*1/4 = 24 pixels; total must be nonzero.
        g.fillRect(x + 2, y + 2, 97 * step / total, 3);
    }

    public final void fillPanel(int x, int y, int w, int h) {
        GameCanvas.instance.bufferGraphics.fillRect(x, y, w, h);
    }

    public final void drawArrow(int rgb, byte size, int width, int x, int y, byte dir) {
        Graphics g = GameCanvas.instance.bufferGraphics;
        g.setColor(rgb);
        for (int i = 0; i < size; ++i) {
            // dir 0 widens each row by two pixels, and any other value narrows it.
            int d = dir == 0 ? i : -i;
            g.fillRect(x - d, y + i, width + 2 * d, 1);
        }
    }

    public final int percent(int part, int total) {
        return part * 100 / total;
    }

    public final void drawMark(int x, int y, int w, int h) {
        GameCanvas.instance.bufferGraphics.drawRect(x, y, w, h);
    }

    public final void drawBar(int x, int y, int w, int h) {
        GameCanvas.instance.bufferGraphics.fillRect(x, y, w, h);
    }
}
