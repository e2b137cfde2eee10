import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The start: S under MicroEmulator with the JAD, the title, the main menu from the data. */
public class StartTest {

    @After
    public void end() throws InterruptedException {
        GameRunner.destroyAndWait();
    }

    @Test
    public void titleKeyOpensMainMenuBuiltFromData() throws Exception {
        GameRunner.clearRecords();
        GameRunner.start(GameRunner.JAD);
        GameRunner.waitFor(() -> MainCanvas.titleReady, 10000);
        assertTrue(MainCanvas.titleScreen);
        assertEquals("Loading", MainCanvas.strings[17]);

        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> MainCanvas.hasSelection, 5000);
        assertFalse(MainCanvas.titleScreen);
        assertEquals(0, MainCanvas.menuItems[MainCanvas.selectedIndex]);
        assertEquals("Play", GameEngine.getActorName(MainCanvas.focusIndex));
    }

    @Test
    public void readingALevelsDataPaintsTheLoadingScreen() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        // at most one loading frame every 200 ms of the game clock
        GameRunner.waitFor(() -> MainCanvas.elapsedTime - MainCanvas.lastCheckTime > 200, 2000);
        int painted = MainCanvas.loadingDotCount;
        MainCanvas.loadingFlag = true;                         // as a long text layout sets it
        GameRunner.press(GameRunner.FIRE);                     // Play: world 1 level 1 is read
        MapTest.waitForLevel();
        assertTrue("the loading box was painted", MainCanvas.loadingDotCount > painted);
    }
}
