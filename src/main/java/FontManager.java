public final class FontManager {
    public static FontManager instance;

    public static void init() {
        instance = new FontManager();
    }

    public static FontManager getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    public BitmapFont loadFont(String name, int rgb) {
        return new BitmapFont();
    }
}
