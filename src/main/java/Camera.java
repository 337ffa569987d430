public final class Camera {
    public int camX;
    public int camY;
    public int tileY;
    public int snapMode;

    public void update() {
    }

    public void shake(byte a, byte b) {
    }

    public void follow(byte x, byte y, byte w, byte h) {
    }
}
