/** The attack-reach test of Hero.checkHits. */
public final class InputState {
    /**
     * True if the target lies on the hero's spot or on the line of `reach` half-steps in front of it (facing 0..3),
     * within half a half-step. dx, dy: the target's cell minus the hero's; w, h: its sub-cell pixels minus the
     * hero's (Actor.clearSprite's range*).
     */
    public final boolean matches(int reach, int dx, int dy, int facing, int w, int h) {
        final int px = (dx * 16 + w) * (facing < 2 ? -1 : 1);
        final int py = (dy * 8 + h) * 2 * ((facing & 1) == 0 ? 1 : -1);
        // 16 per half-step along the facing (px + py) and across it (px - py)
        return px + py > -8 && px + py < 16 * reach + 8 && Math.abs(px - py) < 8;
    }
}
