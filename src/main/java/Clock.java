public final class Clock {
    public Sprite target;

    public byte probe(byte layer, byte x, byte y, byte w, byte h, byte dir) {
        return 0;
    }

    public byte probeAt(byte x, byte y, byte w, byte h, byte layer) {
        return 0;
    }
}
