import javax.microedition.rms.RecordStore;

/** Starts X3 in MicroEmulator's Headless host once per JVM (surefire forks a JVM per test class) and drives it. */
public final class X3Harness {
    private static boolean started;

    /** Starts X3 with empty record stores and waits for the language menu (MainMenu state 3) on the phone's screen. */
    public static synchronized void start() throws Exception {
        // started is set before the wait, so a failed start is not retried in this JVM.
        if (started) {
            return;
        }
        started = true;
        // Headless.main runs the emulator on its own thread and does not return to this one.
        new Thread(new Runnable() {
            public void run() {
                // The 240 x 320 screen is what the tests' pixel positions assume.
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                        "--propertiesjad", "x3.jad", "X3"});
            }
        }).start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null && GameCanvas.instance.isShown() && MainMenu.instance != null && menuState() == 3;
            }
        }, 20000);
        // Stores are cleared once the menu shows. listRecordStores returns null when there are
        // none.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds, failing after timeoutMs. */
    public static void waitFor(Condition c, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 20 ms. A timeout throws AssertionError, so the test fails.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Lets n game frames pass, counted by GameCanvas.run's frame clock (a slow machine waits longer, up to 200 ms a frame). */
    public static void frames(int n) throws InterruptedException {
        // The deadline is 200 ms a frame plus 1 s. Past it the method returns without failing, and
        // the caller's asserts decide.
        long last = 0, end = System.currentTimeMillis() + 200L * n + 1000;
        for (int seen = -1; seen <= n && System.currentTimeMillis() < end; Thread.sleep(2)) { // the first read only sets last
            long t = ((Long) field(GameCanvas.instance, "lastFrameTime")).longValue();
            // The loop ends after n+1 frame changes follow the first read, so at least n whole
            // frames pass.
            if (t != last) {
                last = t;
                ++seen;
            }
        }
    }

    /**
     * Presses and releases a key, then lets two frames pass. The key goes through MicroEmulator's display as a phone
     * key does, so the game handles it on the event thread between two frames, not beside one.
     */
    public static void key(int code) throws InterruptedException {
        press(code, true);
        frames(1);
        press(code, false);
        frames(1);
    }

    /** Presses (down) or releases a key through MicroEmulator's display. */
    public static void press(int code, boolean down) {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(GameCanvas.instance.midlet).getDisplayAccess();
        if (down) {
            display.keyPressed(code);
        } else {
            display.keyReleased(code);
        }
    }

    /** Presses key (none if 0) and waits until MainMenu shows state s. */
    public static void toMenu(int key, final int s) throws Exception {
        if (key != 0) {
            key(key);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return menuState() == s;
            }
        }, 20000);
    }

    /** Starts a new game once (from the language menu) and waits until play runs with the intro dialogue paged away. */
    public static void newGame() throws Exception {
        start();
        // When play already runs, the game is reused as it stands.
        if (BattleScreen.instance != null && BattleScreen.instance.state == 1) {
            return;
        }
        toMenu(-6, 5);
        toMenu(-5, 15);
        key(42);
        waitFor(new Condition() {
            public boolean holds() {
                return BattleScreen.instance.state == 1 && BattleScreen.instance.loadStep == 11;
            }
        }, 20000);
        // Pages the intro with 5, at most 40 times.
        for (int i = 0; i < 40 && BattleScreen.instance.battle.mode != 0; ++i) {
            key(53);
        }
        frames(10);
    }

    /** Puts the hero a half-step from the target, facing it (direction d). */
    public static void placeHero(Actor target, int d) {
        // In half-cells, this is the target's position less one step in direction d. For example,
        // px 88 splits into cell 88 >> 4 = 5 and offset 88 & 15 = 8.
        int px = target.x * 16 + target.width - Clock.DX[d], py = target.y * 8 + target.height - Clock.DY[d];
        Hero p = BattleScreen.instance.player;
        // Drawn (last*) and logical positions are set alike, so nothing glides.
        p.x = p.lastX = (byte) (px >> 4);
        p.width = p.lastWidth = (byte) (px & 15);
        p.y = p.lastY = (byte) (py >> 3);
        p.height = p.lastHeight = (byte) (py & 7);
        p.facing = (byte) d;
    }

    /** A private field of o, read by reflection. */
    public static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only fields declared by o's own class, not inherited ones.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A private number field of MainMenu. */
    public static int menuInt(String name) {
        return ((Number) field(MainMenu.instance, name)).intValue();
    }

    /** MainMenu's private state (which menu screen shows). */
    public static int menuState() {
        return menuInt("state");
    }

    /** The back buffer's colour at (x, y), as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameCanvas.instance.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops alpha.
        return rgb[0] & 0xFFFFFF;
    }
}
