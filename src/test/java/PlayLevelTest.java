import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Playing world 1 level 1 with the keys, as a new user does: Play goes straight into the level,
 * a customer is seated and orders, the player makes the order at the machine, carries it to the
 * table, takes the payment at the register, and the score rises while the clock runs down.
 */
public class PlayLevelTest {

    static int unitField(int unit, int field) {
        return MainCanvas.unitData[(unit - 1) * 25 + field];
    }

    /** A seated customer (type 2) that has ordered (state 4), or -1. */
    static int orderingCustomer() {
        for (int u = 1; u <= 30; u++) {
            if (unitField(u, 0) == 2 && unitField(u, 1) == 4 && unitField(u, 18) >= 0) {
                return u;
            }
        }
        return -1;
    }

    /** The slot that shows one-time tip id, or -1. */
    static int tipSlot(int id) {
        for (int i = 0; i < 8; i++) {
            if (MainCanvas.hintIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static int cursorX() {
        return MainCanvas.cursorPacked >> 16;
    }

    static int cursorY() {
        return (short) MainCanvas.cursorPacked;
    }

    /** Moves the level cursor to the hotspot (x, y) with the arrow keys. */
    static void moveCursorTo(int x, int y) throws InterruptedException {
        for (int n = 0; n < 12 && (cursorX() != x || cursorY() != y); n++) {
            int dx = x - cursorX(), dy = y - cursorY();
            int before = MainCanvas.cursorPacked;
            boolean horizontalFirst = Math.abs(dx) >= Math.abs(dy);
            GameRunner.press(horizontalFirst ? (dx < 0 ? GameRunner.LEFT : GameRunner.RIGHT) : (dy < 0 ? GameRunner.UP : GameRunner.DOWN));
            if (MainCanvas.cursorPacked == before && dx != 0 && dy != 0) {
                GameRunner.press(horizontalFirst ? (dy < 0 ? GameRunner.UP : GameRunner.DOWN) : (dx < 0 ? GameRunner.LEFT : GameRunner.RIGHT));
            }
        }
        assertEquals("cursor x", x, cursorX());
        assertEquals("cursor y", y, cursorY());
    }

    @Test
    public void servesOneCustomerWithTheKeysAndTheScoreRises() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        GameRunner.press(GameRunner.FIRE);                      // Play: the first play opens world 1 level 1
        GameRunner.waitFor(() -> MainCanvas.inGame && MainCanvas.introShown, 10000);
        assertEquals(0, MainCanvas.currentWorld);
        assertTrue("goal", MainCanvas.goalScore > 0);
        assertTrue("expert above goal", MainCanvas.expertScore > MainCanvas.goalScore);
        assertEquals(0, MainCanvas.score);
        int duration = MainCanvas.levelDuration;
        assertTrue(duration > 0);
        assertFalse("no cursor before the first arrow", MainCanvas.cursorVisible);

        GameRunner.waitFor(() -> orderingCustomer() > 0, 40000);
        GameRunner.frames(2);                                   // the frame that took the order ends
        int customer = orderingCustomer();
        int table = unitField(customer, 18);
        assertTrue("the table is taken", MainCanvas.stationRecords[table * 5] != 0);
        assertTrue("a table big enough for the party", MainCanvas.stationRecords[table * 5 + 1] >= MainCanvas.stationRecords[table * 5 + 4]);
        assertEquals(1, GameLogic.countItemsOfOwner(customer));
        assertTrue("the clock runs down", MainCanvas.timeLeft < duration);
        assertEquals("the order's tip stands at the machine that makes it", 36, MainCanvas.hintX[0]);

        // the order is made at the coffee machine (its hotspot), then it is ready on the tray
        moveCursorTo(36, 4);
        assertTrue(MainCanvas.cursorVisible);
        // the cursor is drawn where the view has followed it, the view scrolled with it
        GameRunner.waitFor(() -> MainCanvas.viewX >> 10 == 36 * 3 + 2 - MainCanvas.scrollX && MainCanvas.viewY >> 10 == 4 * 3 + 52 + 2, 3000);
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitFor(() -> MainCanvas.orderQueueReady == 1, 15000);

        // carried to the customer's table
        int kind = MainCanvas.stationRecords[table * 5 + 1];
        moveCursorTo(MainCanvas.stationRecords[table * 5 + 2] + (kind < 2 ? 3 : 4), MainCanvas.stationRecords[table * 5 + 3] + (kind < 4 ? 1 : 2));
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitFor(() -> unitField(customer, 1) == 5, 15000);      // served: eating
        GameRunner.frames(2);
        assertEquals(0, MainCanvas.orderQueueReady);
        assertEquals(0, GameLogic.countItemsOfOwner(customer));

        // after eating the customer queues to pay (state 20); the register takes the money
        GameRunner.waitFor(() -> unitField(customer, 1) == 20, 30000);
        GameRunner.frames(2);
        int tip = tipSlot(35);
        assertTrue("the payment's tip is shown", tip >= 0);
        assertEquals("at the register", MainCanvas.bonusX + 2, MainCanvas.hintX[tip]);
        assertEquals(MainCanvas.bonusY, MainCanvas.hintY[tip]);
        moveCursorTo(MainCanvas.bonusX + 2, MainCanvas.bonusY + 3);
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitFor(() -> MainCanvas.score > 0, 15000);
        assertTrue("a party pays 30..60 (plus tips)", MainCanvas.score >= 30);
        assertTrue(MainCanvas.timeLeft < duration);

        // the level's own drawing of its machines puts the coffee machine in its place
        int machine = GameLogic2.findEntryPacked(1);
        int x = (machine >> 16) * 3 - MainCanvas.scrollX + 7, y = (short) machine * 3 + 52 + 7;
        int[] frame = GameRunner.pixels(GameRunner.drawnWithTheLoopStopped(() -> {
            for (int row = 0; row < 64; row++) {
                GameEngine.drawObjects(row);
            }
        }));
        assertNotEquals("the machine is drawn", 0, frame[y * 128 + x] & 0xFFFFFF);
        GameRunner.destroyAndWait();
    }

    /** The pet's spot that holds what it left, or -1. */
    static int spotWithAnItem() {
        for (int i = 0; i < 3; i++) {
            if (MainCanvas.petSlotItems[i] >= 0) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void fromWorld2Level2ThePetLeavesItsItemWhereItStands() throws Exception {
        MapTest.firstLevelThenQuitToMap();
        GameLogic3.unlockLevel(1, 0);
        GameLogic3.unlockLevel(1, 1);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.press(GameRunner.FIRE);                     // Play: the map
        MapTest.pressUntilFocused(GameRunner.UP, 27);          // world 2
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> MainCanvas.selectedWorld == 1, 2000);
        MapTest.pressUntilFocused(GameRunner.DOWN, 19);
        GameRunner.press(GameRunner.RIGHT);                    // level 2
        GameRunner.press(GameRunner.FIRE);
        MapTest.waitForLevel();
        assertTrue("a level with the pet", GameLogic3.hasPetSlots() && MainCanvas.petUnit > 0);

        GameRunner.waitFor(() -> spotWithAnItem() >= 0, 30000);
        int spot = spotWithAnItem();
        assertEquals("left on the spot the pet stands on", MainCanvas.petSlot, spot);
        int cell = GameLogic3.getPetSlotPosition(spot);
        assertEquals(cell >> 16, unitField(MainCanvas.petUnit, 6) >> 10);
        assertEquals((short) cell, unitField(MainCanvas.petUnit, 7) >> 10);
        GameRunner.destroyAndWait();
    }
}
