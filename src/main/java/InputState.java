/**
 * Checks whether an offset, scaled to pixels and flipped by facing, falls within an 8-pixel-wide
 * diagonal strip 16*reach long.
 */
public final class InputState {
    public final boolean matches(int reach, int dx, int dy, int facing, int w, int h) {
        final int px = (dx * 16 + w) * (facing < 2 ? -1 : 1);
        final int py = (dy * 8 + h) * 2 * ((facing & 1) == 0 ? 1 : -1);
        return px + py > -8 && px + py < 16 * reach + 8 && Math.abs(px - py) < 8;
    }
}
