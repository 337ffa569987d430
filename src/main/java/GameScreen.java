public final class GameScreen {
    public void fillGradient(int rgb, int w, byte h, int x, int y, byte a, byte b) {
    }

    public void drawProgress(byte step, int y, byte total) {
    }

    public void fillPanel(int x, int y, int w, int h) {
    }

    public void drawArrow(int rgb, byte size, int p3, int x, int y, byte p6) {
    }

    public int percent(int part, int total) {
        return 0;
    }

    public void drawMark(int x, int y, int w, int h) {
    }

    public void drawBar(int x, int y, int w, int h) {
    }
}
