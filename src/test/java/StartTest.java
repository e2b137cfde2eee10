import static org.junit.Assert.*;

import org.junit.Test;

/** The start: S under MicroEmulator with the JAD, the title, the main menu from the data. */
public class StartTest {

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
}
