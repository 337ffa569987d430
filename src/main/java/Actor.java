/*
 * Actor holds an animated unit's position on a grid of 16 by 8 pixel cells, its animation state
 * and its food, which acts as health. The width and height fields are pixel offsets inside a cell,
 * so a pixel position is x*16+width and y*8+height. Position is kept twice: x/y/width/height is
 * the logical position and the last* fields are the drawn position. step computes a pixel target
 * into stepX/stepY, and applyStep writes it back into one of the two sets. enterState, nextFrame
 * and advanceState walk the frame list skills[mapAction(state)], and subclasses override the empty
 * hooks and the mapping methods.
 */
import javax.microedition.lcdui.Image;

public class Actor extends Sprite {
    public byte variant;
    public SpriteFrame[][] skills;
    public SpriteHeader[] spriteFrames;
    public Image[][] frames;
    public byte state;
    /**
     * -1 means no state is queued; advanceState enters the queued state, and otherwise replays the
     * current one through endState.
     */
    public byte nextState = -1;
    /**
     * -1 means the state has not shown a frame yet; paint draws frame 0 in that case, and the
     * first nextFrame increment makes it 0.
     */
    public byte skillIndex = -1;
    public int tickCount;
    public int pendingSkill;
    public byte hold;
    /**
     * Divides the full diagonal step in Clock.DX/DY: 1 moves 8 by 4 pixels at once, and 4 moves 2
     * by 1 pixel per call.
     */
    public byte moveStep = 1;
    public byte remainingSteps;
    public byte drawOrder;
    public boolean active;
    public boolean dead;
    public boolean busy;
    public boolean hidden;
    public byte food;
    public byte maxFood;
    public byte pendingDamage;
    public byte rangeX;
    public byte rangeY;
    public byte rangeW;
    public byte rangeH;
    public int drawX;
    public int drawY;
    public int frameRow;
    /**
     * Scratch pixel target written by step and read by applyStep, so step must be called before
     * applyStep.
     */
    private int stepX;
    private int stepY;

    /**
     * Logical and drawn positions start equal, so nothing is left to animate; skills must be
     * assigned before enterState, which reads its length.
     */
    public final void spawnAt(int unit, SpriteFrame[][] skills, SpriteHeader[] spriteFrames, Image[][] frames, int startState, int facing, int x, int y, int w, int h) {
        this.variant = (byte) unit;
        this.skills = skills;
        this.spriteFrames = spriteFrames;
        this.frames = frames;
        this.x = this.lastX = (byte) x;
        this.y = this.lastY = (byte) y;
        this.width = this.lastWidth = (byte) w;
        this.height = this.lastHeight = (byte) h;
        this.facing = (byte) facing;
        this.active = true;
        this.dead = false;
        this.hold = this.remainingSteps = 0;
        enterState((byte) startState);
    }

    public void update() {
    }

    public void updateTimers() {
        update();
    }

    public void paint() {
        if (!this.active) {
            return;
        }
        // For variants below 16, skills is treated as four equal facing blocks; for example, with
        // 40 rows and animFacing 2 the row is mapAction(state)+20.
        final SpriteFrame f = this.skills[mapAction(this.state) + (this.variant < 16 ? animFacing(this.facing) * (this.skills.length >> 2) : 0)][this.skillIndex < 0 ? 0 : this.skillIndex];
        // Screen x is the drawn cell times 16 plus its pixel offset, minus the camera, plus the
        // left bar; for example, lastX 3, lastWidth 8, camX 20 and no bar give 36.
        this.drawX = this.lastX * 16 - BattleScreen.instance.camera.camX + this.lastWidth + BattleScreen.instance.leftBarWidth;
        this.drawY = this.lastY * 8 - BattleScreen.instance.camera.camY + this.lastHeight + BattleScreen.instance.topBarHeight;
        // A mirrored frame draws from row 1 of each frame image set instead of row 0.
        this.frameRow = f.mirrored ? 1 : 0;
        for (int n = 0; n < f.pieceCount; ++n) {
            final byte[] r = this.spriteFrames[f.headerIndex[n]].rows[f.headerFrame[n]];
            drawFrame(GameCanvas.instance.bufferGraphics, this.frames, f.headerIndex[n], r[0], r[1], r[2], r[3], this.frameRow, this.drawX + f.pieceX[n], this.drawY + f.pieceParam[n]);
        }
    }

    public void advanceState() {
        if (this.nextState != -1) {
            enterState(this.nextState);
        } else {
            endState(this.state);
        }
    }

    public byte mapAction(byte action) {
        return action;
    }

    public byte animFacing(byte dir) {
        return dir;
    }

    public void flushInput() {
    }

