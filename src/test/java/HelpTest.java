/*
 * Opens Help from a fresh main menu and checks its pager. Each RIGHT or LEFT press moves the page
 * scroller one pageWidth, held between page 0 and page 8, and the shown text follows the page. The
 * right soft key goes back to the menu with Help still focused. A second test sets the scroller by
 * hand and checks that it snaps to the nearer page.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help (menu 4): nine pages paged with the arrows/keys, a strip that snaps to a page, back. */
public class HelpTest {

    private static void openHelp() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        // From Play, three DOWN presses reach Help, the fourth row.
        for (int i = 0; i < 3; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals("Help", GameEngine.getActorName(MainCanvas.focusIndex));
        GameRunner.press(GameRunner.FIRE);
        assertEquals(4, MainCanvas.menuItems[MainCanvas.selectedIndex]);
    }

    private static void showsPage(int page) throws Exception {
        // Waits for the blended x to settle on the page: with a pageWidth of 128, page 3 settles
        // at -384 and shows strings[38].
        GameRunner.waitFor(() -> GameScreen.getBlendedX(MainCanvas.pageScroller) == -page * MainCanvas.pageWidth, 3000);
        assertEquals(page, MainCanvas.currentPage);
        assertEquals(MainCanvas.strings[35 + page], MainCanvas.pendingText);
    }

    @Test
    public void pagesToTheEndAndBack() throws Exception {
        openHelp();
        showsPage(0);
        for (int page = 1; page <= 8; page++) {
            GameRunner.press(GameRunner.RIGHT);
            showsPage(page);
        }
        // At the last page a further RIGHT press stays on page 8.
        GameRunner.press(GameRunner.RIGHT);
        showsPage(8);
        for (int page = 7; page >= 0; page--) {
            GameRunner.press(GameRunner.LEFT);
            showsPage(page);
        }
        GameRunner.press(GameRunner.LEFT);
        showsPage(0);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(0, MainCanvas.menuItems[MainCanvas.selectedIndex]);
        assertEquals("Help", GameEngine.getActorName(MainCanvas.focusIndex));
        GameRunner.destroyAndWait();
    }

    @Test
    public void stripLeftBetweenPagesSnaps() throws Exception {
        openHelp();
        int w = MainCanvas.pageWidth;
        // moved less than half a page: back to page 0
        GameLogic.setObjectPosition(MainCanvas.pageScroller, -(w / 2) + 10, 0);
        GameRunner.frames(20);
        showsPage(0);
        // moved past half a page: on to page 1
        GameLogic.setObjectPosition(MainCanvas.pageScroller, -(w / 2) - 10, 0);
        GameRunner.frames(20);
        showsPage(1);
        GameRunner.destroyAndWait();
    }
}
