public final class Board {
    public byte mapWidth;
    public Actor[] actors = new Actor[0];
    public byte count;
    public byte[] rareTotals = { 1, 1, 1, 1 };
    public byte[] normalTotals = { 1, 1, 1, 1 };

    public void load(int offset, byte[] data) {
    }

    public void drawTiles() {
    }

    public void updateTiles() {
    }

    public void selectChapter(byte ch) {
    }

    public void spawnUnits(byte ch) {
    }

    public void release() {
    }

    public void unload() {
    }
}
