/**
 * Enemy is a unit that acts at most every fourth tick through flushInput, while idle or walking
 * and not hit. When the hero is visible within 120 by 80 pixels and one diagonal away, it faces
 * the hero and attacks (state 3) every sixteenth tick. Otherwise it tries toward the hero, then
 * dir^1 and dir^2, and on the first probe returning 0, 2 or 8 it steps logically, leaving hold 4
 * for continueStep. An attack frame with data hits a hero on the faced diagonal. At zero food it
 * enters state 20; variant 17 dying also kills npcs 0 to 2 and raises flag 50.
 */
public final class Enemy extends Npc {
    public boolean alive = true;

    public final void flushInput() {
        if (!this.alive || this.variant > 4 && this.variant < 10 || this.hitTimer > 0 || this.hold > 0 || this.nextState != -1 || this.state > 1 || this.waitTicks % 4 != 0) {
            return;
        }
        final Hero h = BattleScreen.instance.player;
        final int dx = h.x * 16 + h.width - this.x * 16 - this.width;
        final int dy = h.y * 8 + h.height - this.y * 8 - this.height;
        final byte dir = (byte) ((dx > 0 ? 2 : 0) + (dy < 0 ? 1 : 0));
        if (h.active && !h.hidden && Math.abs(dx) < 120 && Math.abs(dy) < 80) {
            final boolean near = Math.abs(dx) == 8 && Math.abs(dy) == 4;
            if (near) {
                face(dir);
                if (this.waitTicks % 16 == 0) {
                    this.nextState = 3;
                    return;
                }
            }
            for (int i = 0; i < 3 && !near && this.variant < 16; ++i) {
                final byte d = (byte) (dir ^ i);
                final byte cell = BattleScreen.instance.timer.probe((byte) 0, this.x, this.y, this.width, this.height, d);
                if (cell == 0 || cell == 2 || cell == 8) {
                    face(d);
                    this.moveStep = 1;
                    step(this.x, this.y, this.width, this.height, d, false);
                    applyStep(this.x, this.y, this.width, this.height, false);
                    this.moveStep = 4;
                    this.hold = 4;
                    if (this.state != 1) {
                        this.nextState = 1;
                    }
                    BattleScreen.instance.placeUnit(this);
                    return;
                }
            }
        }
        if (this.state != 0) {
            this.nextState = 0;
        }
    }

    public final void nextFrame() {
        super.nextFrame();
        final Hero h = BattleScreen.instance.player;
        if (this.state == 3 && this.skills[3][this.skillIndex].dataLength > 0 && h.active && !h.hidden
                && h.x * 16 + h.width == this.x * 16 + this.width + Clock.DX[this.facing]
                && h.y * 8 + h.height == this.y * 8 + this.height + Clock.DY[this.facing]) {
            h.onHit(this.skills[3][this.skillIndex].extra[0], this.skills[3][this.skillIndex].extra[1], this);
        }
    }

    public final void takeHit(int amount, byte kind) {
        if (!this.alive || this.variant > 4 && this.variant < 10) {
            return;
        }
        this.food -= amount;
        if (this.food <= 0) {
            this.alive = false;
            this.nextState = 20;
        } else if (this.variant < 16) {
            this.nextState = 2;
        }
    }

    public final void advanceState() {
        if (this.state == 20) {
            reset(false);
            if (this.variant == 17) {
                for (int i = 0; i < 3; ++i) {
                    BattleScreen.instance.npcs[i].reset(false);
                    ((Enemy) BattleScreen.instance.npcs[i]).alive = false;
                }
                BattleScreen.instance.battle.setFlag((short) 50, true);
                BattleScreen.instance.battle.flush();
            }
        }
        super.advanceState();
    }
}
