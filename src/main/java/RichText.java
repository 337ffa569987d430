import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class RichText {
    private byte[] data = null;
    private byte[][] segments = null;
    private int[] segmentOffsets = null;
    private int[] segmentWidths = null;
    public static TextCodec plainCodec;
    public static TextCodec highlightCodec;
    public int highlightMask = 0;
    public int lineCount = 0;
    private int charHeight = 0;
    private int wrapWidth = 0;
    private static Hashtable cache = new Hashtable();
    private static final int[] anchors = new int[]{20, 24, 17};

    public static final RichText lookup(String string) {
        RichText cached = (RichText) cache.get(string);
        if (cached == null) {
            return new RichText(string);
        }
        return cached;
    }

    public static final void register(String string, RichText richText) {
        cache.put(string, richText);
    }

    public RichText(String string) {
        this.data = plainCodec.encode(string.toUpperCase());
        this.charHeight = plainCodec.getCharHeight();
        this.parse();
    }

    private void parse() {
        int pos = 0;
        int segCount = 0;
        int lastIdx = -1;
        int[] bounds = new int[64];
        while ((pos = plainCodec.indexOf(this.data, '$', pos)) >= 0) {
            switch (plainCodec.charAt(this.data, pos + 1)) {
                case 'R': {
                    this.data = plainCodec.setChar(this.data, pos++, '\n');
                    this.data = plainCodec.setChar(this.data, pos++, '\u0000');
                    break;
                }
                case 'I': {
                    if (pos > 0) {
                        bounds[segCount++] = lastIdx > 0 ? lastIdx : 0;
                        bounds[segCount++] = pos - lastIdx;
                        if (bounds[segCount - 1] <= 0) {
                            segCount -= 2;
                        }
                    }
                    int end = plainCodec.indexOf(this.data, ';', pos);
                    while (end >= 0 && pos <= end) {
                        if (plainCodec.charAt(this.data, pos) == '1') {
                            this.highlightMask |= 1 << (segCount >> 1);
                        }
                        this.data = plainCodec.setChar(this.data, pos++, '\u0000');
                    }
                    lastIdx = pos;
                    break;
                }
                default: {
                    int end = plainCodec.indexOf(this.data, ';', pos);
                    while (end >= 0 && pos <= end) {
                        this.data = plainCodec.setChar(this.data, pos++, '\u0000');
                    }
                }
            }
        }
        if (lastIdx >= 0) {
            bounds[segCount++] = lastIdx;
            bounds[segCount++] = plainCodec.length(this.data) - lastIdx;
            if (bounds[segCount - 1] <= 0) {
                segCount -= 2;
            }
        }
        if (segCount > 0) {
            this.segments = new byte[segCount >> 1][];
            this.segmentOffsets = new int[1 + (segCount >> 1)];
            this.segmentWidths = new int[segCount >> 1];
            for (int s = 0; s < segCount; s += 2) {
                this.segments[s >> 1] = plainCodec.substring(this.data, bounds[s], bounds[s + 1]);
                if ((this.highlightMask & 1 << (s >> 1)) != 0) {
                    this.segmentWidths[s >> 1] = highlightCodec.getSegmentWidth(this.segments[s >> 1]);
                    continue;
                }
                this.segmentWidths[s >> 1] = plainCodec.getSegmentWidth(this.segments[s >> 1]);
            }
            this.data = null;
        }
    }

    public final void drawAt(Graphics g, int x, int y, byte align) {
        this.drawWrapped(g, x, y, 0, this.lineCount, align);
    }

    public final void draw(Graphics g, int x, int y, int offset, int count) {
        this.drawWrapped(g, x, y, offset, count, (byte) 0);
    }

    public final void drawWrapped(Graphics g, int x, int y, int offset, int count, byte align) {
        int skipPx = offset * this.charHeight;
        int heightLeft = count * this.charHeight + 1;
        int anchor = 0;
        if (align >= 0 && align < anchors.length) {
            anchor = anchors[align];
        }
        if (this.segments != null) {
            int idx = 0;
            while (offset > this.segmentOffsets[idx + 1]) {
                ++idx;
            }
            int segmentSkipPx = (offset - this.segmentOffsets[idx]) * this.charHeight;
            for (int i = idx; i < this.segments.length; ++i) {
                int written = (this.highlightMask & 1 << i) != 0 ? highlightCodec.draw(g, this.segments[i], x, y, this.wrapWidth, heightLeft, segmentSkipPx, anchor) : plainCodec.draw(g, this.segments[i], x, y, this.wrapWidth, heightLeft, segmentSkipPx, anchor);
                y += written & 767;
                heightLeft -= written & 767;
                if ((written & 4194304) != 0) break;
                segmentSkipPx = 0;
            }
        } else {
            plainCodec.draw(g, this.data, x, y, this.wrapWidth, heightLeft, skipPx, anchor);
        }
        g.setClip(0, 0, GameCanvas.imageWidth, GameCanvas.imageHeight);
    }

    public final void setWrapWidth(int w) {
        this.wrapWidth = w;
        if (this.segments == null) {
            this.lineCount = plainCodec.countLines(this.data, w);
        } else {
            for (int i = 0; i < this.segments.length; ++i) {
                if ((this.highlightMask & 1 << i) != 0) {
                    this.segmentOffsets[i + 1] = this.segmentOffsets[i] + highlightCodec.countLines(this.segments[i], w);
                    continue;
                }
                this.segmentOffsets[i + 1] = this.segmentOffsets[i] + plainCodec.countLines(this.segments[i], w);
            }
            this.lineCount = this.segmentOffsets[this.segments.length];
        }
        if (this.lineCount < 1) {
            this.lineCount = 1;
        }
    }

    public final int measureWidth() {
        if (this.segments == null) {
            return plainCodec.getWidth(this.data);
        }
        if ((this.highlightMask & 1) != 0) {
            return highlightCodec.getWidth(this.segments[0]);
        }
        return plainCodec.getWidth(this.segments[0]);
    }
}
