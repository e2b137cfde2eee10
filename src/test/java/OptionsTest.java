/*
 * Opens Options (menu 6) from the main menu and checks its on/off rows. FIRE flips the row's
 * option byte, the whole options array then matches the "ropt" record, and the value survives a
 * restart. The Tips test also checks the level's tip drawing by counting pixels of one colour on a
 * blank frame. The last test writes a six-byte "ropt" and expects start-up to replace it with five
 * bytes.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options (menu 6): on/off rows flip their option byte, save it to "ropt" and keep it. */
public class OptionsTest {

    /** The option byte of the focused row (item record [1]). */
    private static int focusedOption() {
        // The row's item id selects its four-entry record in shortTable, which starts at 701 +
        // item * 4; for item 13 that is 753.
        int item = GameLogic2.getSlotValue(MainCanvas.focusIndex, 1);
        // Only rows whose record starts with 4 are accepted; the entry after it is the index into
        // options.
        assertEquals(4, MainCanvas.shortTable[701 + (item << 2)]);
        return MainCanvas.options[MainCanvas.shortTable[701 + (item << 2) + 1]];
    }

    private static void openOptions() throws Exception {
        GameRunner.startToMenu();
        // Without More games, two DOWN presses from Play reach Options, the third row.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(6, MainCanvas.menuItems[MainCanvas.selectedIndex]);
    }

    @Test
    public void flippedRowIsSavedAndKeptAfterRestart() throws Exception {
        GameRunner.clearRecords();
        openOptions();
        assertEquals("Sound", GameEngine.getActorName(MainCanvas.focusIndex));
        assertEquals(0, focusedOption());
        GameRunner.press(GameRunner.FIRE);
        assertEquals(1, focusedOption());
        assertArrayEquals(MainCanvas.options, GameScreen.readRecord("ropt"));
        // Three flips from 0 give 1, 0 and 1, so the restart below must bring back 1.
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, focusedOption());
        GameRunner.press(GameRunner.FIRE);
        assertArrayEquals(MainCanvas.options, GameScreen.readRecord("ropt"));
        GameRunner.destroyAndWait();

        openOptions();
        assertEquals("Sound", GameEngine.getActorName(MainCanvas.focusIndex));
        assertEquals(1, focusedOption());
        GameRunner.destroyAndWait();
    }

    @Test
    public void optionsOpenAgainAfterItsBackRow() throws Exception {
        GameRunner.clearRecords();
        openOptions();
        // Back returns to the main menu with the Options row still focused, so the next FIRE opens
        // Options again.
        MapTest.pressUntilFocused(GameRunner.DOWN, 8);         // Back
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, MapTest.topMenu());
        GameRunner.press(GameRunner.FIRE);                     // Options again, its row still focused
        GameRunner.frames(10);
        assertEquals("Options stays open", 6, MapTest.topMenu());
        GameRunner.destroyAndWait();
    }

    /** Pixels of the tip pointers that the level's tip drawing puts on a blank frame, with the loop stopped by the system pause. */
    private static int tipPixelsDrawn() throws Exception {
        int n = 0;
        // Only the low 24 bits are compared, so alpha does not affect the count.
        for (int p : GameRunner.pixels(GameRunner.drawnWithTheLoopStopped(GameLogic::drawHints))) {
            n += (p & 0xFFFFFF) == 3659769 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void tipsOffIsKeptAfterRestartAndALevelShowsNoTipUntilTurnedOnAgain() throws Exception {
        GameRunner.clearRecords();
        openOptions();
        MapTest.pressUntilFocused(GameRunner.DOWN, 13);        // Tips
        // Tips starts on for a new player, so this FIRE turns it off.
        assertEquals(1, focusedOption());
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.SOFT_RIGHT);               // leave Options
        GameRunner.destroyAndWait();

        openOptions();
        MapTest.pressUntilFocused(GameRunner.DOWN, 13);
        assertEquals("still off after a restart", 0, focusedOption());
        GameRunner.press(GameRunner.SOFT_RIGHT);
        MapTest.pressUntilFocused(GameRunner.UP, 1);
        GameRunner.press(GameRunner.FIRE);                     // Play: world 1 level 1
        // Tips would appear once a customer has ordered, so the check waits for that moment.
        GameRunner.waitFor(() -> PlayLevelTest.orderingCustomer() > 0, 40000);
        GameRunner.frames(10);
        assertEquals("no tip shown when the customer orders", 0, tipPixelsDrawn());

        // Tips on again from the pause menu's Options: the order's tip shows
        GameRunner.resume();
        // Options is item 16 in the pause menu as well, and Tips is again row 13.
        MapTest.pressUntilFocused(GameRunner.DOWN, 16);
        GameRunner.press(GameRunner.FIRE);
        MapTest.pressUntilFocused(GameRunner.DOWN, 13);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(tipPixelsDrawn() > 0);
        GameRunner.destroyAndWait();
    }

    @Test
    public void recordOfWrongLengthIsReplacedByZeros() throws Exception {
        GameRunner.clearRecords();
        // One start and destroy makes sure the "ropt" store exists before it is overwritten.
        GameRunner.start(GameRunner.JAD);
        GameRunner.destroyAndWait();
        RecordStore rs = RecordStore.openRecordStore("ropt", true);
        byte[] wrong = {1, 1, 1, 1, 1, 1};
        // An empty store gets a new record; otherwise record 1 is overwritten.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(wrong, 0, wrong.length);
        } else {
            rs.setRecord(1, wrong, 0, wrong.length);
        }
        rs.closeRecordStore();

        GameRunner.start(GameRunner.JAD);
        assertEquals(5, MainCanvas.options.length);
        // byte 0 (tips) is raised at start-up by the code itself; the others stay 0
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, MainCanvas.options);
        GameRunner.destroyAndWait();
        // The replacement is also written back to "ropt", not only held in memory.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, GameScreen.readRecord("ropt"));
    }
}
