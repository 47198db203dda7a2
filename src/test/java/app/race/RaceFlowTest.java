package app.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import app.race2.RacingCanvas;
import harness.Emu;
import racing.car.Car;
import racing.track.Track;

/**
 * A quick race from the main menu to the results, by keys, and its reward paid. To keep it short
 * the player is put a little before the start line for each lap; the game drives it over the line
 * and counts the lap.
 */
public class RaceFlowTest {

    @Test
    public void quickRaceRunsFromTheMainMenuToTheResults() throws Exception {
        Emu.startToMainMenu();
        RacingCanvas.firstRun = false;
        RacingCanvas.money = 100;
        SaveManager.saveRecords();
        // "Start game", the loading screen until its "any key" prompt, then the start splash.
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("screenId") == 2 && Emu.num("subState") == 1 && Emu.num("loadProgress") > 100, 20000);
        final RaceScene race = (RaceScene) Emu.get("raceHandler");
        final Car player = race.player;
        Emu.key('5');
        Emu.waitFor(() -> Car.playing, 10000);

        // Up fires nitro once and spends fuel.
        Emu.key(Emu.UP);
        assertEquals(1, player.nitroCount);
        assertTrue(player.fuel < player.maxForwardSpeed);
        Field field = RaceScene.class.getDeclaredField("track");
        field.setAccessible(true);
        long lap = ((Track) field.get(race)).lapLength;
        for (int n = 2; n <= race.lapsTotal + 1; n++) {
            final int next = n;
            player.trackPosition = lap - (1500L << 20);
            Emu.waitFor(() -> player.currentLap == next, 15000);
        }
        // The finish, the stop and the results screen run through the game's own code.
        Emu.waitUntil("screenId", 9, 20000);
        Emu.waitUntil("subState", 1, 5000);
        int[] lapTimes = (int[]) Emu.get("raceResultTimes");
        assertEquals(race.lapsTotal, lapTimes.length);
        assertTrue(lapTimes[0] > 0 && lapTimes[1] > lapTimes[0]);
        assertEquals(lapTimes[lapTimes.length - 1], Emu.num("raceTime"));
        assertEquals(1, Emu.num("raceNitroCount"));
        // The won race's shown reward is paid and saved.
        assertTrue(RaceScene.playerWon);
        long reward = (Long) Emu.get("raceReward");
        assertTrue(reward > 0);
        assertEquals(100 + reward, RacingCanvas.money);
        RacingCanvas.money = 0;
        SaveManager.isFirstRun();
        assertEquals(100 + reward, RacingCanvas.money);
    }
}
