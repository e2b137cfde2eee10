/*
 * Checks that progress survives restarts by comparing the first 150 entries of levelRecords and
 * related globals before and after destroying and starting the game. One test finishes world 1
 * level 1 through LevelEndTest's helpers. One sets progress directly and answers New game's
 * question with No, then Yes. One writes a record with a wrong first int into "Delicious".
 * freshLevelRecords gives the state a new player starts with.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Progress between runs: the save record (written by GameLogic2.saveGame, read at the title by
 * GameLogic.loadSaveData) brings back the open levels, best scores, medals, the chosen world and
 * level, the difficulty and the tips; New game (Options, Progress) asks first and wipes it only on
 * Yes; a record that is not the game's starts fresh progress.
 */
public class ProgressTest {

    @After
    public void end() throws InterruptedException {
        GameRunner.destroyAndWait();
    }

    static int[] levelRecords() {
        // Returns a copy, so later changes to the live array do not alter what was captured.
        return Arrays.copyOf(MainCanvas.levelRecords, 150);
    }

    static int[] freshLevelRecords() {
        int[] fresh = new int[150];
        // Entries come in threes per level (open flag, best score, medal), so entry 0 opens world
        // 1 level 1, and entry 3 is level 2's flag.
        fresh[0] = 1;
        return fresh;
    }

