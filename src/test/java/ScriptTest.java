import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stage scripts of act 1 and 2, driven by keys through one running X3, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static BattleScreen bs() { return BattleScreen.instance; }

    static Battle b() { return BattleScreen.instance.battle; }

    static void waitState(final int state, final int stage) throws Exception {
        X3Harness.waitFor(new X3Harness.Condition() {
            // For play (state 1) this also waits for the given stage and loadStep 11, as newGame
            // does. The stage is ignored for other states.
            public boolean holds() { return bs().state == state && (state != 1 || bs().stage == stage && bs().loadStep == 11); }
        }, 20000);
    }

    /** Pages the dialogue with 5 until the script reaches mode m. */
    static void page(int m) throws Exception {
        // Presses 5 only while a line is shown (mode 2 or more). Otherwise it lets frames pass, up
        // to 100, for the script to move on.
        for (int i = 0; i < 100 && b().mode != m; ++i) {
            if (b().mode >= 2) {
                X3Harness.key(53);
            }
            X3Harness.frames(1);
        }
        assertEquals(m, b().mode);
    }

    static void menu(int key, final int state) throws Exception {
        X3Harness.toMenu(key, state);
        // Six frames after the state change before the next key.
        X3Harness.frames(6);
    }

    static void walk(int key) throws Exception {
        X3Harness.key(key);
        X3Harness.frames(3);
    }

    /** Past the act's result (after its 3 s) to the next act's entry dialogue, which comes after its "hero" line. */
    static void nextAct() throws Exception {
        X3Harness.frames(62);
        // Star leaves the result.
        X3Harness.key(42);
        waitState(1, 0);
        X3Harness.waitFor(new X3Harness.Condition() { public boolean holds() { return b().mode == 2; } }, 20000);
    }

    /** Pause menu, quit, yes: back to the main list. */
    static void quit() throws Exception {
        menu(35, 13);
        for (int i = 0; i < 4; ++i) {
            X3Harness.key(56);
        }
        menu(42, 12);
        menu(42, 5);
    }

    /** Pause menu, help, code 259, back, 0, paging the act's last lines: its result. */
    static void endAct() throws Exception {
        menu(35, 13);
        // Three downs reach help in the pause menu, one short of quit.
        for (int i = 0; i < 3; ++i) {
            X3Harness.key(56);
        }
        menu(42, 10);
        // This key sequence on the help page must turn cheatsOn on.
        int[] code = { 50, 50, 53, 53, 53 };
        for (int i = 0; i < code.length; ++i) {
            X3Harness.key(code[i]);
        }
        assertTrue(bs().cheatsOn);
        menu(35, 13);
        // 48 is KEY_NUM0, which ends the act once cheats are on.
        X3Harness.key(48);
        // Pages the act's closing lines until the result (state 2) shows, at most 400 rounds.
        for (int i = 0; i < 400 && bs().state != 2; ++i) {
            page(0);
            X3Harness.frames(1);
        }
        assertEquals(2, bs().state);
    }

    /** Puts the hero a half-step from object obj, facing it (direction d), then presses key. */
    static void touch(int obj, int d, int key) throws Exception {
        // obj counts from 1, while actors is 0-based.
        X3Harness.placeHero(bs().board.actors[obj - 1], d);
        X3Harness.frames(2);
        walk(key);
    }

    @Test
    public void aNewGameIntroDialogueThenFadeIn() throws Exception {
        X3Harness.start();
        // Starting from the language menu the harness left, these keys reach the prologue (15).
        menu(-6, 5);
        menu(-5, 15);
        X3Harness.key(42);
        waitState(1, 0);
        X3Harness.frames(2);
        assertEquals(2, b().mode);
        assertEquals(0, bs().dialogId);
        assertEquals(2, bs().uiState); // black until the event fades in
        page(0);
        assertEquals(0, bs().uiState);
        X3Harness.frames(2);
        assertTrue(X3Harness.pixel(120, 100) != 0);
    }

    @Test
    public void bTalkingToXavierAsksAndTheAnswerBranches() throws Exception {
        int[] keys = { 49, 49, 49, 49, 55, 49, 49 }; // to Xavier, then bump him
        for (int i = 0; i < keys.length; ++i) {
            walk(keys[i]);
        }
        page(3);
        // maxStamina is taken before the answer: no must leave it unchanged, yes adds 10.
        int stamina = bs().player.maxStamina;
        X3Harness.key(-4); // no
        X3Harness.key(53);
        page(0);
        assertEquals(1, bs().visibleCount); // the hiding-spot key hint
        assertEquals(stamina, bs().player.maxStamina);
        b().setFlag((short) 61, false); // be asked again
        walk(49);
        page(3);
        X3Harness.key(53); // yes
        page(0);
        assertEquals(stamina + 10, bs().player.maxStamina); // item 5 given
    }

    @Test
    public void cAttackingTheBoxRunsItsBumpEventOnce() throws Exception {
        touch(6, 3, 53);
        // The bump event sets flag 62 and refills stamina. The second attack only shows dialogue
        // 13.
        assertTrue(b().hasFlag((short) 62));
        page(0);
        assertEquals(bs().player.maxStamina, bs().player.stamina);
        touch(6, 3, 53);
        assertEquals(13, bs().dialogId); // "empty"
        page(0);
    }

    @Test
    public void dCollectibleSetsItsFlagAndHides() throws Exception {
        // Object 4 is actors[3]. Taking it sets flag 131 and deactivates it.
        touch(4, 3, 51);
        assertTrue(b().hasFlag((short) 131));
        assertFalse(bs().board.actors[3].active);
        page(0);
    }

    @Test
    public void eDoorLoadsStageOneAndAutosaves() throws Exception {
        touch(8, 2, 57);
        page(0);
        waitState(1, 1);
        page(0);
        assertEquals(0, bs().chapter);
        // Autosave: field 2 of slot 0 reads 1 once stage 1 is entered.
        assertEquals(1, GameCanvas.instance.saveManager.loadSlotInfo(0)[2]);
    }

    @Test
    public void eTheBoxOfStageOneGivesTheUpgradesAndZeroCharges() throws Exception {
        touch(7, 3, 53);
        page(0);
        assertEquals(1, bs().player.slotFlags[1]);
        // Holding 0 for 8 frames charges. State 6 and a meter above 3 are read while the key is
        // still down.
        X3Harness.press(48, true);
        X3Harness.frames(8);
        int state = bs().player.state, meter = bs().player.chargeMeter;
        X3Harness.press(48, false);
        X3Harness.frames(10);
        assertEquals(6, state);
        assertTrue(meter > 3); // the charge bar shows
    }

    @Test
    public void eTheChargedAttackLocksOnTheEnemyPastADeadOne() throws Exception {
        // npcs[0] is killed first, so the lock-on meets a dead unit nearer than the live one.
        Npc dead = bs().npcs[0], target = bs().npcs[1];
        dead.takeHit(100, (byte) 0);
        X3Harness.frames(12);
        page(0);
        Hero p = bs().player;
        p.stamina = p.maxStamina;
        p.x = p.lastX = 4; // away from the box
        p.y = p.lastY = 22;
        X3Harness.frames(2);
        // Charges with 5 held while the units are moved into place. On release the attack must
        // pass the dead unit and land on the target's cell (5, 27).
        X3Harness.press(53, true);
        X3Harness.frames(8);
        dead.x = 5; // the nearer one
        dead.y = 22;
        target.x = 5; // in reach only at the first range
        target.y = 27;
        target.waitTicks = 1;
        dead.width = target.width = p.width;
        dead.height = target.height = p.height;
        X3Harness.press(53, false);
        X3Harness.frames(1);
        assertEquals(10, p.state);
        assertEquals(5, p.lastX);
        assertEquals(27, p.lastY);
        X3Harness.frames(4);
    }

    @Test
    public void fContinueAndRetryRestoreTheSavedFlags() throws Exception {
        quit();
        assertNull(((Object[]) X3Harness.field(bs().board, "tiles"))[0]); // the stage is released
        b().setFlag((short) 131, false); // as in a new session
        X3Harness.key(-5); // Continue
        waitState(1, 1);
        assertTrue(b().hasFlag((short) 131));
        page(0);
        bs().startGameOver(); // as the hero dies; * on the game-over box reloads the save
        X3Harness.frames(45);
        X3Harness.key(42);
        waitState(1, 1);
        assertTrue(b().hasFlag((short) 131));
        page(0);
    }

    @Test
    public void gExitShowsTheResultWithTheCounts() throws Exception {
        // Objects 3 and 6, with key 57, lead out to act 1's result (state 2).
        touch(3, 2, 57);
        page(0);
        touch(6, 2, 57);
        page(0);
        waitState(2, 0);
        assertEquals(2, GameCanvas.instance.saveManager.normalCount);
        assertEquals(0, GameCanvas.instance.saveManager.rareCount);
    }

    @Test
    public void hNextActSwitchesHeroAndTheCheatEndsIt() throws Exception {
        // Depends on gExit leaving act 1's result on screen.
        nextAct();
        assertEquals(1, bs().chapter);
        assertEquals(0, bs().player.variant); // Wolverine
        assertFalse(b().hasFlag((short) 131)); // act 2 counts its own
        page(0);
        assertEquals(0, bs().uiState);
        endAct();
        assertEquals(1, bs().afterBattle);
    }

    @Test
    public void iContinueInActThreeGivesIceman() throws Exception {
        // Runs on from hNextAct's result into act 3.
        nextAct();
        assertEquals(2, bs().chapter);
        page(0);
        quit();
        X3Harness.key(-5); // Continue
        // Continue reloads act 3 at its stage 0, now with hero variant 2.
        waitState(1, 0);
        assertEquals(2, bs().player.variant);
    }

    @Test
    public void jEndingTheContinuedActThreeGivesTheTotalRank() throws Exception {
        // Carries on from iContinue's act 3.
        page(0);
        endAct();
        assertEquals(1, bs().board.normalTotals[bs().afterBattle]); // act 3's own count
        // 62 frames past the result, then star reaches the score entry (9).
        X3Harness.frames(62);
        X3Harness.toMenu(42, 9);
        assertTrue(MainMenu.instance.hasResult);
    }
}
