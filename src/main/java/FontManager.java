/*
 * Creates the shared instance and two text codecs for RichText, a white one and an amber one, both
 * over the small system font.
 */
import javax.microedition.lcdui.Font;

public final class FontManager {
    public static FontManager instance;

    public static final void init() {
        instance = new FontManager();
        RichText.plainCodec = new TextCodec(instance.loadFont("font_small", 0xFFFFFF));
        RichText.highlightCodec = new TextCodec(instance.loadFont("font_small", 0xFFCC33));
    }

    public static final FontManager getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    public final BitmapFont loadFont(String name, int rgb) {
        // The name only selects bold for "font_large" and plain otherwise; the size is always
        // small.
        return new BitmapFont(Font.getFont(Font.FACE_SYSTEM, name.equals("font_large") ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL), rgb);
    }
}
