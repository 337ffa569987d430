/*
 * MIDlet entry point that shows a splash canvas first and switches to the game canvas once
 * startGame has run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class X3 extends MIDlet {
    private Canvas splashCanvas = null;
    private GameCanvas gameCanvas;
    public Display display;
    private boolean splashShowing = true;

    public X3() {
        this.display = Display.getDisplay(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        // While the flag is set, each startApp shows the splash, creating it only once. startGame
        // clears the flag but does not change the display itself; the next startApp shows the game
        // canvas and drops the splash.
        if (this.splashShowing) {
            if (this.splashCanvas == null) {
                this.splashCanvas = SplashScreen.createSplash(this);
            }
            this.display.setCurrent(this.splashCanvas);
            return;
        }
        this.display.setCurrent(this.gameCanvas);
        if (this.splashCanvas != null) {
            this.splashCanvas = null;
            System.gc();
        }
    }

    public final void pauseApp() {
    }

    public final void startGame() {
        this.gameCanvas = new GameCanvas(this);
        this.gameCanvas.setFullScreenMode(true);
        this.gameCanvas.start();
        this.splashShowing = false;
    }

    /**
     * Drops the game canvas and shows a text splash in its place.
     */
    public final void destroyApp(boolean b) {
        this.gameCanvas = null;
        System.gc();
        this.splashCanvas = SplashScreen.createTextSplash(this, "GAMESTUDIO.EXAMPLE", "");
        Display.getDisplay(this).setCurrent(this.splashCanvas);
    }
}
