/*
 * These tests work the menu screens by pressing keys into the single running game and waiting for
 * MainMenu's private state number. mainList brings whatever screen the previous test left back to
 * the main list, state 5. choose moves the cursor to an entry found by its string, and highlighted
 * scans the column at x = 1 for one colour. Tests change save data through SaveManager and put
 * some of it back, such as sound on. zExit sorts last because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, driven by keys; they share one running X3, so they run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static SaveManager sm() { return GameCanvas.instance.saveManager; }

    static void mainList() throws Exception {
        X3Harness.start();
        int s = X3Harness.menuState();
        // From the language menu (3), * leads to the list. From 4 or 5 no key is pressed and it
        // only waits. From 17, # goes back to options (8). Any other screen takes one # back to 5.
        X3Harness.toMenu(s == 3 ? 42 : s == 5 || s == 4 ? 0 : 35, s == 17 ? 8 : 5);
        // Only the path through 8 needs this second #.
        X3Harness.toMenu(X3Harness.menuState() == 8 ? 35 : 0, 5);
    }

    /** Selects the list entry showing string id, waits for state s. */
    static void choose(int id, int s) throws Exception {
        // Reads the private currentItems list; the entry for the string must be in it.
        int i = java.util.Arrays.asList((String[]) X3Harness.field(MainMenu.instance, "currentItems")).indexOf(Strings.get(id));
        while (MainMenu.instance.cursor != i) {
            // Each press of key 8 (code 53 is 5, 56 is 8) moves the cursor one entry.
            X3Harness.key(56);
        }
        // * confirms the entry.
        X3Harness.toMenu(42, s);
    }

    static boolean highlighted() throws Exception {
        // Two frames let the screen be redrawn before the back buffer is read.
        X3Harness.frames(2);
        for (int y = 60; y < 200; ++y) {
            if (X3Harness.pixel(1, y) == 33989) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aLanguageMenuLogosLoadingThenMainList() throws Exception {
        X3Harness.start();
        X3Harness.toMenu(42, 1);
        // States 2, 4 and 5 follow without any key.
        X3Harness.toMenu(0, 2);
        X3Harness.toMenu(0, 4);
        X3Harness.frames(2);
        assertEquals(0x4D90AB, X3Harness.pixel(70, 210)); // progress bar below maintitle.png
        X3Harness.toMenu(0, 5);
    }

    @Test
    public void bOptionsSoundToggleIsKeptInRms() throws Exception {
        mainList();
        choose(5, 8);
        boolean was = sm().soundOn;
        // Key 6 toggles sound while options (8) shows.
        X3Harness.key(54);
        assertEquals(!was, sm().soundOn);
        X3Harness.toMenu(35, 5);
        RecordStore rs = RecordStore.openRecordStore("option", false);
        // The newest record's first byte is 1 when sound is on and 0 when it is off.
        assertEquals(was ? 0 : 1, rs.getRecord(rs.getNextRecordID() - 1)[0]);
        rs.closeRecordStore();
        // Writing the old value and then reloading must bring back the toggled one, which proves
        // the store holds it.
        sm().soundOn = was;
        sm().loadOptions(); // what the next start reads
        assertEquals(!was, sm().soundOn);
        // Leaves sound on for later tests that expect music players started.
        sm().soundOn = true;
        sm().saveOptions();
    }

    @Test
    public void cResetDataAsksThenDeletesSaveAndScores() throws Exception {
        mainList();
        sm().saveSlotInfo(0, 1, 0, 0);
        sm().saveTotalScore(new byte[40]);
        // Turned off here so the reset can be seen turning it back on.
        sm().soundOn = false;
        choose(5, 8);
        // One move down from the options entry reaches the reset entry, and * asks (17).
        X3Harness.key(56);
        X3Harness.toMenu(42, 17);
        // # answers no: back at 8 with the slot kept.
        X3Harness.toMenu(35, 8);
        assertNotNull(sm().loadSlotInfo(0));
        X3Harness.toMenu(42, 17);
        // A second * answers yes and deletes the data.
        X3Harness.toMenu(42, 8);
        assertNull(sm().loadSlotInfo(0));
        assertNull(sm().loadTotalScore());
        assertTrue(sm().soundOn);
    }

    @Test
    public void dHighScoreEnteredAfterLastResult() throws Exception {
        mainList();
        sm().actScores = new byte[] {90, 90, 90};
        MainMenu.instance.hasResult = true; // as BattleScreen does after the last act
        MainMenu.instance.recordScore(500);
        // setState 4 makes the menu reload, and state 9 shows the scores.
        BattleScreen.instance.setState((byte) 4);
        X3Harness.toMenu(0, 9);
        // The total score of 500 is stored as an int at offset 0.
        assertEquals(500, sm().readInt(sm().loadTotalScore(), 0));
        X3Harness.key(42);
        assertTrue(highlighted());
        X3Harness.toMenu(42, 5);
        // Entry 6 opens the score list again, state 9.
        choose(6, 9);
        assertFalse(highlighted()); // no longer marked as new
    }

    @Test
    public void eHelpScrollsWhileHeldAndAboutOpens() throws Exception {
        mainList();
        choose(7, 10);
        GameCanvas.instance.keyPressed(56);
        // Holding key 8 for six frames scrolls the help text.
        X3Harness.frames(6);
        GameCanvas.instance.keyReleased(56);
        X3Harness.frames(2);
        int offset = X3Harness.menuInt("scrollOffset");
        assertTrue(offset > 0);
        X3Harness.frames(4);
        // After release the offset stays put for four more frames.
        assertEquals(offset, X3Harness.menuInt("scrollOffset"));
        X3Harness.toMenu(35, 5);
        choose(8, 11);
    }

    @Test
    public void fNewGameAsksOverSaveThenPrologueWithMusic() throws Exception {
        mainList();
        sm().saveSlotInfo(0, 1, 0, 0);
        // Entry 4 with a save asks first (7); # goes back, and the second try confirms with * into
        // the prologue, state 15.
        BattleScreen.instance.setState((byte) 4); // reload the list: Continue appears
        X3Harness.toMenu(0, 5);
        choose(4, 7);
        X3Harness.toMenu(35, 5);
        choose(4, 7);
        X3Harness.toMenu(42, 15);
        assertNull(sm().loadSlotInfo(0));
        X3Harness.frames(3);
        assertTrue(X3Harness.menuInt("maxScroll") <= 2); // a row every 6 frames
        // Player 6 is the one that must be running when the prologue starts.
        assertEquals(Player.STARTED, ((Player[]) X3Harness.field(sm().sound, "players"))[6].getState());
    }

    @Test
    public void gStarPlaysThenPauseMenuQuitsToMainList() throws Exception {
        // fNewGame leaves the prologue (15) showing, so the list route is only taken when this
        // test runs on its own.
        if (X3Harness.menuState() != 15) {
            mainList();
            choose(4, 15);
        }
        X3Harness.key(42);
        // Up to 20 s for play state 1.
        X3Harness.waitFor(new X3Harness.Condition() { public boolean holds() { return BattleScreen.instance.state == 1; } }, 20000);
        X3Harness.toMenu(35, 13);
        X3Harness.frames(6);
        // Four moves down reach the quit entry of the pause menu (13); * asks (12) and * again
        // returns to the list.
        for (int i = 0; i < 4; ++i) {
            X3Harness.key(56);
        }
        X3Harness.toMenu(42, 12);
        X3Harness.toMenu(42, 5);
    }

    @Test
    public void hSoundsLoad() throws Exception {
        Player[] players = (Player[]) X3Harness.field(sm().sound, "players");
        boolean line = javax.sound.sampled.AudioSystem.getMixerInfo().length > 0; // WAV players need an audio line
        for (int i = 0; i < 11; ++i) {
            // Without any audio mixer, only players 0, 1, 2 and 6 must exist.
            assertTrue("player " + i, players[i] != null || !line && i > 2 && i != 6);
        }
    }

    @Test
    public void zExitAsksThenEnds() throws Exception {
        mainList();
        // # on the list asks to exit (12); # declines, then # and * confirm.
        X3Harness.toMenu(35, 12);
        X3Harness.toMenu(35, 5);
        X3Harness.toMenu(35, 12);
        X3Harness.key(42);
        ((SplashScreen) Display.getDisplay(GameCanvas.instance.midlet).getCurrent()).keyPressed(0);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(GameCanvas.instance.midlet));
    }
}
