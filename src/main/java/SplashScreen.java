/*
 * Shows a fixed 240x320 splash canvas in one of two modes, and each factory method starts the
 * canvas as its own thread. In the animated mode, run steps slideX leftward and repaints the logo
 * strip. paint uses slideX to wipe the logo on and then to spread two vertical lines beneath it,
 * after which run calls startGame and startApp on the midlet. In the text mode, slideX is
 * Integer.MIN_VALUE and paint draws everything statically, while a key press or a three-second
 * wait calls notifyDestroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class SplashScreen
  extends Canvas
  implements Runnable
{
  //<editor-fold defaultstate="collapsed" desc="Field Declaration">
  private int screenWidth;
  private int screenHeight;
  private int centerX;
  private int centerY;
  
  private Image logoImage0;
  private Image logoImage1;
  private String topText;
  private String bottomText;
  
  private int slideX;
  private int logoY;
  private int logoX;
  private int logoRight;
  private int logoBarHeight;
  
  private X3 midlet;
  
  private static final Font textFont = Font.getFont(64, 0, 8);

  // Set by the text splash: a key press (or the timeout) ends the application.
  private static boolean textOnly = false;

  //</editor-fold>
  
  //<editor-fold defaultstate="collapsed" desc="Constructors">

  private SplashScreen(X3 midlet, String topText, String bottomText) {
    // Screen size is fixed rather than read from the canvas, so the centre is always 120,160.
    centerX = (screenWidth = 240) >> 1;
    centerY = (screenHeight = 320) >> 1;
    
    slideX = screenWidth;
    setFullScreenMode(true);
    
    try {
      logoImage0 = Image.createImage("/image/logo/mf0");
      logoImage1 = Image.createImage("/image/logo/mf1");
    } catch(Exception exception) {}
    
    // Height of logoImage1 beyond its 35-pixel logo strip; paint uses it as the height of the line
    // region below the strip.
    logoBarHeight = logoImage1.getHeight() - 35;
    logoY = centerY - 17;
    logoX = centerX - (logoImage1.getWidth() >> 1);
    logoRight = logoX + logoImage1.getWidth() - 10;
    
    this.topText = topText;
    this.bottomText = bottomText;
    this.midlet = midlet;
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Key Handler Methods">
  public final void keyPressed(int keyCode) {
    if (textOnly) {
      midlet.notifyDestroyed();
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Framework Methods">

  public static final Canvas createSplash(X3 midlet) {
    SplashScreen screen = new SplashScreen(midlet, null, null);
    new Thread(screen).start();
    return screen;
  }

  public static final Canvas createTextSplash(X3 midlet, String topText, String bottomText) {
    SplashScreen screen;
    
    (screen = new SplashScreen(midlet, topText, bottomText)).slideX = Integer.MIN_VALUE;
    textOnly = true;
    
    new Thread(screen).start();
    return screen;
  }
  //</editor-fold>
  
  //<editor-fold defaultstate="collapsed" desc="Animation Methods">

  public final void run() {
    long l;
    
    if(!textOnly) {
      slideX = screenWidth;
      repaint();
      // From 240 down in steps of 20, the loop runs 19 frames and ends at -140, about 1.5 seconds.
      // Steps are only taken while the canvas is shown.
      while(slideX >= -centerX) {
        try {
          Thread.sleep(80L);
        } catch(InterruptedException e) {}
        
        if(isShown()) {
      	  // Only the logo strip and the line region below it change between frames, so only that
      	  // area is repainted.
      	  repaint(0, logoY, screenWidth, logoBarHeight + 35);
      	  slideX -= 20;
        }
      }

      l = System.currentTimeMillis();
      midlet.startGame();
      
      // Pads the splash to at least one second after startGame: if it took 300 ms, the thread
      // sleeps 700 ms more.
      if((l = (System.currentTimeMillis() - l)) < 1000L) {
        try {
          Thread.sleep(1000L - l);
        } catch(InterruptedException e) {}
      }
      
      try {
        midlet.startApp();
      } catch (MIDletStateChangeException e) {}
      
    } else {
      l = System.currentTimeMillis();
      // Spins for three seconds, then reuses keyPressed, which in this mode calls notifyDestroyed.
      while(System.currentTimeMillis() - l < 3000L) {}
      keyPressed(0);
    }
  }

  public final void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(logoImage0, centerX, centerY, 3);
    if(topText != null) {
      g.setColor(16777215);
      g.setFont(textFont);
      // Anchor 33 is HCENTER|BOTTOM, so with centerY 160 the top line ends at y 275 and the bottom
      // line at y 283.
      g.drawString(topText, centerX, (screenHeight - (centerY >> 2)) - 5, 33);
      if(bottomText != null) {
        g.drawString(bottomText, centerX, (screenHeight - (centerY >> 2)) + 3, 33);
      }
      if(slideX == Integer.MIN_VALUE) {
        g.drawString("", centerX, centerY >> 2, 17);
        g.drawString("(C) 2006 Sample Games Co.", centerX, (centerY >> 2) + 15, 17);
      }
    }
    
    g.setClip(0, logoY, screenWidth, 35);
    // First phase: the logo shows only right of the 40-pixel slice at slideX, and the slice shows
    // the image's left edge, so the logo is wiped on as the slice moves left.
    if(slideX >= logoX) {
      g.clipRect(slideX + 38, logoY, logoRight - (slideX + 38), 35);
      g.drawImage(logoImage1, centerX, logoY, 17);
      g.setClip(0, logoY, screenWidth, 35);
      g.clipRect(slideX, logoY, 40, 35);
      g.drawImage(logoImage1, slideX, logoY, 20);
      return;
    }
    
    if(slideX == Integer.MIN_VALUE) {
      g.drawImage(logoImage1, centerX, logoY, 17);
      return;
    }
    
    // Second phase: logoX - slideX grows by 20 each frame, so the two 1-pixel lines below the
    // strip move outward from the centre until they are centerX away.
    if(logoX - slideX < centerX) {
      g.drawImage(logoImage1, centerX, logoY, 17);
      if(logoBarHeight == 0) {
        // With no line region, the phase is skipped by jumping slideX past it.
        slideX -= centerX;
        return;
      }
      g.setColor(16777215);
      g.setClip(centerX - (logoX - slideX), logoY + 35, (logoX - slideX << 1) + 1, logoBarHeight);
      g.fillRect(centerX - (logoX - slideX), logoY + 35, 1, logoBarHeight);
      g.fillRect(centerX + (logoX - slideX), logoY + 35, 1, logoBarHeight);
      g.drawImage(logoImage1, centerX, logoY, 17);
      return;
    }
      
    // Final frame: the logo is drawn with its full height, including the line region.
    g.setClip(0, logoY, screenWidth, 35 + logoBarHeight);
    g.drawImage(logoImage1, centerX, logoY, 17);
  }
  //</editor-fold>

}
