public final class Battle {
    public byte mode;
    public byte selection;
    public boolean showBars;
    public RichText[] texts = new RichText[175];
    public byte[] textIds = new byte[175];
    public byte cursor;
    public boolean confirmed;
    public byte busy;
    public byte selectedIndex;
    public boolean victory;
    public boolean paused;
    public int turnCount;
    public int phase;

    public static void select(int language) {
    }

    public void loadScript(String name) {
    }

    public int readCount(int offset, byte[] data) {
        return 0;
    }

    public int readOffset(int index, byte[] data) {
        return 0;
    }

    public void runScript() {
    }

    public void refresh() {
    }

    public void addStep(byte step) {
    }

    public void flush() {
    }

    public void commit() {
    }

    public boolean hasFlag(short id) {
        return false;
    }

    public void setFlag(short id, boolean on) {
    }

    public boolean isActive(byte item) {
        return false;
    }

    public void restoreSkill(byte item) {
    }

    public void clearEffect(byte item) {
    }

    public RichText getText(short id) {
        return null;
    }

    public void setCursorY(byte objId) {
    }

    public short pickSprite(byte objId) {
        return 0;
    }

    public void prepare(byte b) {
    }

    public void reset() {
    }

    public void clearBattle() {
    }

    public void release() {
    }

    public void unload() {
    }
}
