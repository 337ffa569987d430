/*
 * Runs the game's frame loop on a fixed 240x320 off-screen buffer and sends key events and
 * per-frame updates to the main menu or the battle screen, chosen by a one-byte state (0 menu, 1
 * battle). A worker thread started by start() requests a repaint and then waits on the canvas
 * monitor. paint() advances the active screen, copies the buffer to the display and calls notify,
 * so each frame's update and drawing finish before the next timing step. The loop then sleeps so
 * that frames are spaced about 50 ms apart. Static fields give other classes the most recently
 * built instance and the buffer size.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    public Thread thread;
    private boolean running = true;
    public X3 midlet;
    public Random random;
    public SaveManager saveManager;
    public SpriteLoader spriteLoader;
    public ImageLoader imageLoader;
    public GameScreen gameScreen;
    public BitmapFont smallFont;
    public BitmapFont largeFont;
    private byte screenState;
    public Image backBuffer;
    public Graphics bufferGraphics;
    public static GameCanvas instance;
    public static int viewWidth;
    public static int viewHeight;
    public static int imageWidth;
    public static int imageHeight;
    private long lastFrameTime;
    private long now;
    private long frameDelay;

    public GameCanvas(X3 midlet) {
        this.midlet = midlet;
        instance = this;
        viewWidth = imageWidth = 240;
        viewHeight = imageHeight = 320;
        // Any exception during setup is caught and printed, and the constructor still returns,
        // leaving every field after the failing step null.
        try {
            this.backBuffer = Image.createImage(imageWidth, imageHeight);
            this.bufferGraphics = this.backBuffer.getGraphics();
            this.random = new Random();
            this.random.setSeed(System.currentTimeMillis());
            this.saveManager = new SaveManager();
            this.gameScreen = new GameScreen();
            new MainMenu();
            FontManager.init();
            this.smallFont = FontManager.instance.loadFont("font_small", 0xFFFFFF);
            this.largeFont = FontManager.instance.loadFont("font_large", 0xFFFFFF);
            this.saveManager.initSound();
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append("**").append(exception.toString()).toString());
        }
    }

    public final void start() {
        // State 0 is set first so resetToMenu runs before the thread asks for its first repaint.
        this.setState((byte) 0);
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void setState(byte state) {
        this.screenState = state;
        if (state == 0) {
            MainMenu.instance.resetToMenu();
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.screenState == 1) {
            BattleScreen.instance.handleKey(keyCode);
        } else if (this.screenState == 0) {
            MainMenu.instance.handleKey(keyCode);
        }
    }

    public final int getGameAction(int keyCode) {
        try {
            // Digit keys (codes 48–57), '#' (35) and '*' (42) report no game action (-1) instead
            // of the platform mapping. An exception from the platform lookup also yields -1.
            if (this.isDigit(keyCode) || keyCode == 35 || keyCode == 42) {
                return -1;
            }
            return super.getGameAction(keyCode);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    private boolean isDigit(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return true;
        }
        return false;
    }

    public final void keyReleased(int keyCode) {
        if (this.screenState == 1) {
            BattleScreen.instance.cancelAction(keyCode);
        } else if (this.screenState == 0) {
            MainMenu.instance.handleKeyRelease(keyCode);
        }
    }

    public final void hideNotify() {
        // If the canvas is hidden while in battle and the battle state is 1 or 3, the game returns
        // to the menu and requests menu state 13.
        if (this.screenState == 1 && (BattleScreen.instance.state == 1 || BattleScreen.instance.state == 3)) {
            this.setState((byte) 0);
            MainMenu.instance.requestState((byte) 13);
        }
    }

    public final void showNotify() {
        // Restarting the timer means time spent hidden does not shrink the next frame delay down
        // to the 1 ms floor.
        this.lastFrameTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        if (this.screenState == 1) {
            BattleScreen.instance.updateState();
            BattleScreen.instance.runFrame();
        } else if (this.screenState == 0) {
            MainMenu.instance.update();
        }
        // Anchor 20 is TOP|LEFT, so the whole buffer lands at the screen origin.
        g.drawImage(this.backBuffer, 0, 0, 20);
        synchronized (this) {
            try {
                // Wakes run(), which is blocked in wait(). This block cannot enter until wait()
                // releases the monitor, so the notify is never lost.
                this.notify();
            }
            catch (Exception exception) {
            }
        }
    }

    public final void run() {
        this.lastFrameTime = System.currentTimeMillis();
        do {
            this.thread.setPriority(Thread.MAX_PRIORITY);
            synchronized (this) {
                // The repaint is requested while the monitor is held, so paint's notify can only
                // arrive after wait() has started.
                this.repaint(0, 0, imageWidth, imageHeight);
                try {
                    this.wait();
                }
                catch (Exception exception) {
                }
            }
            this.now = System.currentTimeMillis();
            // lastFrameTime holds the previous frame's target time. For example, if this frame
            // ends 20 ms after that target, the delay is 30 ms; if it ends 70 ms after, the delay
            // is -20 and is raised to 1.
            this.frameDelay = 50 - (this.now - this.lastFrameTime);
            if (this.frameDelay < 1) {
                this.frameDelay = 1;
            }
            // The next target is the moment this sleep ends.
            this.lastFrameTime = this.now + this.frameDelay;
            try {
                Thread.sleep(this.frameDelay);
            }
            catch (Exception exception) {
            }
        } while (this.running);
    }

    public final void fillBackground(int color) {
        // The clip is reset first so a clip left by earlier drawing cannot limit the fill.
        this.bufferGraphics.setClip(0, 0, imageWidth, imageHeight);
        this.bufferGraphics.setColor(color);
        this.bufferGraphics.fillRect(0, 0, imageWidth, imageHeight);
    }
}
