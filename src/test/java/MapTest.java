/*
 * Checks the world-and-level map (menu 9) by pressing keys in the running game and reading its
 * globals. A new player's first Play enters world 1 level 1 directly. Later Plays open the map,
 * and the map's world buttons and level picker choose which level the picker's FIRE starts.
 * Helpers find rows by the focused item id rather than by position. firstLevelThenQuitToMap
 * reaches the map by playing once and quitting. Tests then open more levels with
 * GameLogic3.unlockLevel before navigating, and end destroys the game after every test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The world and level map (menu 9): the first Play goes straight into world 1 level 1, later ones
 * open the map; world buttons, the level picker and the difficulty (in Options) choose the level
 * that the picker's own key starts.
 */
public class MapTest {

    @After
    public void end() throws InterruptedException {
        // Runs after failed tests too, so the next start never meets a game that is still running.
        GameRunner.destroyAndWait();
    }

    static int topMenu() {
        // The id of the open menu, for example 9 for the map, 0 for the main menu and 6 for
        // Options.
        return MainCanvas.menuItems[MainCanvas.selectedIndex];
    }

    /** The item id of the focused row, or -1. */
    static int focusedItem() {
        // A focusIndex of 0 or below counts as nothing focused; otherwise field 1 of the focused
        // slot is the row's item id.
        return MainCanvas.focusIndex > 0 ? GameLogic2.getSlotValue(MainCanvas.focusIndex, 1) : -1;
    }

    static void pressUntilFocused(int key, int item) throws InterruptedException {
        // Stops after eight presses, so an unreachable row fails the assertion instead of looping
        // forever; an item that is already focused takes no press.
        for (int n = 0; n < 8 && focusedItem() != item; n++) {
            GameRunner.press(key);
        }
        assertEquals("focused item", item, focusedItem());
    }

    static void waitForLevel() throws InterruptedException {
        GameRunner.waitFor(() -> MainCanvas.inGame && MainCanvas.introShown, 10000);
    }

    /** A new player's first Play, then Quit level from the pause menu: the map is open. */
    static void firstLevelThenQuitToMap() throws Exception {
        // With the records cleared, options[2] is 0, so this FIRE on Play starts the level instead
        // of opening the map.
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        GameRunner.press(GameRunner.FIRE);
        waitForLevel();
        // The right soft key opens the pause menu, item 7 is Quit level, and its FIRE asks the
        // question that the next FIRE answers.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        pressUntilFocused(GameRunner.DOWN, 7);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);                     // Yes
        // The map counts as open only once the level's intro flag has dropped and menu 9 is on
        // top.
        GameRunner.waitFor(() -> !MainCanvas.introShown && topMenu() == 9, 5000);
    }

    @Test
    public void firstPlayGoesStraightIntoWorld1Level1AndLaterPlaysOpenTheMap() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        assertEquals("never played", 0, MainCanvas.options[2]);
        GameRunner.press(GameRunner.FIRE);
        waitForLevel();
        assertEquals(4300, GameEngine.currentMenuItem());
        assertEquals(0, MainCanvas.currentWorld);
        assertEquals(0, MainCanvas.currentStage);
        assertEquals("played, and saved so", 1, GameScreen.readRecord("ropt")[2]);
        // Restarting proves that the saved "ropt" byte, not the in-memory one, makes the next Play
        // open the map.
        GameRunner.destroyAndWait();

