/*
 * These tests drive one running game started by X3Harness.newGame, so JUnit runs them in name
 * order and each one starts from what the one before left behind. The attack and step tests need
 * the hero standing, the enemy test kills npcs[1], and the death test ends play in the game-over
 * box. hero() and npc() read the live BattleScreen singleton on every call, so they always see the
 * current objects. The last test builds a detached Npc from sprite set 12, so its steps do not
 * depend on the board.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Units in play on stage 0 (hero Nightcrawler, npcs[1] Marauder, npcs[2] Sentinel): animation, glide, hits, death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest {
    static Hero hero() { return BattleScreen.instance.player; }

    static Npc npc(int i) { return BattleScreen.instance.npcs[i]; }

    /**
     * Fails with an AssertionError if the condition does not hold within ten seconds.
     */
    static void until(X3Harness.Condition c) throws Exception { X3Harness.waitFor(c, 10000); }

    static void untilStanding() throws Exception {
        // Standing means state 0 with hold at 0, so any earlier action has finished before the
        // next key goes in.
        until(new X3Harness.Condition() { public boolean holds() { return hero().state == 0 && hero().hold == 0; } });
    }

    @BeforeClass
    public static void play() throws Exception {
        // newGame returns at once when BattleScreen is already in play state 1.
        X3Harness.newGame();
    }

    /** Puts the hero a half-step from unit i, facing it (direction d). */
    static void nextTo(Npc n, int d) throws Exception {
        // Waits first so that placeHero does not write coordinates while a step or attack is still
        // under way.
        untilStanding();
        X3Harness.placeHero(n, d);
    }

    @Test
    public void aAttackAnimationRunsItsFramesThenStands() throws Exception {
        untilStanding();
        GameCanvas.instance.keyPressed(53);
        int last = -1;
        // last stays -1 until attack state 3 is first seen, so the loop waits for the attack to
        // start and stops as soon as the state leaves 3, bounded by 400 polls of 2 ms.
        for (int i = 0; i < 400 && (last < 0 || hero().state == 3); ++i, Thread.sleep(2)) {
            if (hero().state == 3) {
                last = Math.max(last, hero().skillIndex);
            }
        }
        GameCanvas.instance.keyReleased(53);
        // Every frame of animation 3 was reached: if skills[3] held four frames, the highest index
        // seen must be 3.
        assertEquals(hero().skills[3].length - 1, last);
        assertEquals(0, hero().state);
    }

    @Test
    public void bStepMovesAtOnceAndTheDrawingGlides() throws Exception {
        untilStanding();
        Hero p = hero();
        // Position in sub-units, which is cell times 16 plus the offset across and cell times 8
        // plus the offset down, the same encoding placeHero uses.
        int x0 = p.x * 16 + p.width, y0 = p.y * 8 + p.height;
        GameCanvas.instance.keyPressed(57);
        for (int i = 0; i < 400 && p.x * 16 + p.width == x0; ++i) {
            Thread.sleep(1);
        }
        // lastX and lastWidth are the drawn position, read right after the logical one has
        // changed.
        int vx = p.lastX * 16 + p.lastWidth;
        GameCanvas.instance.keyReleased(57);
        // One step moves 8 across and 4 down, which is half of a 16 by 8 cell.
        assertEquals(x0 + 8, p.x * 16 + p.width);
        assertEquals(y0 + 4, p.y * 8 + p.height);
        // The drawing has not caught up yet when the logical move lands.
        assertTrue(vx < x0 + 8);
        X3Harness.frames(3);
        assertEquals(x0 + 8, p.lastX * 16 + p.lastWidth);
        assertEquals(y0 + 4, p.lastY * 8 + p.lastHeight);
    }

    @Test
    public void cEnemyHitByTheHeroLosesHealthThenDiesAndLeaves() throws Exception {
        Enemy m = (Enemy) npc(1);
        int food = m.food;
        for (int i = 0; i < 20 && m.alive; ++i) {
            nextTo(m, 1);
            X3Harness.key(53);
            X3Harness.frames(4);
            // food is only updated when the last hit took exactly 5, so 12 goes to 7, to 2, to -3;
            // a hit of any other size freezes it and fails the check below.
            if (i == 0 || food == m.food + 5) {
                food = m.food;
            }
        }
        assertFalse(m.alive);
        assertTrue(food <= 0);
        X3Harness.frames(12);
        // Twelve frames after death the unit is switched off, and the cell probe at its spot
        // returns 0.
        assertFalse(m.active);
        assertEquals(0, BattleScreen.instance.timer.probeAt(m.x, m.y, m.width, m.height, (byte) 0));
    }

    @Test
    public void cTwoJumpsIntoTheHidingSpotAndOutAgain() throws Exception {
        untilStanding();
        X3Harness.placeHero(BattleScreen.instance.board.actors[6], 2); // in at the spot cell's corner, out at its centre
        X3Harness.key(50);
        until(new X3Harness.Condition() { public boolean holds() { return hero().hidden && hero().state == 0; } });
        X3Harness.key(50);
        untilStanding();
        assertFalse(hero().hidden);
        // The second jump lands at 56 across and 292 down.
        assertEquals(3 * 16 + 8, hero().x * 16 + hero().width);
        assertEquals(36 * 8 + 4, hero().y * 8 + hero().height);
    }

    @Test
    public void dHeroHurtToZeroDiesIntoTheGameOverBox() throws Exception {
        nextTo(npc(2), 2);
        // With food at 1, one hit from the neighbouring unit is enough.
        hero().food = 1;
        until(new X3Harness.Condition() { public boolean holds() { return BattleScreen.instance.gameOver; } });
        // The fatal hit leaves food at exactly 0, not below it.
        assertEquals(0, hero().food);
        assertFalse(hero().active);
        assertEquals(20, hero().state);
    }

    /** A unit of the stage's data, off the board. */
    static Npc unit(int facing) {
        SpriteLoader l = GameCanvas.instance.spriteLoader;
        Npc n = new Npc();
        // Sprite set 12 is placed at cell (5, 5) with offsets 8 and 4, which is 88 across and 44
        // down in sub-units.
        n.spawnAt(12, l.getFrames((byte) 12), l.getHeaders(12), l.getImages((byte) 12), 0, facing, 5, 5, 8, 4);
        return n;
    }

    @Test
    public void fOppositeStepUndoesEachStep() {
        Npc n = unit(0);
        for (byte d = 0; d < 4; ++d) {
            n.face(d);
            n.step(n.x, n.y, n.width, n.height, n.facing, false);
            n.applyStep(n.x, n.y, n.width, n.height, false);
            // Each step is applied with applyStep before it is read, and it moves the unit by
            // Clock.DX[d] and Clock.DY[d] from 88 and 44.
            assertEquals(5 * 16 + 8 + Clock.DX[d], n.x * 16 + n.width);
            assertEquals(5 * 8 + 4 + Clock.DY[d], n.y * 8 + n.height);
            // Stepping in opposite(d) must bring it back to 88 and 44, so each later direction
            // starts from the same spot.
            n.step(n.x, n.y, n.width, n.height, n.opposite(d), false);
            n.applyStep(n.x, n.y, n.width, n.height, false);
            assertEquals(5 * 16 + 8, n.x * 16 + n.width);
            assertEquals(5 * 8 + 4, n.y * 8 + n.height);
        }
    }
}
