import javax.microedition.lcdui.Image;

public class Actor extends Sprite {
    public byte variant;
    public SpriteFrame[][] skills;
    public SpriteHeader[] spriteFrames;
    public Image[][] frames;
    public byte state;
    public byte nextState = -1;
    public byte skillIndex = -1;
    public int tickCount;
    public int pendingSkill;
    public byte hold;
    public byte moveStep = 1;
    public byte remainingSteps;
    public byte drawOrder;
    public boolean active;
    public boolean dead;
    public boolean busy;
    public boolean hidden;
    public byte food;
    public byte maxFood;
    public byte triggerLevel;
    public byte rangeX;
    public byte rangeY;
    public byte rangeW;
    public byte rangeH;
    public int drawX;
    public int drawY;
    public int frameRow;

    public void spawnAt(int unit, SpriteFrame[][] skills, SpriteHeader[] spriteFrames, Image[][] frames, int startState, int facing, int x, int y, int w, int h) {
    }

    public void update() {
    }

    public void updateTimers() {
    }

    public void paint() {
    }

    public void advanceState() {
    }

    public byte mapAction(byte action) {
        return action;
    }

    public byte adjustTarget(byte dir) {
        return dir;
    }

    public void flushInput() {
    }

    public void clearMoveFlag() {
    }

    public void enterState(byte s) {
    }

    public void endState(byte s) {
    }

    public void refreshTarget() {
    }

    public void notify(byte dir) {
    }

    public void face(byte dir) {
    }

    public byte opposite(byte dir) {
        return (byte) (3 - dir);
    }

    public void step(byte cx, byte cy, byte px, byte py, byte dir, boolean visual) {
    }

    public void applyStep(byte cx, byte cy, byte px, byte py, boolean visual) {
    }

    public void clearFlags() {
    }

    public void clearSprite(byte tx, byte ty, byte tw, byte th, boolean visual) {
    }

    public int distance(int x1, int y1, int x2, int y2) {
        return 0;
    }

    public void reset(boolean revive) {
    }

    public void respawnSound(int type) {
    }

    public void restoreFood(int amount) {
    }

    public void activate() {
    }
}
