/**
 * Npc adds per-unit timers to Actor. setFrame takes health from HEALTH by unit and sets the owner.
 * animate, on each tick while active, counts waitTicks up and hitTimer down and enters any queued
 * state. It then advances a frame every second tick, or at once when none is shown yet, and
 * continues the visual step. update paints only on an even hitTimer, so a hit unit blinks. State
 * 20 reuses state 2's frames, and a finished state 3, or state 2 outside variant 17, returns to 0.
 */
public class Npc extends Actor {
    public static final byte[] HEALTH = { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 15, 20, 30, 40, 25, 30, 99, 40, 99 };
    public byte boardIndex;
    public byte hitTimer;
    public int waitTicks;

    public void takeHit(int amount, byte kind) {
    }

    public final void setFrame(byte unit, Sprite owner) {
        this.owner = owner;
        this.food = this.maxFood = HEALTH[unit];
        this.waitTicks = 1;
    }

    public final void startAnim(byte anim, byte frame) {
        this.state = anim;
        this.skillIndex = frame;
        this.nextState = -1;
    }

    public final void animate() {
        if (!this.active) {
            return;
        }
        ++this.waitTicks;
        if (this.hitTimer > 0) {
            --this.hitTimer;
        }
        if (this.nextState != -1) {
            enterState(this.nextState);
        }
        if (this.waitTicks % 2 == 0 || this.skillIndex == -1) {
            nextFrame();
        }
        continueStep(this.facing);
    }

    public final void clearMoveFlag() {
        if (this.variant != 17) {
            animate();
        }
    }

    public final void update() {
        if (this.hitTimer % 2 == 0) {
            paint();
        }
    }

    public final byte mapAction(byte action) {
        return action == 20 ? 2 : action;
    }

    public void advanceState() {
        if (this.nextState == -1 && (this.state == 3 || this.state == 2 && this.variant != 17)) {
            this.nextState = 0;
        }
        super.advanceState();
    }
}
