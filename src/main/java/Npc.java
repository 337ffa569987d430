public class Npc extends Actor {
    public byte boardIndex;
    public byte hitTimer;
    public int waitTicks;

    public void takeHit(int amount, byte kind) {
    }

    public void setFrame(byte unit, Sprite owner) {
    }

    public void startAnim(byte anim, byte frame) {
    }

    public void animate() {
    }
}
