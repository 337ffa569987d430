/** The source rectangles of one sprite sheet, as SpriteLoader reads them from a .dat file. */
public final class SpriteHeader {
    public byte total;
    public byte rowCount;
    public byte[][] rows;
}
