/*
 * Starts the game from a descriptor with X-Mrg-GMG-URL set, or with it null or empty, and reads
 * the main menu's row names. With an address, More games is the second row, and choosing it ends
 * the game thread and leaves an emulator message ending in that address. Without one, the row is
 * missing.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** More games (item 11): shown only with the JAD's X-Mrg-GMG-URL; choosing it opens the address and ends. */
public class MoreGamesTest {

    /**
     * Collects row names by pressing DOWN until focus wraps back to the first row, so the result
     * holds each row once in menu order.
     */
    private static List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        String first = GameEngine.getActorName(MainCanvas.focusIndex);
        String row = first;
        do {
            rows.add(row);
            GameRunner.press(GameRunner.DOWN);
            row = GameEngine.getActorName(MainCanvas.focusIndex);
        } while (!row.equals(first) && rows.size() < 10);
        return rows;
    }

    @Test
    public void withTheAttributeTheRowOpensItAndEnds() throws Exception {
        final List<String> messages = new ArrayList<>();
        // The address is seen only through the emulator's messages, so their texts are collected
        // from the start.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> messages.add(text));
        String url = "http://localhost:8080/more";
        GameRunner.clearRecords();
        GameRunner.start(GameRunner.jadWith("X-Mrg-GMG-URL", url));
        GameRunner.waitFor(() -> MainCanvas.titleReady, 10000);
        GameRunner.press(GameRunner.FIRE);
        // The rows can be read only once the main menu has a focused row.
        GameRunner.waitFor(() -> MainCanvas.hasSelection, 5000);
        assertEquals(java.util.Arrays.asList("Play", "More games", "Options", "Help", "About", "Exit"), rows());

        // Kept before choosing, because gameThread becomes null when the loop ends and the join
        // needs the thread itself.
        Thread loop = MainCanvas.gameThread;
        GameRunner.press(GameRunner.DOWN);
        assertEquals("More games", GameEngine.getActorName(MainCanvas.focusIndex));
        GameRunner.press(GameRunner.FIRE);
        loop.join(3000);
        assertNull(MainCanvas.gameThread);
        GameRunner.waitFor(() -> !messages.isEmpty(), 3000);
        assertTrue(messages.get(0), messages.get(0).endsWith(url));
    }

    @Test
    public void withoutTheAttributeTheRowIsHidden() throws Exception {
        // A null and an empty attribute must both hide the row; each round starts from cleared
        // records.
        for (String value : new String[] {null, ""}) {
            GameRunner.clearRecords();
            GameRunner.start(GameRunner.jadWith("X-Mrg-GMG-URL", value));
            GameRunner.waitFor(() -> MainCanvas.titleReady, 10000);
            GameRunner.press(GameRunner.FIRE);
            GameRunner.waitFor(() -> MainCanvas.hasSelection, 5000);
            assertEquals(java.util.Arrays.asList("Play", "Options", "Help", "About", "Exit"), rows());
            GameRunner.destroyAndWait();
        }
    }
}
