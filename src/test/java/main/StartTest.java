/*
 * Drives one real game session under MicroEmulator through harness.Emu, started once for the
 * class, and checks the main menu cursor, GameCanvasBase's key latch and that SaveManager reads
 * back what it wrote. All tests share that session, so each one ends on the main menu with the
 * cursor where it found it, except the cursor test, which ends on row 0, where it also starts.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.race.CarManager;
import app.race.PartsManager;
import app.race.SaveManager;
import app.race2.GameCanvasBase;
import app.race2.RacingCanvas;
import engine.core.SoundPlayer;
import harness.Emu;

public class StartTest {

    /** Starts the game and plays the intro to the main menu, answering the sound prompt with "off". */
    @BeforeClass
    public static void reachMainMenu() throws Exception {
        Emu.start(null);
        // The session runs on the 240x320 device that Emu.start names.
        Emu.waitFor(() -> RacingCanvas.screenWidth == 240 && RacingCanvas.screenHeight == 320, 5000);
        Emu.waitUntil("splashPhase", 1, 10000);
        // SOFT2 answers the sound prompt with off, which is checked once screen 6 is reached.
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("screenId", 6, 30000);
        assertFalse(SoundPlayer.enabled);
        Emu.key('7');
        Emu.waitFor(() -> Emu.num("screenId") == 1 && Emu.num("subState") == 1 && Emu.num("menuMode") == 1, 10000);
    }

    @Test
    public void cursorMovesAndWrapsOnTheMainMenu() throws Exception {
        // The menu has nine rows, 0 to 8, and wraps. DOWN and '8' both move down, and '2' and UP
        // both move up: from row 2 the three moves up go to 1, 0 and then 8, and DOWN from 8
        // returns to 0.
        Emu.waitUntil("selectedIndex", 0, 1000);
        Emu.key(Emu.DOWN);
        Emu.waitUntil("selectedIndex", 1, 1000);
        Emu.key('8');
        Emu.waitUntil("selectedIndex", 2, 1000);
        Emu.key('2');
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.waitUntil("selectedIndex", 8, 1000);
        Emu.key(Emu.DOWN);
        Emu.waitUntil("selectedIndex", 0, 1000);
    }

    @Test
    public void keyLatchHoldsUntilReleaseAndKeepsATap() throws Exception {
        Emu.press('6');
        Thread.sleep(150);
        // While '6' is held it shows as bit 1 << 6 plus the 0x8000 bit; consumeKeys clears only
        // 0x8000, and the held bit stays until release.
        assertEquals(0x8000 | 1 << 6, GameCanvasBase.pollKeys() & (0x8000 | 1 << 6));
        GameCanvasBase.consumeKeys(0x8000);
        assertEquals(1 << 6, GameCanvasBase.pollKeys() & (0x8000 | 1 << 6));
        Emu.release('6');
        Thread.sleep(150);
        assertEquals(0, GameCanvasBase.pollKeys());
        int row = Emu.num("selectedIndex");
        // A press and a release with no wait between them must still move the cursor once: the tap
        // is kept until the game reads it, then cleared.
        Emu.press(Emu.DOWN);
        Emu.release(Emu.DOWN);
        Emu.waitUntil("selectedIndex", (row + 1) % 9, 1000);
        Thread.sleep(150);
        assertEquals(0, GameCanvasBase.pollKeys());
        Emu.key(Emu.UP);
        Emu.waitUntil("selectedIndex", row, 1000);
    }

    @Test
    public void saveReadsBackWhatItWrote() {
        // isFirstRun is expected to load the save, so calling it again after the fields are zeroed
        // restores what saveRecords wrote.
        assertFalse("the first start wrote a save", SaveManager.isFirstRun());
        RacingCanvas.money = 4321;
        CarManager.carInfos[2].purchased = true;
        CarManager.carInfos[2].paintIndex = 3;
        PartsManager.parts[1][2].isUnlocked = true;
        RacingCanvas.trackUnlocked[3] = true;
        RacingCanvas.bestTimes[2] = 65000;
        SaveManager.saveRecords();
        RacingCanvas.money = 0;
        CarManager.carInfos[2].purchased = false;
        CarManager.carInfos[2].paintIndex = 0;
        PartsManager.parts[1][2].isUnlocked = false;
        RacingCanvas.trackUnlocked[3] = false;
        RacingCanvas.bestTimes[2] = 0;
        assertFalse(SaveManager.isFirstRun());
        assertEquals(4321, RacingCanvas.money);
        assertTrue(CarManager.carInfos[2].purchased);
        assertEquals(3, CarManager.carInfos[2].paintIndex);
        assertTrue(PartsManager.parts[1][2].isUnlocked);
        assertTrue(RacingCanvas.trackUnlocked[3]);
        assertEquals(65000, RacingCanvas.bestTimes[2]);
    }
}
