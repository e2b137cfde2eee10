import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Pause in a level (menu 2 over the live level): Resume, Quit level with Yes/No, and the system
 * pause through pauseApp/startApp and hideNotify/showNotify.
 */
public class PauseTest {

    @Before
    public void levelWithTheClockRunning() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> MainCanvas.inGame && MainCanvas.introShown, 10000);
        GameRunner.waitFor(() -> MainCanvas.timeLeft < MainCanvas.levelDuration, 10000);
    }

    @After
    public void end() throws InterruptedException {
        GameRunner.destroyAndWait();
    }

    static boolean paused() {
        return !MainCanvas.inGame && MainCanvas.introShown && MapTest.topMenu() == 2;
    }

    @Test
    public void pauseKeepsTheLevelAndItsClockUntilResumed() throws Exception {
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(paused());
        assertEquals("Resume is focused", 6, MapTest.focusedItem());
        int time = MainCanvas.timeLeft, cursor = MainCanvas.cursorPacked, spawned = MainCanvas.spawnIndex;
        int[] units = MainCanvas.unitData.clone();
        Thread.sleep(1000);
        assertEquals("the clock stands still", time, MainCanvas.timeLeft);
        assertArrayEquals(units, MainCanvas.unitData);

        // Help and Options work over the paused level and come back to it
        MapTest.pressUntilFocused(GameRunner.DOWN, 4);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(4, MapTest.topMenu());
        GameRunner.press(GameRunner.SOFT_RIGHT);
        MapTest.pressUntilFocused(GameRunner.UP, 16);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(6, MapTest.topMenu());
        assertEquals("no difficulty or progress rows in a level", 3, GameCore.countChildren(6));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(paused());
        assertEquals(time, MainCanvas.timeLeft);

        MapTest.pressUntilFocused(GameRunner.UP, 6);
        GameRunner.press(GameRunner.FIRE);                     // Resume
        assertTrue(MainCanvas.inGame && MainCanvas.introShown);
        assertEquals("the same level, not a new one", spawned, MainCanvas.spawnIndex);
        assertEquals(cursor, MainCanvas.cursorPacked);
        assertTrue(MainCanvas.timeLeft <= time);
        GameRunner.waitFor(() -> MainCanvas.timeLeft < time, 5000);

        GameRunner.press(GameRunner.SOFT_RIGHT);               // the right soft key resumes too
        assertTrue(paused());
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(MainCanvas.inGame && MainCanvas.introShown);
    }

    @Test
    public void quitLevelAsksAndYesSavesAndReturnsToTheMap() throws Exception {
        GameRunner.waitFor(() -> MainCanvas.activeUnitCount > 0, 20000);   // a customer has come in
        GameRunner.press(GameRunner.SOFT_RIGHT);
        MapTest.pressUntilFocused(GameRunner.DOWN, 7);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("Yes/No asked", MainCanvas.transition);
        GameRunner.press(GameRunner.SOFT_RIGHT);               // No
        assertFalse(MainCanvas.transition);
        assertTrue(paused());

        RecordStore.deleteRecordStore("Delicious");
        MapTest.pressUntilFocused(GameRunner.DOWN, 7);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);                     // Yes
        GameRunner.waitFor(() -> !MainCanvas.introShown, 5000);
        GameRunner.frames(10);
        assertFalse(MainCanvas.inGame);
        assertEquals("back on the map", 9, MapTest.topMenu());
        assertEquals(896, GameScreen.readRecord("Delicious").length);

        // the level started again counts no customer before its first one comes in
        LevelEndTest.startTheChosenLevel();
        assertEquals(0, MainCanvas.spawnIndex);
        assertEquals(0, MainCanvas.activeUnitCount);
    }

    @Test
    public void systemPauseOpensThePauseMenuAndStopsTheLoopUntilShown() throws Exception {
        MainCanvas.midlet.pauseApp();
        GameRunner.waitFor(() -> paused(), 5000);
        Thread.sleep(200);
        int frame = MainCanvas.frameNumber, time = MainCanvas.timeLeft;
        Thread.sleep(500);
        assertEquals("no frames while paused", frame, MainCanvas.frameNumber);
        // startApp: setCurrent(game) and the loop may go on. MicroEmulator answers setCurrent of the
        // canvas that is already current with showNotify followed by a queued hideNotify, so the
        // canvas is shown again once that queue has run, as a phone does on return.
        GameRunner.resume();                                   // the loop runs again
        assertTrue("still the pause menu over the level", paused());
        assertEquals(time, MainCanvas.timeLeft);

        // hidden in a level (a call, another app): the pause menu opens; shown again: the loop goes on
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(MainCanvas.inGame);
        MainCanvas.instance.hideNotify();
        GameRunner.waitFor(() -> paused(), 5000);
        Thread.sleep(200);
        frame = MainCanvas.frameNumber;
        Thread.sleep(300);
        assertEquals(frame, MainCanvas.frameNumber);
        MainCanvas.instance.showNotify();
        GameRunner.frames(5);
        assertTrue(paused());
    }
}