        GameRunner.startToMenu();
        GameRunner.press(GameRunner.FIRE);
        // Ten frames give a level start time to happen, so the asserts below show that it did not.
        GameRunner.frames(10);
        assertEquals(9, topMenu());
        assertFalse(MainCanvas.inGame || MainCanvas.introShown);
        GameRunner.press(GameRunner.SOFT_RIGHT);               // back returns to the main menu
        assertEquals(0, topMenu());
    }

    @Test
    public void picksWorldLevelAndDifficultyAndStartsThatLevel() throws Exception {
        firstLevelThenQuitToMap();
        for (int level = 0; level < 3; level++) {
            // Opens world 1 levels 2..4 and world 3 levels 1..3 directly; only the world 3 levels
            // matter to the picker below.
            GameLogic3.unlockLevel(0, level + 1);
            GameLogic3.unlockLevel(2, level);                  // world 3, levels 1..3
        }
        GameRunner.press(GameRunner.SOFT_RIGHT);

        // Options: the difficulty picker (Normal for a new player) moves to Hard
        pressUntilFocused(GameRunner.DOWN, 16);
        GameRunner.press(GameRunner.FIRE);
        pressUntilFocused(GameRunner.DOWN, 18);
        assertEquals(1, MainCanvas.difficulty);
        // From Normal (1) the first RIGHT reaches Hard (2); the second is clamped, so the value
        // stays 2.
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals("clamped to Hard", 2, MainCanvas.difficulty);
        // The difficulty is also kept in an option byte whose index is read from shortTable, so it
        // is saved with the options.
        assertEquals(2, MainCanvas.options[MainCanvas.shortTable[774]]);
        GameRunner.press(GameRunner.SOFT_RIGHT);

        pressUntilFocused(GameRunner.UP, 1);
        GameRunner.press(GameRunner.FIRE);                     // Play: the map
        assertEquals(9, topMenu());
        pressUntilFocused(GameRunner.UP, 28);                  // the world 3 button
        GameRunner.press(GameRunner.FIRE);
        // The world button sets selectedWorld over later frames, hence the wait.
        GameRunner.waitFor(() -> MainCanvas.selectedWorld == 2, 2000);
        pressUntilFocused(GameRunner.DOWN, 19);
        // Four presses from level index 0 would reach 4, but world 3 has three open levels, so the
        // index stops at 2.
        for (int n = 0; n < 4; n++) {
            GameRunner.press(GameRunner.RIGHT);
        }
        assertEquals("clamped to world 3's unlocked levels", 2, MainCanvas.selectedStage);
        assertEquals("Level 3", MainCanvas.strings[93 + MainCanvas.selectedStage]);
        // Taken before the start so it can be compared with goalScore once level 3's script has
        // loaded.
        int goal = MainCanvas.markerX[2];

        GameRunner.press(GameRunner.FIRE);                     // the picker's start key
        waitForLevel();
        assertEquals(4300, GameEngine.currentMenuItem());
        assertEquals(2, MainCanvas.currentWorld);
        assertEquals(2, MainCanvas.currentStage);
        assertEquals("played on the chosen difficulty", 2, MainCanvas.difficulty);
        assertEquals("level 3's script is loaded", goal, MainCanvas.goalScore);
    }

    @Test
    public void lockedWorldIsRefusedAndTheLevelPickerStaysInTheUnlockedLevels() throws Exception {
        firstLevelThenQuitToMap();
        // Opens world 1 level 2, so the picker below must allow exactly levels 1 and 2.
        GameLogic3.unlockLevel(0, 1);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(9, topMenu());

        pressUntilFocused(GameRunner.UP, 26);
        // The buttons of worlds 2..5 sit in the slots right after world 1's, as item ids 27..30.
        int world1 = MainCanvas.focusIndex;
        for (int k = 1; k <= 4; k++) {                         // the buttons of worlds 2..5
            assertEquals(26 + k, GameLogic2.getSlotValue(world1 + k, 1));
            assertEquals("drawn locked", 5, GameCore.getLevel(world1 + k));
        }
        // RIGHT would move focus to world 2's button; since focus stays on 26, locked buttons are
        // skipped.
        GameRunner.press(GameRunner.RIGHT);
        assertEquals("no locked world takes the focus", 26, focusedItem());
        // Sends event 5 straight to world 2's slot, bypassing the focus rules, so the refusal is
        // checked in the button itself.
        GameEngine.handleEvent(world1 + 1, 5);                 // world 2's button itself refuses
        GameRunner.frames(10);
        assertEquals(0, MainCanvas.selectedWorld);

        pressUntilFocused(GameRunner.DOWN, 19);
        assertEquals(0, MainCanvas.selectedStage);
        assertTrue("the left soft key reads " + MainCanvas.strings[48], LevelEndTest.leftSoftKeyShows(48));
        // Three presses from index 0 would reach 3; with two open levels the index clamps at 1,
        // and two LEFT presses clamp back at 0.
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals("only levels 1 and 2 are open", 1, MainCanvas.selectedStage);
        GameRunner.press(GameRunner.LEFT);
        GameRunner.press(GameRunner.LEFT);
        assertEquals(0, MainCanvas.selectedStage);
    }
}