    @Test
    public void aFinishedLevelIsThereAfterARestart() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        // Options: the difficulty to Hard, then the first Play goes into world 1 level 1
        MapTest.pressUntilFocused(GameRunner.DOWN, 16);
        GameRunner.press(GameRunner.FIRE);
        MapTest.pressUntilFocused(GameRunner.DOWN, 18);
        // One RIGHT from Normal (1) reaches Hard (2).
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(2, MainCanvas.difficulty);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        MapTest.pressUntilFocused(GameRunner.UP, 1);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> MainCanvas.inGame && MainCanvas.introShown, 10000);
        // Serving, waiting for the results and leaving them finishes the level, which opens level
        // 2 and saves.
        LevelEndTest.serveTheCustomer();
        LevelEndTest.untilTheResults();
        LevelEndTest.leaveTheResults();
        int[] records = levelRecords();
        assertEquals("level 2 is open", 1, records[3]);
        // Tip states and the tips switch are captured so the restart can be checked against them.
        byte[] tips = MainCanvas.hintStates.clone();
        boolean tipsOn = MainCanvas.tutorialEnabled;
        GameRunner.destroyAndWait();

        GameRunner.startToMenu();
        assertArrayEquals(records, levelRecords());
        assertEquals(2, MainCanvas.difficulty);
        assertEquals(tipsOn, MainCanvas.tutorialEnabled);
        assertArrayEquals(tips, MainCanvas.hintStates);
        assertEquals(0, MainCanvas.selectedWorld);
        assertEquals(0, MainCanvas.currentWorld);
        // Finishing level 1 leaves level 2 chosen, and that choice is restored from the record.
        assertEquals(1, MainCanvas.selectedStage);
        // The saved played flag makes Play open the map instead of a level.
        GameRunner.press(GameRunner.FIRE);                      // Play: the map, level 2 chosen
        GameRunner.frames(10);
        assertEquals(9, LevelEndTest.topMenu());
        assertEquals("Level 2", MainCanvas.strings[93 + MainCanvas.selectedStage]);
    }

    @Test
    public void newGameAsksAndOnlyYesWipesTheProgress() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        // progress as a finished world 1 leaves it: ten levels played with a medal, world 2 chosen
        for (int level = 0; level < 10; level++) {
            // Each level gets open flag 1, best score 100 and medal 1.
            MainCanvas.levelRecords[level * 3] = 1;
            MainCanvas.levelRecords[level * 3 + 1] = 100;
            MainCanvas.levelRecords[level * 3 + 2] = 1;
        }
        GameLogic3.unlockLevel(1, 0);
        MainCanvas.selectedWorld = MainCanvas.currentWorld = 1;
        int[] progress = levelRecords();

        MapTest.pressUntilFocused(GameRunner.DOWN, 16);         // Options
        GameRunner.press(GameRunner.FIRE);
        // Leaving Options for Progress saves, so the record already matches memory before New game
        // asks.
        MapTest.pressUntilFocused(GameRunner.DOWN, 3);          // Progress (leaving Options saves)
        GameRunner.press(GameRunner.FIRE);
        assertEquals(1, LevelEndTest.topMenu());
        assertArrayEquals(progress, LevelEndTest.savedLevelRecords());
        MapTest.pressUntilFocused(GameRunner.DOWN, 12);         // New game
        GameRunner.press(GameRunner.FIRE);
        assertTrue("Yes/No is asked", MainCanvas.transition);
        // activeItem keeps the item that waits for Yes or No.
        assertEquals(12, MainCanvas.activeItem);
        // No leaves both the live records and the saved record untouched.
        GameRunner.press(GameRunner.SOFT_RIGHT);                // No
        assertFalse(MainCanvas.transition);
        assertArrayEquals(progress, levelRecords());
        assertArrayEquals(progress, LevelEndTest.savedLevelRecords());
        assertEquals(1, MainCanvas.selectedWorld);

        MapTest.pressUntilFocused(GameRunner.DOWN, 12);
        GameRunner.press(GameRunner.FIRE);
        assertTrue(MainCanvas.transition);
        // FIRE is Yes: memory and record both go back to fresh progress, and the world and level
        // choice go back to 0.
        GameRunner.press(GameRunner.FIRE);                      // Yes
        assertFalse(MainCanvas.transition);
        assertArrayEquals(freshLevelRecords(), levelRecords());
        assertArrayEquals(freshLevelRecords(), LevelEndTest.savedLevelRecords());
        assertEquals(0, MainCanvas.selectedWorld);
        assertEquals(0, MainCanvas.selectedStage);
        assertEquals(0, MainCanvas.currentWorld);
        GameRunner.destroyAndWait();

        // Restarting shows that the wipe was saved, not only applied in memory.
        GameRunner.startToMenu();
        assertArrayEquals(freshLevelRecords(), levelRecords());
        assertEquals(0, MainCanvas.selectedWorld);
    }

    @Test
    public void aRecordThatIsNotTheGamesStartsFreshProgress() throws Exception {
        GameRunner.clearRecords();
        GameRunner.start(GameRunner.JAD);
        GameRunner.waitFor(() -> MainCanvas.titleReady, 10000);
        // Without a record, start-up writes fresh progress at once.
        assertArrayEquals("no record: fresh progress, and saved", freshLevelRecords(), LevelEndTest.savedLevelRecords());
        GameRunner.destroyAndWait();

        // a record of the right length whose magic number is wrong, every level open in it
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This first int sits where the magic number goes; the test relies on it not matching.
        out.writeInt(4729346);
        for (int i = 0; i < 150; i++) {
            out.writeInt(1);
        }
        // Pads to 896 bytes (4 for the first int, 600 for 150 ints, the rest zeros), so only the
        // magic number is wrong.
        out.write(new byte[896 - 4 - 600]);
        byte[] wrong = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore("Delicious", true);
        // Record 1 exists because the start above saved it.
        rs.setRecord(1, wrong, 0, wrong.length);
        rs.closeRecordStore();

        GameRunner.start(GameRunner.JAD);
        GameRunner.waitFor(() -> MainCanvas.titleReady, 10000);
        assertArrayEquals(freshLevelRecords(), levelRecords());
        assertEquals(0, MainCanvas.selectedWorld);
        assertEquals(0, MainCanvas.selectedStage);
        // The reset also brings the difficulty back to Normal (1).
        assertEquals(1, MainCanvas.difficulty);
        assertArrayEquals("the wrong record is replaced", freshLevelRecords(), LevelEndTest.savedLevelRecords());
    }
}
