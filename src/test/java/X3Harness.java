import javax.microedition.rms.RecordStore;

/** Starts X3 in MicroEmulator's Headless host once per JVM (surefire forks a JVM per test class) and drives it. */
public final class X3Harness {
    private static boolean started;

    /** Starts X3 with empty record stores and waits for the language menu (MainMenu state 3). */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                        "--propertiesjad", "x3.jad", "X3"});
            }
        }).start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null && MainMenu.instance != null && menuState() == 3;
            }
        }, 20000);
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
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Lets n game frames pass, counted by GameCanvas.run's frame clock (a slow machine waits longer, up to 200 ms a frame). */
    public static void frames(int n) throws InterruptedException {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("lastFrameTime");
            f.setAccessible(true);
            long last = f.getLong(GameCanvas.instance), end = System.currentTimeMillis() + 200L * n + 1000;
            for (int seen = 0; seen <= n && System.currentTimeMillis() < end; Thread.sleep(2)) {
                long t = f.getLong(GameCanvas.instance);
                if (t != last) {
                    last = t;
                    ++seen;
                }
            }
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, then lets two frames pass. */
    public static void key(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        frames(1);
        GameCanvas.instance.keyReleased(code);
        frames(1);
    }

    /** MainMenu's private state (which menu screen shows). */
    public static int menuState() {
        try {
            java.lang.reflect.Field f = MainMenu.class.getDeclaredField("state");
            f.setAccessible(true);
            return f.getByte(MainMenu.instance);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The back buffer's colour at (x, y), as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameCanvas.instance.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
