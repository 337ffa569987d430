/*
 * Holds a map unit's position and size in bytes together with copies of the previous values, and
 * draws one clipped frame region from a sprite sheet. setBounds moves the unit and, when kind is
 * 5, copies the same values into BattleScreen.instance.npcs[index]. It then passes the unit to
 * BattleScreen.placeUnit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public byte kind;
    public Sprite next = null;
    public byte x;
    public byte y;
    public byte tileRow;
    public byte lastX;
    public byte lastY;
    public byte lastWidth;
    public byte lastHeight;
    public byte width;
    public byte height;
    public byte frameWidthUnused;
    public byte frameHeightUnused;
    public byte facing;
    public byte offsetY;
    public int index;
    public Sprite owner = null;
    public boolean dirty;

    public final void computeRow() {
        // Integer division; for example, y 50 with tileSize 16 gives row 3.
        this.tileRow = (byte) (this.y / BattleScreen.tileSize);
    }

    public final void setBounds(byte newX, byte newY, byte newW, byte newH) {
        // The last* copies are set equal to the new values, so the move leaves no previous
        // position behind.
        this.dirty = false;
        this.x = newX;
        this.lastX = newX;
        this.y = newY;
        this.lastY = newY;
        this.width = newW;
        this.lastWidth = newW;
        this.height = newH;
        this.lastHeight = newH;
        if (this.kind == 5) {
            Sprite npc = BattleScreen.instance.npcs[this.index];
            npc.x = newX;
            npc.lastX = newX;
            npc.y = newY;
            npc.lastY = newY;
            npc.width = newW;
            npc.lastWidth = newW;
            npc.height = newH;
            npc.lastHeight = newH;
        }
        BattleScreen.instance.placeUnit(this);
    }

    public final void drawFrame(Graphics g, Image[][] imgs, int group, int srcX, int srcY, int srcW, int srcH, int flip, int dstX, int dstY) {
        Image img = imgs[0][group];
        // The source region is trimmed to stay inside the image; for example, srcX 40 and srcW 32
        // on a 64-wide image gives srcW 24.
        if (srcX + srcW > img.getWidth()) {
            srcW = img.getWidth() - srcX;
        }
        if (srcY + srcH > img.getHeight()) {
            srcH = img.getHeight() - srcY;
        }
        // The full-screen clip keeps a clip left by earlier drawing from hiding the frame.
        g.setClip(0, 0, 240, 320);
        // transform 0 draws as is, 2 mirrors horizontally
        g.drawRegion(img, srcX, srcY, srcW, srcH, flip == 0 ? 0 : 2, dstX, dstY, 20);
    }
}
