/*
 * Board parses a text map from a byte array into a cell grid and a list of actors. Enemy units are
 * also handed to BattleScreen as npcs, along with their distinct unit ids. num skips any
 * non-digit, so words such as "size" in the header are passed over and only the numbers count.
 * drawTiles paints the visible cells in a checker of two tile images, loaded by selectChapter and
 * spawnUnits, and marks active object actors with small colored boxes. Clock reads cells and codes
 * to decide what occupies a point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Map: "size C R start X Y objects N", R rows of C cells ('#' wall, '~' pit), N lines "U|S id x y w h facing|look".
public final class Board {
    /**
     * Maps a cell value (0 floor, 1 wall, 2 pit) to the code that Clock probes return.
     */
    public static final byte[] CELL_CODES = { 0, 1, 7 };
    /**
     * Marker color per facing value of an object actor; only five facings have a color.
     */
    private static final int[] LOOKS = { 0xFFE000, 0xFF40FF, 0xA06020, 0x206020, 0x40E0FF };
    public byte mapHeight;
    public byte cols;
    public byte[] cells;
    public Actor[] actors = new Actor[0];
    /**
     * Per actor, 10 marks a unit, and any other value is the object id from the map, which Clock
     * returns on contact.
     */
    public byte[] codes;
    public byte count;
    public byte[] rareTotals = { 2, 1, 1, 1 };
    public byte[] normalTotals = { 2, 1, 1, 1 };
    private Image[] tiles = new Image[2];
    private byte[] data;
    private int pos;

    private int num() {
        // Skips to the next digit; a minus sign is skipped too, so negative values cannot be read.
        while (this.data[this.pos] < '0' || this.data[this.pos] > '9') {
            ++this.pos;
        }
        int v = 0;
        while (this.data[this.pos] >= '0' && this.data[this.pos] <= '9') {
            v = v * 10 + this.data[this.pos++] - '0';
        }
        return v;
    }

    private void nextLine() {
        while (this.data[this.pos++] != '\n') {
        }
    }

    public final void load(int offset, byte[] data) {
        final BattleScreen bs = BattleScreen.instance;
        this.data = data;
        this.pos = offset;
        this.cols = (byte) this.num();
        this.mapHeight = (byte) this.num();
        final byte sx = (byte) this.num();
        final byte sy = (byte) this.num();
        // A spawn already set, such as a saved position, wins over the map's start cell.
        if (bs.spawnX == 0 && bs.spawnY == 0) {
            bs.spawnX = sx;
            bs.spawnY = sy;
        }
        final int n = this.num();
        this.nextLine();
        this.cells = new byte[this.cols * this.mapHeight];
        for (int i = 0; i < this.cells.length; ++i) {
            // Each row after the first starts on a new line, so characters beyond cols are
            // ignored, and every row needs at least cols characters.
            if (i % this.cols == 0 && i > 0) {
                this.nextLine();
            }
            final byte c = data[this.pos++];
            // Any character other than '#' or '~' is floor.
            this.cells[i] = (byte) (c == '#' ? 1 : c == '~' ? 2 : 0);
        }
        this.nextLine();
        this.actors = new Actor[n];
        this.codes = new byte[n];
        final Npc[] units = new Npc[n];
        int res = 0;
        this.count = 0;
        for (int k = 0; k < n; ++k) {
            // The first character decides the kind; num then skips the letter to read the id.
            final boolean unit = data[this.pos] == 'U';
            final int id = this.num();
            final Actor a;
            if (unit) {
                final Enemy e = new Enemy();
                e.kind = 5;
                // index counts units only, while boardIndex is the position among all actors.
                e.index = this.count;
                e.boardIndex = (byte) k;
                e.variant = (byte) id;
                units[this.count++] = e;
                this.codes[k] = 10;
                int r = 0;
                // resIds keeps distinct unit ids in first-seen order, ended by -1.
                while (r < res && bs.resIds[r] != id) {
                    ++r;
                }
                if (r == res) {
                    bs.resIds[res++] = (byte) id;
                }
                a = e;
            } else {
                a = new Actor();
                a.kind = 1;
                this.codes[k] = (byte) id;
            }
            a.x = a.lastX = (byte) this.num();
            a.y = a.lastY = (byte) this.num();
            a.width = a.lastWidth = (byte) this.num();
            a.height = a.lastHeight = (byte) this.num();
            a.facing = (byte) this.num();
            a.active = true;
            this.actors[k] = a;
            this.nextLine();
        }
        bs.resIds[res] = -1;
        bs.npcs = new Npc[this.count];
        System.arraycopy(units, 0, bs.npcs, 0, this.count);
        this.data = null;
    }

    public final void drawTiles() {
        final Graphics g = GameCanvas.instance.bufferGraphics;
        final Camera cam = BattleScreen.instance.camera;
        // Only rows touching the screen are drawn; for example, camY 20 with a 160-pixel screen
        // covers rows 2 to 22, clamped to the map.
        for (int cy = cam.camY >> 3; cy < this.mapHeight && cy <= (cam.camY + GameCanvas.imageHeight) >> 3; ++cy) {
            for (int cx = cam.camX >> 4; cx < this.cols && cx <= (cam.camX + GameCanvas.imageWidth) >> 4; ++cx) {
                // Source x is the cell value times 16, so each tile image is a strip of 16 by 8
                // cells; anchor 20 is TOP|LEFT.
                g.drawRegion(this.tiles[(cx + cy) & 1], this.cells[cy * this.cols + cx] * 16, 0, 16, 8, 0,
                        cx * 16 - cam.camX, cy * 8 - cam.camY, 20);
            }
        }
        for (int k = 0; k < this.actors.length; ++k) {
            final Actor a = this.actors[k];
            if (a.kind == 1 && a.active) {
                // Facings 0 and 1 draw a 6 by 3 box and the others a 14 by 7 box, centered on the
                // cell's middle.
                final int size = a.facing < 2 ? 6 : 14;
                g.setColor(LOOKS[a.facing]);
                g.fillRect(a.x * 16 + 8 - (size >> 1) - cam.camX, a.y * 8 + 4 - (size >> 2) - cam.camY, size, size >> 1);
            }
        }
    }

    public final void updateTiles() {
    }

    public final void selectChapter(byte ch) {
        this.tiles[0] = this.image(ch, 0);
    }

    public final void spawnUnits(byte ch) {
        this.tiles[1] = this.image(ch, 1);
    }

    private Image image(byte ch, int k) {
        try {
            // The chapter and k are joined as text; for example, chapter 3 and k 1 give
            // "/image/m_31.png", and a failed load yields null.
            return Image.createImage("/image/m_" + ch + k + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public final void release() {
        this.tiles[0] = this.tiles[1] = null;
    }

    public final void unload() {
        this.actors = new Actor[0];
        this.count = 0;
    }
}
