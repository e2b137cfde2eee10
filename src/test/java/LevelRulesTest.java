import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a level rests on, checked on world 1 level 1 while it is paused (right soft key),
 * so the game loop does not move the units under the test: the spawn order and the clock from
 * the level script, seating by party size, patience running out, the score floor, the shown
 * score's climb, the charge station's limit.
 */
public class LevelRulesTest {

    @BeforeClass
    public static void pausedLevel() throws Exception {
        GameRunner.clearRecords();
        GameRunner.startToMenu();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> MainCanvas.inGame && MainCanvas.introShown, 10000);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitFor(() -> !MainCanvas.inGame, 5000);
        GameRunner.frames(5);
    }

    @AfterClass
    public static void end() {
        GameRunner.destroy();
    }

    static void freeTablesAndUnits() {
        for (int t = 0; t < MainCanvas.stationList.length / 3; t++) {
            MainCanvas.stationRecords[t * 5] = 0;
        }
        for (int u = 2; u <= 30; u++) {
            MainCanvas.unitData[(u - 1) * 25] = 0;
        }
    }

    static int tableOfKind(int kind) {
        for (int t = 0; t < MainCanvas.stationList.length / 3; t++) {
            if (MainCanvas.stationRecords[t * 5 + 1] == kind) {
                return t;
            }
        }
        return -1;
    }

    @Test
    public void spawnOrderAndClockComeFromTheLevelScript() {
        // level 1: one party of one (entry 2)
        int[] order = MainCanvas.spawnOrder.clone();
        java.util.Arrays.sort(order);
        assertArrayEquals(new int[] {2}, order);
        assertEquals(1, MainCanvas.totalUnits);
        assertEquals(GameCore.getSpawnInterval() * 2 + 2000, MainCanvas.levelDuration);
        assertTrue(MainCanvas.timeLeft <= MainCanvas.levelDuration);
        assertEquals(30, MainCanvas.goalScore);
        assertEquals(50, MainCanvas.expertScore);
    }

    @Test
    public void partiesAreSeatedAtAFreeTableOfTheirSizeElseTheyLeave() {
        freeTablesAndUnits();
        GameScreen.spawnCustomerGroup(2, 0);
        int pairTable = tableOfKind(2);
        assertEquals(1, MainCanvas.stationRecords[pairTable * 5]);
        assertEquals(2, MainCanvas.stationRecords[pairTable * 5 + 4]);
        GameScreen.spawnCustomerGroup(1, 0);
        assertEquals(1, MainCanvas.stationRecords[tableOfKind(1) * 5]);
        assertEquals(0, MainCanvas.stationRecords[tableOfKind(4) * 5]);
        // no table for one is free: a larger free table takes the single customer
        GameScreen.spawnCustomerGroup(1, 0);
        assertEquals(1, MainCanvas.stationRecords[tableOfKind(4) * 5]);
        // every table taken: the party of four is sent away (state 10 walks to the exit)
        GameScreen.spawnCustomerGroup(4, 0);
        int leaving = 0;
        for (int u = 1; u <= 30; u++) {
            if (MainCanvas.unitData[(u - 1) * 25] == 2 && MainCanvas.unitData[(u - 1) * 25 + 18] == -1) {
                assertEquals(10, MainCanvas.unitData[(u - 1) * 25 + 1]);
                leaving++;
            }
        }
        assertEquals(4, leaving);
    }

    @Test
    public void aCustomerOutOfPatienceLeavesAndCostsFiftyPoints() {
        freeTablesAndUnits();
        int unit = GameLogic2.spawnCustomer(-1, 0);
        int base = (unit - 1) * 25;
        int table = tableOfKind(1);
        MainCanvas.stationRecords[table * 5] = 2;
        MainCanvas.unitData[base + 18] = table;
        MainCanvas.unitData[base + 1] = 4;          // seated, waiting for the order
        MainCanvas.unitData[base + 14] = 0;         // no heart left
        MainCanvas.unitData[base + 15] = 5;         // patience about to run out
        MainCanvas.score = 120;
        GameLogic.updateUnits(10);
        assertEquals(-1, MainCanvas.unitData[base + 14]);
        assertEquals(10, MainCanvas.unitData[base + 1]);
        assertEquals(70, MainCanvas.score);
        assertEquals("the table is free again", 0, MainCanvas.stationRecords[table * 5]);

        // a heart left: the patience refills from the customer kind and one heart is lost
        int other = GameLogic2.spawnCustomer(-1, 0);
        base = (other - 1) * 25;
        MainCanvas.unitData[base + 18] = tableOfKind(2);
        MainCanvas.unitData[base + 1] = 4;
        MainCanvas.unitData[base + 14] = 2;
        MainCanvas.unitData[base + 15] = 5;
        GameLogic.updateUnits(10);
        assertEquals(1, MainCanvas.unitData[base + 14]);
        assertEquals(GameLogic2.getScaledValue(2000) - 5, MainCanvas.unitData[base + 15]);
        assertEquals(4, MainCanvas.unitData[base + 1]);
        assertEquals(70, MainCanvas.score);
    }

    @Test
    public void theScoreNeverGoesBelowZero() {
        MainCanvas.score = 30;
        GameLogic3.addScore(-50);
        assertEquals(0, MainCanvas.score);
        GameLogic3.addScore(-50);
        assertEquals(0, MainCanvas.score);
        GameLogic3.addScore(40);
        assertEquals(40, MainCanvas.score);
    }

    @Test
    public void theShownScoreClimbsTwoHundredASecondOfTheFramesStep() {
        MainCanvas.gameTime = 5000;                 // the level has run five seconds
        MainCanvas.score = 1000;
        MainCanvas.displayedScore = 0;
        GameLogic3.update();
        assertEquals(MainCanvas.gameDelta * 0.2, MainCanvas.displayedScore / 65536.0, 0.01);
    }

    @Test
    public void theChargeStationTurnsThePlayerAwayAtFourCharges() {
        MainCanvas.specialCharges = 4;
        GameLogic2.selectItemAction(MainCanvas.playerUnit, 20);
        assertEquals("turned away, not working", 2, PlayLevelTest.unitField(MainCanvas.playerUnit, 1));
    }

    @Test
    public void theLevelsCountdownsRunOnItsStep() {
        MainCanvas.gameDelta = 100;
        MainCanvas.boostTime = 4000;
        MainCanvas.specialTimer = 13000;
        GameCore.tickTimers();
        assertEquals(3900, MainCanvas.boostTime);
        assertEquals(12900, MainCanvas.specialTimer);
        MainCanvas.specialTimer = 0;
    }

    @Test
    public void aPartnerWithNoOrderWalksToItsPost() {
        freeTablesAndUnits();
        MainCanvas.partnerUnit = GameEngine.spawnUnit(3, -1, 1);
        MainCanvas.companionX = 14;
        MainCanvas.companionY = 9;
        GameCore.updateTimers();
        assertEquals("walking", 1, PlayLevelTest.unitField(MainCanvas.partnerUnit, 1));
        assertEquals("to no table", -1, PlayLevelTest.unitField(MainCanvas.partnerUnit, 18));
        assertEquals(14 << 16 | 9, LevelEndTest.pathEnd(MainCanvas.partnerUnit));
    }
}
