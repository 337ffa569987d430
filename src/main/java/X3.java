import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class X3 extends MIDlet {
    private Canvas menuCanvas = null;
    private GameCanvas gameCanvas;
    public Display display;
    private boolean menuShowing = true;

    public X3() {
        this.display = Display.getDisplay(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        if (this.menuShowing) {
            if (this.menuCanvas == null) {
                this.menuCanvas = SplashScreen.createSplash(this);
            }
            this.display.setCurrent(this.menuCanvas);
            return;
        }
        this.display.setCurrent(this.gameCanvas);
        if (this.menuCanvas != null) {
            this.menuCanvas = null;
            System.gc();
        }
    }

    public final void pauseApp() {
    }

    public final void startGame() {
        this.gameCanvas = new GameCanvas(this);
        this.gameCanvas.setFullScreenMode(true);
        this.gameCanvas.start();
        this.menuShowing = false;
    }

    public final void destroyApp(boolean b) {
        this.gameCanvas = null;
        System.gc();
        this.menuCanvas = SplashScreen.createTextSplash(this, "GAMESTUDIO.EXAMPLE", "");
        Display.getDisplay(this).setCurrent(this.menuCanvas);
    }
}
