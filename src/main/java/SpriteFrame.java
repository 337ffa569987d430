/**
 * Only public byte fields and arrays with no methods, so any code can set them.
 */
public final class SpriteFrame {
    public byte dataLength;
    public byte[] extra;
    public boolean mirrored;
    public byte offsetX;
    public byte pieceCount;
    public byte[] pieceX;
    public byte[] pieceParam;
    public byte[] headerIndex;
    public byte[] headerFrame;
}
