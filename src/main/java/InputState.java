public final class InputState {
    public boolean matches(int reach, int dx, int dy, int facing, int w, int h) {
        return false;
    }
}
