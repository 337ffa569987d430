import javax.microedition.lcdui.Graphics;

public final class TextCodec {
    public byte[] encode(String s) {
        return null;
    }

    public int getCharHeight() {
        return 8;
    }

    public int indexOf(byte[] d, char c, int from) {
        return -1;
    }

    public char charAt(byte[] d, int i) {
        return 0;
    }

    public byte[] setChar(byte[] d, int i, char c) {
        return d;
    }

    public int length(byte[] d) {
        return 0;
    }

    public byte[] substring(byte[] d, int start, int len) {
        return d;
    }

    public int getSegmentWidth(byte[] d) {
        return 0;
    }

    public int getWidth(byte[] d) {
        return 0;
    }

    public int getWidth(byte[] d, int wrapWidth) {
        return 0;
    }

    public int draw(Graphics g, byte[] d, int x, int y, int wrapWidth, int maxH, int skipPx, int anchor) {
        return 0;
    }
}
