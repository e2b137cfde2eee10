import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/**
 * The end of a level, played on world 1 level 1 as a new user does: when the clock has run out
 * and the last customer has gone, the player walks to the exit, and the results (menu 10 over the
 * map) count the score up against the goal and expert marks. The goal opens the next level and
 * chooses it, the expert score gives the medal, the best score is kept and the save record
 * written; below the goal nothing opens. Leaving the results returns to the map.
 */
public class LevelEndTest {

    @After
    public void end() throws InterruptedException {
        GameRunner.destroyAndWait();
    }

    static int topMenu() {
        return MainCanvas.selectedIndex < 0 ? -1 : MainCanvas.menuItems[MainCanvas.selectedIndex];
    }

    /** A new player's first Play: world 1 level 1. */
    static void firstLevel() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> MainCanvas.inGame && MainCanvas.introShown, 10000);
    }

    /** Level 1's customer is served with the keys (as in PlayLevelTest) and pays at the register. */
    static void serveTheCustomer() throws Exception {
        GameRunner.waitFor(() -> PlayLevelTest.orderingCustomer() > 0, 40000);
        int customer = PlayLevelTest.orderingCustomer();
        int table = PlayLevelTest.unitField(customer, 18);
        PlayLevelTest.moveCursorTo(36, 4);
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitFor(() -> MainCanvas.orderQueueReady == 1, 15000);
        int kind = MainCanvas.stationRecords[table * 5 + 1];
        PlayLevelTest.moveCursorTo(MainCanvas.stationRecords[table * 5 + 2] + (kind < 2 ? 3 : 4), MainCanvas.stationRecords[table * 5 + 3] + (kind < 4 ? 1 : 2));
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitFor(() -> PlayLevelTest.unitField(customer, 1) == 20, 40000);
        PlayLevelTest.moveCursorTo(MainCanvas.bonusX + 2, MainCanvas.bonusY + 3);
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitFor(() -> MainCanvas.score > 0, 15000);
    }

    /** The last point (x << 16 | y) of a unit's path. */
    static int pathEnd(int unit) {
        int offset = (unit - 1) * 3 * 60;
        while (MainCanvas.unitPaths[offset + 3] > 0) {
            offset += 3;
        }
        return MainCanvas.unitPaths[offset + 1] << 16 | MainCanvas.unitPaths[offset + 2];
    }

    /** Lets the clock run out; the player walks out and the results come up and count the score. */
    static void untilTheResults() throws Exception {
        GameRunner.waitFor(() -> MainCanvas.timeUp, 40000);
        GameRunner.waitFor(() -> MainCanvas.exitWalking, 90000);
        assertEquals("no customer is left", 0, MainCanvas.activeUnitCount);
        assertEquals("the player walks to the level's exit", GameUtils.getExitPosition(), pathEnd(MainCanvas.playerUnit));
        assertEquals("beside the door (level script)", 0 << 16 | 33, GameUtils.getExitPosition());
        GameRunner.waitFor(() -> !MainCanvas.introShown && topMenu() == 10, 10000);
        assertEquals("the results lie over the map", 9, MainCanvas.menuItems[MainCanvas.selectedIndex - 1]);
        GameRunner.waitFor(() -> MainCanvas.introStartTime > 0, 5000);
        GameRunner.waitFor(() -> GameEngine.getCountedScore() == MainCanvas.score, 3000);
    }

    /** Whether the left soft key, drawn by the game with its loop stopped, shows strings[id] in place of its own label. */
    static boolean leftSoftKeyShows(int id) throws Exception {
        Runnable draw = () -> GameLogic2.drawCenteredItem(MainCanvas.statusLabel, 0, 0, 128, 20);
        int[] shown = GameRunner.pixels(GameRunner.drawnWithTheLoopStopped(draw));
        String text = MainCanvas.strings[id];
        MainCanvas.strings[id] = GameEngine.getActorName(MainCanvas.statusLabel);
        int[] own = GameRunner.pixels(GameRunner.drawnWithTheLoopStopped(draw));
        MainCanvas.strings[id] = text;
        GameRunner.resume();
        return !java.util.Arrays.equals(shown, own);
    }

    /** The saved level records: the ints after the magic number. */
    static int[] savedLevelRecords() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameScreen.readRecord("Delicious")));
        assertEquals(4729345, in.readInt());
        int[] records = new int[150];
        for (int i = 0; i < 150; i++) {
            records[i] = in.readInt();
        }
        return records;
    }

    /** The level picker's own key starts the level chosen on the map. */
    static void startTheChosenLevel() throws Exception {
        MapTest.pressUntilFocused(GameRunner.DOWN, 19);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> MainCanvas.inGame && MainCanvas.introShown, 10000);
    }

    /** Any key leaves the results for the map, once they take keys (a player presses again). */
    static void leaveTheResults() throws Exception {
        for (int i = 0; i < 5 && topMenu() != 9; i++) {
            GameRunner.press(GameRunner.FIRE);
            GameRunner.frames(60);
        }
        GameRunner.waitFor(() -> topMenu() == 9, 5000);
        assertFalse(MainCanvas.inGame || MainCanvas.introShown);
    }

    @Test
    public void aboveTheGoalOpensAndChoosesTheNextLevelAndIsSaved() throws Exception {
        firstLevel();
        serveTheCustomer();
        int score = MainCanvas.score;
        assertTrue("the goal is reached", score >= MainCanvas.goalScore);
        untilTheResults();
        assertEquals(score, MainCanvas.score);

        // level 1: played, its best score, the medal when the expert score was reached; level 2 opened
        int medal = score >= MainCanvas.expertScore ? 1 : 0;
        assertArrayEquals(new int[] {1, score, medal, 1, 0, 0}, java.util.Arrays.copyOf(MainCanvas.levelRecords, 6));
        assertArrayEquals(java.util.Arrays.copyOf(MainCanvas.levelRecords, 150), savedLevelRecords());
        assertEquals(0, MainCanvas.selectedWorld);
        assertEquals(1, MainCanvas.selectedStage);
        assertTrue("the left soft key reads " + MainCanvas.strings[24], leftSoftKeyShows(24));

        leaveTheResults();
        assertEquals("Level 2", MainCanvas.strings[93 + MainCanvas.selectedStage]);
    }

    @Test
    public void belowTheGoalOpensNothing() throws Exception {
        firstLevel();
        // nobody is served: the customer runs out of patience and leaves (-50 points, floored at 0)
        untilTheResults();
        assertTrue(MainCanvas.score < MainCanvas.goalScore);
        assertArrayEquals(new int[] {1, MainCanvas.score, 0, 0, 0, 0}, java.util.Arrays.copyOf(MainCanvas.levelRecords, 6));
        assertArrayEquals(java.util.Arrays.copyOf(MainCanvas.levelRecords, 150), savedLevelRecords());
        assertEquals(0, MainCanvas.selectedStage);
        leaveTheResults();
        assertEquals(0, MainCanvas.selectedStage);
    }

    /**
     * Ends the running level at once as (world, level) with the given score: paused, the
     * customers sent away, the clock at 0, then resumed.
     */
    static void endLevelAs(int world, int level, int score) throws Exception {
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitFor(() -> !MainCanvas.inGame, 5000);
        LevelRulesTest.freeTablesAndUnits();
        MainCanvas.activeUnitCount = 0;
        MainCanvas.spawnIndex = MainCanvas.totalUnits;
        MainCanvas.currentWorld = MainCanvas.selectedWorld = world;
        MainCanvas.currentStage = MainCanvas.selectedStage = level;
        MainCanvas.score = score;
        MainCanvas.timeLeft = 0;
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitFor(() -> !MainCanvas.introShown && topMenu() == 10, 15000);
    }

    @Test
    public void levelTenOpensTheNextWorldButNotAfterTheLastWorld() throws Exception {
        firstLevel();
        // world 5 level 10 has no world after it: the choice stays there
        endLevelAs(4, 9, MainCanvas.goalScore);
        assertEquals(1, MainCanvas.levelRecords[(4 * 10 + 9) * 3]);
        assertEquals(4, MainCanvas.selectedWorld);
        assertEquals(9, MainCanvas.selectedStage);
        assertFalse(MainCanvas.resumeFlag);
        GameRunner.waitFor(() -> MainCanvas.introStartTime > 0, 5000);
        leaveTheResults();

        // the chosen level is started from the map; ended as world 1 level 10 it opens world 2
        startTheChosenLevel();
        assertEquals(4, MainCanvas.currentWorld);
        assertEquals(9, MainCanvas.currentStage);
        endLevelAs(0, 9, MainCanvas.expertScore);
        assertArrayEquals("world 1 level 10: played, best, medal", new int[] {1, MainCanvas.expertScore, 1}, java.util.Arrays.copyOfRange(MainCanvas.levelRecords, 27, 30));
        assertTrue("world 2 level 1 is open", GameScreen.isUnlocked(1, 0));
        assertEquals(1, MainCanvas.selectedWorld);
        assertEquals(0, MainCanvas.selectedStage);
        assertTrue("a world is done", MainCanvas.resumeFlag);
        GameRunner.waitFor(() -> MainCanvas.introStartTime > 0, 5000);
        leaveTheResults();

        // world 2 level 1, started from the map, has customers and is recorded in world 2
        startTheChosenLevel();
        assertEquals(1, MainCanvas.currentWorld);
        assertEquals(0, MainCanvas.currentStage);
        GameRunner.waitFor(() -> MainCanvas.activeUnitCount > 0, 20000);
        MainCanvas.score = MainCanvas.goalScore;
        int score = MainCanvas.score;
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitFor(() -> !MainCanvas.inGame, 5000);
        LevelRulesTest.freeTablesAndUnits();
        MainCanvas.activeUnitCount = 0;
        MainCanvas.timeLeft = 0;
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitFor(() -> !MainCanvas.introShown && topMenu() == 10, 15000);
        assertArrayEquals(new int[] {1, score, 0, 1}, java.util.Arrays.copyOfRange(MainCanvas.levelRecords, 30, 34));
        assertEquals(1, MainCanvas.selectedWorld);
        assertEquals(1, MainCanvas.selectedStage);
        assertFalse(MainCanvas.resumeFlag);
    }
}
