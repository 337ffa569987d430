/*
 * Starting the emulator runs through the splash to the language menu, state 3, with the back
 * buffer's Graphics created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenLanguageMenu() throws Exception {
        X3Harness.start();
        assertNotNull(GameCanvas.instance.bufferGraphics);
        assertEquals(3, X3Harness.menuState());
    }
}
