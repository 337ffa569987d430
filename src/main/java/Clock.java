/**
 * Clock reports what occupies a pixel point. probe tests one diagonal step from a position using
 * DX/DY, and probeAt tests the position itself. The first active actor found wins, is stored in
 * target, and has its board code returned. Units (code 10) match within 8 by 4 pixels and others
 * by cell, and probe ignores an actor in the starting cell. Otherwise, a point off the map returns
 * 1, and any other point returns CELL_CODES of its cell.
 */
public final class Clock {
    public static final byte[] DX = { -8, -8, 8, 8 };
    public static final byte[] DY = { 4, -4, 4, -4 };
    public Sprite target;

    public final byte probe(byte layer, byte x, byte y, byte w, byte h, byte dir) {
        return this.at(x * 16 + w + DX[dir], y * 8 + h + DY[dir], x, y);
    }

    public final byte probeAt(byte x, byte y, byte w, byte h, byte layer) {
        return this.at(x * 16 + w, y * 8 + h, -1, -1);
    }

    private byte at(int px, int py, int ox, int oy) {
        final Board b = BattleScreen.instance.board;
        this.target = null;
        for (int k = 0; k < b.actors.length; ++k) {
            final Actor a = b.actors[k];
            if (a.active && (b.codes[k] == 10 ? Math.abs(a.x * 16 + a.width - px) < 8 && Math.abs(a.y * 8 + a.height - py) < 4
                    : a.x == px >> 4 && a.y == py >> 3 && (a.x != ox || a.y != oy))) {
                this.target = a;
                return b.codes[k];
            }
        }
        final int cx = px >> 4;
        final int cy = py >> 3;
        if (cx < 0 || cy < 0 || cx >= b.cols || cy >= b.mapHeight) {
            return 1;
        }
        return Board.CELL_CODES[b.cells[cy * b.cols + cx]];
    }
}
