import static org.junit.Assert.*;

import org.junit.Test;

/** Text pages (menu 3): wrapped text that scrolls line by line with up/down; the wrapping rule. */
public class TextPageTest {

    private static int lineTop(int line) {
        return MainCanvas.lineTops[line] << 10;
    }

    @Test
    public void longPageScrollsToItsEndAndBack() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.UP);
        assertEquals("About", GameEngine.getActorName(MainCanvas.focusIndex));
        GameRunner.press(GameRunner.FIRE);
        assertEquals(3, MainCanvas.menuItems[MainCanvas.selectedIndex]);
        assertEquals(MainCanvas.strings[72] + "\n\n" + MainCanvas.strings[76], MainCanvas.pendingText);
        // longer than its box: the last scroll stop is past the first line
        int last = MainCanvas.scrollStopCount - 1;
        assertTrue(last > 0);
        assertEquals(0, MainCanvas.scrollPos);

        for (int line = 1; line <= last; line++) {
            GameRunner.press(GameRunner.DOWN);
            final int top = lineTop(line);
            GameRunner.waitFor(() -> MainCanvas.scrollPos == top, 2000);
        }
        GameRunner.press(GameRunner.DOWN);
        GameRunner.frames(20);
        assertEquals(lineTop(last), MainCanvas.scrollPos);
        for (int line = last - 1; line >= 0; line--) {
            GameRunner.press(GameRunner.UP);
            final int top = lineTop(line);
            GameRunner.waitFor(() -> MainCanvas.scrollPos == top, 2000);
        }
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(0, MainCanvas.menuItems[MainCanvas.selectedIndex]);
        GameRunner.destroyAndWait();
    }

    /** Lines of the last wrapText as {start, length, y} of each word run. */
    private static int[][] lines() {
        int[][] out = new int[MainCanvas.textRunsLength / 6][];
        for (int i = 0; i < out.length; i++) {
            short[] d = MainCanvas.textRuns;
            out[i] = new int[] {d[i * 6], d[i * 6 + 1], d[i * 6 + 3]};
        }
        return out;
    }

    @Test
    public void wrapping() throws Exception {
        GameRunner.clearRecords();
        GameRunner.start(GameRunner.JAD);
        GameRunner.destroyAndWait();
        int w = GameUtils.measureText(0, "abcd");
        int h = GameLogic3.getFontHeight(0);

        // a forced break, and words moved whole to the next line
        GameCore.wrapText(-1, 0, "ab\nabcd abcd", w, 100, false, false);
        int[][] l = lines();
        assertEquals(3, l.length);
        assertArrayEquals(new int[] {0, 2, 0}, l[0]);
        assertArrayEquals(new int[] {3, 4, h}, l[1]);
        assertArrayEquals(new int[] {8, 4, 2 * h}, l[2]);

        // a word longer than the line is cut where it stops fitting, the rest goes on below
        GameCore.wrapText(-1, 0, "abcdabcd", w, 100, false, false);
        l = lines();
        assertTrue(l.length > 1);
        int next = 0;
        for (int i = 0; i < l.length; i++) {
            assertEquals(next, l[i][0]);
            assertEquals(i * h, l[i][2]);
            assertTrue(GameUtils.measureText(0, "abcdabcd".substring(l[i][0], l[i][0] + l[i][1])) <= w);
            next += l[i][1];
        }
        assertEquals(8, next);
    }
}
