/**
 * Camera eases the view toward an aim point that, in snapMode 0, follows the player's drawn
 * position on each update. Each update covers half the remaining distance, or 1/snapMode of it,
 * and jumps to the goal once that share truncates to 0; for example, ease(0,10,2) is 5 and
 * ease(9,10,2) is 10. When the view stops moving, snapMode returns to 0. move clamps the view to
 * the map's pixel size, and shake recenters at once.
 */
public final class Camera {
    public int camX;
    public int camY;
    public int tileY;
    public int snapMode;
    private int aimX;
    private int aimY;

    public final void update() {
        if (this.snapMode == 0) {
            final Hero h = BattleScreen.instance.player;
            this.aimX = h.lastX * 16 + h.lastWidth;
            this.aimY = h.lastY * 8 + h.lastHeight;
        }
        final int d = this.snapMode == 0 ? 2 : this.snapMode;
        final int x = this.camX;
        final int y = this.camY;
        this.move(ease(this.camX, this.goalX(), d), ease(this.camY, this.goalY(), d));
        if (this.camX == x && this.camY == y) {
            this.snapMode = 0;
        }
    }

    private static int ease(int cur, int goal, int d) {
        return (goal - cur) / d == 0 ? goal : cur + (goal - cur) / d;
    }

    public final void shake(byte a, byte b) {
        this.snapMode = 0;
        this.update();
        this.move(this.goalX(), this.goalY());
    }

    public final void follow(byte x, byte y, byte w, byte h) {
        this.aimX = x * 16 + w;
        this.aimY = y * 8 + h;
    }

    private int goalX() {
        return this.aimX - (GameCanvas.imageWidth >> 1);
    }

    private int goalY() {
        return this.aimY - (BattleScreen.barTop >> 1);
    }

    private void move(int x, int y) {
        final Board b = BattleScreen.instance.board;
        this.camX = Math.max(0, Math.min(x, b.cols * 16 - GameCanvas.imageWidth));
        this.camY = Math.max(0, Math.min(y, b.mapHeight * 8 - BattleScreen.barTop));
        this.tileY = this.camY / 8;
    }
}
