/** A unit on the board (also BattleScreen.npcs[i]): it stands, plays its animation and can be talked to. */
public class Npc extends Actor {
    /** Health by unit id. */
    public static final byte[] HEALTH = { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 15, 20, 30, 40, 25, 30, 99, 40, 99 };
    public byte boardIndex;
    public byte hitTimer;
    public int waitTicks;

    /** An ally is never hit (Enemy overrides). */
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

    /** One frame: the timers, the queued state, the animation (a frame every second tick) and the glide. */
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
            refreshTarget();
        }
        notify(this.offsetX);
    }

    /** Called every frame for every board object; the boss body is animated by BattleScreen itself. */
    public final void clearMoveFlag() {
        if (this.variant != 17) {
            animate();
        }
    }

    /** The draw pass: the unit blinks while hitTimer runs. */
    public final void update() {
        if (this.hitTimer % 2 == 0) {
            paint();
        }
    }

    /** Dying (20) plays the hurt animation. */
    public final byte mapAction(byte action) {
        return action == 20 ? 2 : action;
    }

    /** Hurt (2) and attack (3) go back to standing (0); the other animations loop, and so does the boss body's 2. */
    public void advanceState() {
        if (this.nextState == -1 && (this.state == 3 || this.state == 2 && this.variant != 17)) {
            this.nextState = 0;
        }
        super.advanceState();
    }
}
