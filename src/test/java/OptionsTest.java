import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options (menu 6): on/off rows flip their option byte, save it to "ropt" and keep it. */
public class OptionsTest {

    /** The option byte of the focused row (item record [1]). */
    private static int focusedOption() {
        int item = GameLogic2.getSlotValue(MainCanvas.focusIndex, 1);
        assertEquals(4, MainCanvas.shortTable[701 + (item << 2)]);
        return MainCanvas.options[MainCanvas.shortTable[701 + (item << 2) + 1]];
    }

    private static void openOptions() throws Exception {
        GameRunner.startToMenu();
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
    public void recordOfWrongLengthIsReplacedByZeros() throws Exception {
        GameRunner.clearRecords();
        GameRunner.start(GameRunner.JAD);
        GameRunner.destroyAndWait();
        RecordStore rs = RecordStore.openRecordStore("ropt", true);
        byte[] wrong = {1, 1, 1, 1, 1, 1};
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
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, GameScreen.readRecord("ropt"));
    }
}
