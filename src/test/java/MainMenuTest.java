import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu: focus moves, rows lead where their records say, back and exit. */
public class MainMenuTest {

    private static int menu() {
        return MainCanvas.menuItems[MainCanvas.selectedIndex];
    }

    private static String focused() {
        return GameEngine.getActorName(MainCanvas.focusIndex);
    }

    @Test
    public void walkTheMenuAndExit() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        String[] rows = {"Play", "More games", "Options", "Help", "About", "Exit"};
        assertEquals(rows[0], focused());
        for (int i = 1; i < rows.length; i++) {
            GameRunner.press(GameRunner.DOWN);
            assertEquals(rows[i], focused());
        }
        // past the last row the focus wraps to the first, and back
        GameRunner.press(GameRunner.DOWN);
        assertEquals("Play", focused());
        GameRunner.press(GameRunner.UP);
        assertEquals("Exit", focused());

        // About, Help and Options open their menus with each OK key (fire, 5, left soft);
        // the right soft key comes back to the row
        int[] opens = {3, 4, 6};
        int[] ok = {GameRunner.FIRE, '5', GameRunner.SOFT_LEFT};
        for (int i = 0; i < 3; i++) {
            GameRunner.press(GameRunner.UP);
            String row = focused();
            GameRunner.press(ok[i]);
            assertEquals(row, opens[i], menu());
            GameRunner.press(GameRunner.SOFT_RIGHT);
            assertEquals(0, menu());
            assertEquals(row, focused());
        }

        // right soft key at the root asks first; No keeps the game, Yes ends it
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(MainCanvas.transition);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertFalse(MainCanvas.transition);
        assertNotNull(MainCanvas.gameThread);

        RecordStore.deleteRecordStore("ropt");
        Thread loop = MainCanvas.gameThread;
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.press(GameRunner.SOFT_LEFT);
        loop.join(3000);
        assertFalse(loop.isAlive());
        assertNull(MainCanvas.gameThread);
        byte[] saved = GameScreen.readRecord("ropt");
        assertNotNull(saved);
        assertArrayEquals(MainCanvas.options, saved);
    }

    @Test
    public void exitRowAndPlayRow() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        // Exit (item 5) asks with its label, then ends the MIDlet
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(5, MainCanvas.activeItem);
        assertTrue(MainCanvas.transition);
        Thread loop = MainCanvas.gameThread;
        GameRunner.press(GameRunner.FIRE);
        loop.join(3000);
        assertNull(MainCanvas.gameThread);

        // Play (item 1), before any level was played, goes straight into the first level
        GameRunner.startToMenu();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> MainCanvas.inGame, 5000);
        GameRunner.destroyAndWait();
    }

    @Test
    public void keyQueueRules() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        GameRunner.destroyAndWait();
        MainCanvas canvas = MainCanvas.instance;

        // the soft keys send no release of their own: the press queues one
        MainCanvas.keyQueueCount = 0;
        canvas.keyPressed(GameRunner.SOFT_LEFT);
        canvas.keyPressed(GameRunner.FIRE);
        assertEquals(3, MainCanvas.keyQueueCount);
        assertEquals(44, MainCanvas.keyQueueCodes[0]);
        assertTrue(MainCanvas.keyQueuePressed[0]);
        assertEquals(44, MainCanvas.keyQueueCodes[1]);
        assertFalse(MainCanvas.keyQueuePressed[1]);
        assertTrue(MainCanvas.keyQueuePressed[2]);

        // a key pressed while 19 are queued first drops the queue and the held keys
        MainCanvas.keyQueueCount = 19;
        MainCanvas.keyStates[45] = true;
        canvas.keyPressed(GameRunner.DOWN);
        assertEquals(1, MainCanvas.keyQueueCount);
        assertEquals(48, MainCanvas.keyQueueCodes[0]);
        assertFalse(MainCanvas.keyStates[45]);
    }
}
