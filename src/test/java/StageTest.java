/*
 * These tests load the act 1 map through play(), which starts or reuses the running new game and
 * returns BattleScreen, then check the board's units, the cell probe of Clock, the camera, depth
 * rows and attack reach. No method order is fixed, so a test that changes shared objects puts them
 * back, as the probe test does with actors[7]. The Row and measureRange tests use objects built in
 * the test, and the reach test only borrows the running game's InputState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stage map of act 1 (x3_m0_0): loading, the cell probe, the camera, the depth rows, the attack reach. */
public class StageTest {
    static BattleScreen play() throws Exception {
        X3Harness.newGame();
        return BattleScreen.instance;
    }

    @Test
    public void mapLoadsWithItsUnitsAndIsDrawn() throws Exception {
        BattleScreen bs = play();
        Board b = bs.board;
        // The map has eight actors, three of them counted units.
        assertEquals(48, b.mapHeight);
        assertEquals(8, b.actors.length);
        assertEquals(3, b.count);
        assertEquals(3, bs.npcs.length);
        byte[] units = { 7, 10, 12 };
        for (int i = 0; i < 3; ++i) {
            // Each npc sits in actors at its own boardIndex.
            assertSame(bs.npcs[i], b.actors[bs.npcs[i].boardIndex]);
            assertEquals(5, b.actors[i].kind);
            assertEquals(units[i], bs.npcs[i].variant);
            assertEquals(units[i], bs.resIds[i]);
        }
        // The fourth resource slot is unused, marked -1.
        assertEquals(-1, bs.resIds[3]);
        assertEquals(1, b.actors[3].kind);
        assertEquals(9, bs.spawnX);
        assertEquals(42, bs.spawnY);
        assertEquals(0, bs.uiState);
        // the floor cell (3, 44) in the checker shade of m_01, the bottom wall row 47 in the wall colour
        assertEquals(0x646c7c, X3Harness.pixel(52 - bs.camera.camX, 354 - bs.camera.camY));
        assertEquals(0x4a3020, X3Harness.pixel(196 - bs.camera.camX, 380 - bs.camera.camY));
    }

    @Test
    public void probeFindsWallsPitsAndObjects() throws Exception {
        BattleScreen bs = play();
        // A new Clock probes the running stage's board.
        Clock c = new Clock();
        assertEquals(1, c.probe((byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 1));
        assertEquals(0, c.probe((byte) 0, (byte) 5, (byte) 5, (byte) 0, (byte) 0, (byte) 2));
        // A probe that returns 0 leaves no target.
        assertNull(c.target);
        assertEquals(7, c.probeAt((byte) 3, (byte) 24, (byte) 8, (byte) 4, (byte) 0));
        assertEquals(3, c.probe((byte) 0, (byte) 10, (byte) 4, (byte) 0, (byte) 0, (byte) 3));
        assertSame(bs.board.actors[7], c.target);
        assertEquals(6, c.probeAt((byte) 3, (byte) 36, (byte) 8, (byte) 4, (byte) 0));
        assertEquals(10, c.probe((byte) 0, (byte) 6, (byte) 39, (byte) 8, (byte) 4, (byte) 0));
        assertSame(bs.npcs[0], c.target);
        bs.board.actors[7].active = false;
        // An inactive object is no longer found; the next line switches it back on for the other
        // tests.
        assertEquals(0, c.probe((byte) 0, (byte) 10, (byte) 4, (byte) 0, (byte) 0, (byte) 3));
        bs.board.actors[7].active = true;
    }

    @Test
    public void cameraFollowsTheHeroAndStaysOnTheMap() throws Exception {
        BattleScreen bs = play();
        // The camera starts at 24 and 96, and 96 is tileY 12 × 8.
        assertEquals(24, bs.camera.camX);
        assertEquals(96, bs.camera.camY);
        assertEquals(12, bs.camera.tileY);
        X3Harness.key(51);
        X3Harness.key(51);
        X3Harness.frames(8);
        // Two half-steps make one cell, so x goes from 9 to 10 and the camera follows by 16, from
        // 24 to 40.
        assertEquals(10, bs.player.x);
        assertEquals(40, bs.camera.camX);
        assertEquals(96, bs.camera.camY);
        for (int i = 0; i < 6; ++i) {
            X3Harness.key(49);
            X3Harness.frames(2);
        }
        X3Harness.frames(8);
        assertEquals(7, bs.player.x);
        // Six half-steps take the hero from 10 to 7; the camera would reach 40 − 48 = −8 but is
        // held at 0.
        assertEquals(0, bs.camera.camX);
    }

    @Test
    public void rowKeepsDepthOrderWithoutDuplicates() {
        Row r = new Row();
        Sprite a = sprite(5);
        Sprite b = sprite(1);
        Sprite c = sprite(3);
        r.add(a);
        r.add(b);
        r.add(c);
        // Inserting a sprite that is already in the row does not add it twice.
        r.insert(a);
        assertEquals(3, r.count);
        a.y = 0;
        // With y lowered to 0, a moves to the head: a (0), b (1), c (3).
        r.insert(a);
        assertSame(a, r.head);
        assertSame(b, a.next);
        assertSame(c, b.next);
        Row dst = new Row();
        assertTrue(r.tryMoveTo(dst, b));
        // b has already left r, so a second move fails.
        assertFalse(r.tryMoveTo(dst, b));
        assertEquals(2, r.count);
        assertSame(c, a.next);
        assertEquals(1, dst.count);
        assertSame(b, dst.head);
    }

    private static Sprite sprite(int y) {
        Sprite s = new Sprite();
        s.y = (byte) y;
        return s;
    }

    @Test
    public void attacksReachOnlyTheSpotsInFront() throws Exception {
        InputState in = play().input;
        Actor hero = new Actor();
        hero.lastX = 9;
        hero.lastY = 42;
        // The hero at cell (9, 42) measures a reach half a step down-left.
        hero.measureRange((byte) 8, (byte) 42, (byte) 8, (byte) 4, true); // one half-step down-left
        assertTrue(in.matches(1, hero.rangeX, hero.rangeY, 0, hero.rangeW, hero.rangeH));
        assertFalse(in.matches(1, hero.rangeX, hero.rangeY, 2, hero.rangeW, hero.rangeH));
        assertFalse(in.matches(1, hero.rangeX, hero.rangeY, 1, hero.rangeW, hero.rangeH));
        hero.measureRange((byte) 8, (byte) 43, (byte) 0, (byte) 0, true); // two half-steps down-left
        assertFalse(in.matches(1, hero.rangeX, hero.rangeY, 0, hero.rangeW, hero.rangeH));
        // At two half-steps the spot is only found under 2, not under 1.
        assertTrue(in.matches(2, hero.rangeX, hero.rangeY, 0, hero.rangeW, hero.rangeH));
    }
}