    public void clearMoveFlag() {
    }

    public final void enterState(byte s) {
        this.state = s;
        this.nextState = -1;
        this.skillIndex = -1;
        // pendingSkill is set to the frame count of the new state's unfacing row.
        this.pendingSkill = this.skills[mapAction(s)].length;
    }

    /**
     * Unlike enterState, this keeps nextState and pendingSkill and only restarts the frame index.
     */
    public final void endState(byte s) {
        this.state = s;
        this.skillIndex = -1;
    }

    public void nextFrame() {
        if (++this.skillIndex >= this.skills[mapAction(this.state)].length) {
            advanceState();
            // advanceState leaves skillIndex at -1, so it is forced to 0 here and the new state
            // shows its first frame on this same tick.
            this.skillIndex = 0;
        }
    }

    /**
     * Each call moves the drawn position by one partial step while hold lasts; for example, with
     * moveStep 4 and hold 4, four calls of 2 by 1 pixels cover one full diagonal.
     */
    public final void continueStep(byte dir) {
        if (this.hold > 0) {
            step(this.lastX, this.lastY, this.lastWidth, this.lastHeight, dir, true);
            applyStep(this.lastX, this.lastY, this.lastWidth, this.lastHeight, true);
            --this.hold;
        }
    }

    public final void face(byte dir) {
        this.facing = dir;
    }

    public final byte opposite(byte dir) {
        // Maps 0 to 3 and 1 to 2; the Clock.DX/DY vectors of each pair point in opposite
        // directions.
        return (byte) (3 - dir);
    }

    public final void step(byte cx, byte cy, byte px, byte py, byte dir, boolean visual) {
        // Example: cell 2, offset 0, dir 2 and moveStep 4 give 32+0+8/4 = 34.
        this.stepX = cx * 16 + px + Clock.DX[dir] / this.moveStep;
        this.stepY = cy * 8 + py + Clock.DY[dir] / this.moveStep;
    }

    public final void applyStep(byte cx, byte cy, byte px, byte py, boolean visual) {
        if (visual) {
            // The shift gives the cell and the mask the offset, so 34 becomes cell 2, offset 2; a
            // negative sum floors, so -2 becomes cell -1, offset 14.
            this.lastX = (byte) (this.stepX >> 4);
            this.lastWidth = (byte) (this.stepX & 15);
            this.lastY = (byte) (this.stepY >> 3);
            this.lastHeight = (byte) (this.stepY & 7);
        } else {
            this.x = (byte) (this.stepX >> 4);
            this.width = (byte) (this.stepX & 15);
            this.y = (byte) (this.stepY >> 3);
            this.height = (byte) (this.stepY & 7);
        }
    }

    public final void syncToDrawn() {
        this.x = this.lastX;
        this.y = this.lastY;
        this.width = this.lastWidth;
        this.height = this.lastHeight;
    }

    public final void measureRange(byte tx, byte ty, byte tw, byte th, boolean visual) {
        // Each range field is the plain difference from the target, taken from the drawn or
        // logical set as chosen by visual.
        this.rangeX = (byte) (tx - (visual ? this.lastX : this.x));
        this.rangeY = (byte) (ty - (visual ? this.lastY : this.y));
        this.rangeW = (byte) (tw - (visual ? this.lastWidth : this.width));
        this.rangeH = (byte) (th - (visual ? this.lastHeight : this.height));
    }

    public final int distance(int x1, int y1, int x2, int y2) {
        // Returns whole cells per axis, truncated; for example, (0,0) to (40,12) gives 2+1 = 3.
        return Math.abs(x2 - x1) / 16 + Math.abs(y2 - y1) / 8;
    }

    public final void reset(boolean revive) {
        this.active = revive;
        this.dead = !revive;
        this.hold = this.remainingSteps = 0;
        this.nextState = -1;
    }

    public final void applyDamage(int type) {
        // Food never goes below 0, and the queued damage is consumed in one call.
        this.food -= this.pendingDamage;
        if (this.food < 0) {
            this.food = 0;
        }
        this.pendingDamage = 0;
    }

    public final void restoreFood(int amount) {
        // Capped at maxFood; for example, food 30, max 40 and amount 15 give 40.
        if (amount + this.food > this.maxFood) {
            this.food = this.maxFood;
        } else {
            this.food += amount;
        }
    }

    public final void activate() {
        // Moves the logical position one step, scaled by the current moveStep, in the player's
        // facing, then hands the result to setBounds.
        step(this.x, this.y, this.width, this.height, BattleScreen.instance.player.facing, false);
        applyStep(this.x, this.y, this.width, this.height, false);
        setBounds(this.x, this.y, this.width, this.height);
    }
}
