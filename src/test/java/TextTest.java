/*
 * These tests share one running game in name order. a starts at the language menu and picks
 * French, and b opens help from the main list that a leaves showing. c checks RichText and
 * plainCodec on an image of its own. inked reports whether an exact colour appears anywhere in a
 * screen rectangle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextTest {
    private static boolean inked(int x0, int y0, int x1, int y1, int rgb) {
        for (int y = y0; y < y1; ++y) {
            for (int x = x0; x < x1; ++x) {
                if (X3Harness.pixel(x, y) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a_languageMenuListsBothAndLoadsFrench() throws Exception {
        X3Harness.start();
        X3Harness.frames(10);
        assertEquals(3, X3Harness.menuState());
        int top = MainMenu.instance.titleImage.getHeight() + 10;
        // Rows share the height left under the title on the 320-high screen; with a 100-high title
        // and four items, top is 110 and gap is (320 − 120) / 4 − 15 = 35, so rows lie 50 apart.
        int gap = (320 - (top + 10)) / Strings.titleItems.length - 15;
        for (int i = 0; i < 2; ++i) {
            int y = top + 5 + i * (gap + 15);
            assertTrue("language " + i + " drawn", inked(60, y, 180, y + 8, 0xFFFFFF));
        }
        // Moves to the second language before confirming.
        X3Harness.key(-2);
        X3Harness.toMenu(-6, 5);
        assertEquals("AIDE", Strings.get(7));
        assertEquals("DIABLO", Strings.labels[1 + 1]);
    }

    @Test
    public void b_helpPanelWrapsAndStaysInItsWindow() throws Exception {
        for (int i = 0; i < 3; ++i) {
            X3Harness.key(-2);
        }
        // After three moves down, this key opens help, state 10.
        X3Harness.key(-6);
        X3Harness.frames(4);
        assertEquals(10, X3Harness.menuState());
        assertTrue("help needs scrolling", MainMenu.instance.scrollLength > X3Harness.menuInt("maxScroll"));
        int fh = GameCanvas.instance.smallFont.getHeight();
        int top = X3Harness.menuInt("contentTop") + 10;
        // The window holds maxScroll rows of the small font.
        int bottom = top + X3Harness.menuInt("maxScroll") * fh;
        assertTrue("text drawn", inked(5, top, 200, top + fh, 0xFFCC33));
        // No white pixel may show between the window's end and contentBottom.
        assertTrue("nothing below the window", !inked(0, bottom, 210, X3Harness.menuInt("contentBottom") - 1, 0xFFFFFF));
        X3Harness.key(-7);
    }

    @Test
    public void c_codecContract() throws Exception {
        TextCodec c = RichText.plainCodec;
        int h = c.getCharHeight();
        assertEquals(GameCanvas.instance.smallFont.getHeight(), h);
        RichText t = new RichText("a$rb$r");
        t.setWrapWidth(200);
        // $r breaks the row; the final one opens no empty row, so there are 2.
        assertEquals("rows, a final $R opens none", 2, t.lineCount);
        t = new RichText("one two three four five six seven");
        t.setWrapWidth(60);
        assertTrue("wraps", t.lineCount >= 3);
        byte[] d = c.encode("A\nB\nC");
        // charAt one past the last character returns 0.
        assertEquals(0, c.charAt(d, c.length(d)));
        // Offset 2 skips "A\n".
        assertEquals("B", new String(c.substring(d, 2, 1)));
        Image im = Image.createImage(240, 40);
        // With room for three rows and an offset of -h, the result is 3h.
        assertEquals(3 * h, c.draw(im.getGraphics(), d, 0, 0, 200, 3 * h + 1, -h, 20));
        // When only two rows fit, the result is 2h with bit 0x400000 set.
        assertEquals(2 * h | 0x400000, c.draw(im.getGraphics(), d, 0, 0, 200, 2 * h + 1, 0, 20));
        // Starting three rows down, past all the text, nothing is drawn and the result is 0.
        assertEquals(0, c.draw(im.getGraphics(), d, 0, 0, 200, 9 * h, 3 * h, 20));
    }
}
