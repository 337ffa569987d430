/**
 * Public count fields and a jagged byte table, with no behaviour.
 */
public final class SpriteHeader {
    public byte total;
    public byte rowCount;
    public byte[][] rows;
}
