/*
 * TextCodec stores text as one byte per character and lays it out with a bitmap font. wrap drives
 * the layout: it splits on spaces and newlines and starts a new row when the next word would
 * exceed the wrap width. getWidth, countLines and draw each rebuild the rows through wrap on every
 * call, so nothing is cached.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextCodec {
    private BitmapFont font;

    public TextCodec(BitmapFont font) {
        this.font = font;
    }

    public final byte[] encode(String s) {
        byte[] d = new byte[s.length()];
        for (int i = 0; i < d.length; ++i) {
            // Keeps only the low 8 bits of each char, so characters above 255 lose their upper
            // bits.
            d[i] = (byte) s.charAt(i);
        }
        return d;
    }

    public final int getCharHeight() {
        return this.font.getHeight();
    }

    public final int indexOf(byte[] d, char c, int from) {
        for (int i = from; i < d.length; ++i) {
            if (d[i] == (byte) c) {
                return i;
            }
        }
        return -1;
    }

    public final char charAt(byte[] d, int i) {
        // An index past the end reads as character 0, which wrap skips.
        return i < d.length ? (char) (d[i] & 0xFF) : 0;
    }

    public final byte[] setChar(byte[] d, int i, char c) {
        d[i] = (byte) c;
        return d;
    }

    public final int length(byte[] d) {
        return d.length;
    }

    public final byte[] substring(byte[] d, int start, int len) {
        byte[] s = new byte[len];
        System.arraycopy(d, start, s, 0, len);
        return s;
    }

    public final int getSegmentWidth(byte[] d) {
        return getWidth(d);
    }

    public final int getWidth(byte[] d) {
        // With an unlimited width only explicit newlines break, so the result is the widest line.
        Vector rows = wrap(d, Integer.MAX_VALUE);
        int w = 0;
        for (int i = 0; i < rows.size(); ++i) {
            w = Math.max(w, this.font.stringWidth((String) rows.elementAt(i)));
        }
        return w;
    }

    public final int countLines(byte[] d, int wrapWidth) {
        return wrap(d, wrapWidth).size();
    }

    public final int draw(Graphics g, byte[] d, int x, int y, int wrapWidth, int maxH, int skipPx, int anchor) {
        Vector rows = wrap(d, wrapWidth);
        int h = getCharHeight();
        int dy = 0;
        // skipPx is rounded down to whole rows; for example, skipPx 25 with a 12-pixel font starts
        // at row 2.
        for (int r = Math.max(skipPx, 0) / h; r < rows.size(); ++r) {
            if (dy + h > maxH) {
                // Bit 0x400000 marks that rows remain below maxH; the low bits hold the height
                // drawn so far.
                return dy | 0x400000;
            }
            this.font.drawString(g, (String) rows.elementAt(r), x, y + dy, anchor);
            dy += h;
        }
        return dy;
    }

    private Vector wrap(byte[] d, int wrapWidth) {
        Vector rows = new Vector();
        StringBuffer line = new StringBuffer();
        StringBuffer gap = new StringBuffer();
        StringBuffer word = new StringBuffer();
        // Runs one step past the end with a synthetic newline so that the last word and line are
        // flushed.
        for (int i = 0; i <= d.length; ++i) {
            char c = i < d.length ? (char) (d[i] & 0xFF) : '\n';
            if (c == 0) {
                continue;
            }
            if (c != ' ' && c != '\n') {
                word.append(c);
                continue;
            }
            if (word.length() > 0) {
                // Words are never split, so a word wider than wrapWidth sits alone on its row.
                if (line.length() > 0 && this.font.stringWidth(line.toString() + gap + word) > wrapWidth) {
                    rows.addElement(line.toString());
                    line.setLength(0);
                    // The pending spaces are dropped so that a wrapped row does not start with
                    // them.
                    gap.setLength(0);
                }
                line.append(gap.toString()).append(word.toString());
                gap.setLength(0);
                word.setLength(0);
            }
            if (c == ' ') {
                gap.append(' ');
            } else if (i < d.length || line.length() > 0) {
                rows.addElement(line.toString());
                line.setLength(0);
                gap.setLength(0);
            }
        }
        return rows;
    }
}
