/*
 * Plays the story, results and pause flows on one emulated save, with tests run in name order, and
 * each test relies on the progress the previous ones saved. Helpers read private fields by
 * reflection (get, num) and apply race changes on the display's serial thread (onGame). enterRace
 * and waitStarted step from the loading screen through any monologue into a running race.
 * finishPlayer or runOutOfTime ends the race, and toResults confirms the dialog after it until
 * screen 9 shows. To check saving, tests change fields in memory and then call
 * SaveManager.isFirstRun() to see the saved values come back.
 */
package app.race2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.race.CarManager;
import app.race.DialogBox;
import app.race.DialogScene;
import app.race.PartsManager;
import app.race.RaceScene;
import app.race.SaveManager;
import app.state.GameData;
import app.state.ScoreStore;
import engine.scene.map.data.TrackData;
import harness.Emu;
import main.MainMidlet;
import racing.car.Car;
import racing.track.Track;

/**
 * The story and results jobs played through the keys, in order on one save: the opening race, the
 * new-game prologue, story races (win, loss, replay, epilogue), lap races, the interruption pause
 * and the pause menu. Races are shortened by moving the player (or an opponent) near the finish
 * of its last lap, or by letting the clock run out; the finish and what follows run as they are.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void reachMainMenu() throws Exception {
        Emu.startToMainMenu();
    }

    private static Object get(Object on, String name) {
        try {
            // A Class argument reads a static field, and anything else reads an instance field.
            // getDeclaredField only finds fields declared on that exact class, not inherited ones.
            Field f = (on instanceof Class ? (Class<?>) on : on.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(on instanceof Class ? null : on);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are turned into AssertionError, so the test fails with the cause
            // attached and callers need no checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static int num(Object on, String name) {
        // Going through Number lets one helper read byte, short, int or long fields. intValue()
        // keeps only the low 32 bits of a long.
        return ((Number) get(on, name)).intValue();
    }

    private static RaceScene race() {
        // The current race scene is held in the game's raceHandler field. After a restart it is a
        // new object, which k_ checks.
        return (RaceScene) Emu.get("raceHandler");
    }

    /** Runs r on the host's event thread, which paints, so race frames see the change whole. */
    private static void onGame(Runnable r) throws InterruptedException {
        // The flag sits in a one-element array because a lambda can only capture effectively final
        // locals, and it must be set from the event thread.
        final boolean[] done = {false};
        Display.getDisplay(GameCanvasBase.midlet).callSerially(() -> {
            r.run();
            done[0] = true;
        });
        // The caller resumes only after r has run or the 2-second wait has passed.
        Emu.waitFor(() -> done[0], 2000);
    }

    private static void pickTrack(int track) throws InterruptedException {
        Emu.waitFor(() -> Emu.menu(11), 5000);
        // The loop has no limit, so track must be an index the wrapping track menu can reach.
        while (Emu.num("trackMenuIndex") != track) {
            Emu.key(Emu.RIGHT);
        }
        Emu.key(Emu.FIRE);
    }

    /**
     * From the loading screen to the start: any key; with a story slot the monologue scrolls
     * (held confirm speeds it) and a key enters the race.
     */
    private static void enterRace(boolean monologue) throws InterruptedException {
        // Screen 2 with subState 1 and loadProgress past 100 is the race's loading screen,
        // finished and waiting for a key.
        Emu.waitFor(() -> Emu.num("screenId") == 2 && Emu.num("subState") == 1 && Emu.num("loadProgress") > 100, 20000);
        Emu.key(Emu.FIRE);
        if (monologue) {
            // dialogStep 1 is the scrolling monologue. Holding FIRE speeds it on until step 2, or
            // until the track loads first.
            Emu.waitUntil("dialogStep", 1, 2000);
            Emu.press(Emu.FIRE);
            Emu.waitFor(() -> Emu.num("dialogStep") == 2 || (Boolean) Emu.get("trackLoaded"), 20000);
            Emu.release(Emu.FIRE);
            Thread.sleep(200);
            // If the held key has not already entered the race, one more FIRE at step 2 does.
            if (!(Boolean) Emu.get("trackLoaded")) {
                Emu.key(Emu.FIRE);
            }
        }
        Emu.waitFor(() -> (Boolean) Emu.get("trackLoaded"), 2000);
        // Once in the race, no monologue step is left open.
        assertEquals(0, Emu.num("dialogStep"));
    }

    private static void waitStarted() throws InterruptedException {
        // Waits for both the scene's private loaded flag and the static Car.playing, which means
        // the countdown is over and cars move.
        Emu.waitFor(() -> (Boolean) get(race(), "loaded") && Car.playing, 20000);
    }

    /** Puts the player 200 units before the line on its last lap; it then drives over it. */
    private static void finishPlayer() throws InterruptedException {
        final RaceScene r = race();
        // Positions are fixed-point with 20 fraction bits, so 200L << 20 is 200 units (209,715,200
        // raw) before the end of the lap.
        final long lap = ((Track) get(r, "track")).lapLength;
        onGame(() -> {
            r.player.currentLap = r.lapsTotal;
            r.player.lapArmed = true;
            // currentLap set to lapsTotal makes this the final lap, and lapArmed makes the next
            // crossing of the line count. Both positions are set together.
            r.player.trackPosition = r.player.previousPosition = lap - (200L << 20);
        });
    }

    /** Lets the player's clock run out (timed races). */
    private static void runOutOfTime() throws InterruptedException {
        final RaceScene r = race();
        // Like other race changes, the clock is set on the event thread so no frame sees it
        // half-applied.
        onGame(() -> r.player.raceClock = 100);
    }

    /** Confirms every line of the dialog after the race, then waits for the results. */
    private static void toResults() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Loops until results show or 30 seconds pass. Stage 1 with DialogScene phase 1 is a
        // dialog line waiting for a key; otherwise it polls every 50 ms.
        while (Emu.num("screenId") != 9 && System.currentTimeMillis() < end) {
            if (RaceScene.stage == 1 && num(DialogScene.class, "phase") == 1) {
                Emu.key(Emu.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        // subState 1 on screen 9 means the results have finished appearing and accept keys.
        Emu.waitFor(() -> Emu.num("screenId") == 9 && Emu.num("subState") == 1, 5000);
    }

    @Test
    public void a_openingRaceHintsWaitForTheirActionsAndAWinPaysNothing() throws Exception {
        // This test must see a fresh save. Start then runs the opening race, with no story slot
        // and race mode 3.
        assertTrue(RacingCanvas.firstRun);
        Emu.pick("selectedIndex", 0);
        enterRace(false);
        assertEquals(-1, RaceScene.savedSlot);
        assertEquals(3, RaceScene.raceMode);
        waitStarted();
        assertTrue(DialogBox.active);
        Emu.waitFor(() -> num(DialogBox.class, "phase") == 1, 6000);
        // After 3.5 s the first hint is still up, which shows a hint waits for its action and does
        // not time out.
        Thread.sleep(3500);
        assertEquals(0, num(DialogBox.class, "hintIndex"));
        assertEquals(1, num(DialogBox.class, "phase"));
        // LEFT, DOWN and UP each clear one hint in turn, and each moves hintIndex on by one.
        int[] actions = {Emu.LEFT, Emu.DOWN, Emu.UP};
        for (int i = 0; i < actions.length; i++) {
            Emu.key(actions[i]);
            final int next = i + 1;
            Emu.waitFor(() -> num(DialogBox.class, "hintIndex") == next && num(DialogBox.class, "phase") == 1, 8000);
        }
        // The drift hint: on to the start of the next curve, then the drift keys until it is done.
        final Car player = race().player;
        onGame(() -> {
            int c = 0;
            // curves is read in steps of 2, so only even entries are used as curve starts,
            // compared by their absolute value. The loop stops at the first one at least 100 units
            // past the player.
            while (Math.abs(TrackData.curves[c]) < (player.trackPosition >> 20) + 100) {
                c += 2;
            }
            // The value is cast to long before the shift, so << 20 is done in 64 bits. The player
            // is placed 20 units into that curve.
            player.trackPosition = player.previousPosition = (Math.abs((long) TrackData.curves[c]) + 20) << 20;
        });
        long end = System.currentTimeMillis() + 15000;
        // Alternates '1' and '3' for up to 15 seconds until the drift hint closes the hint box.
        while (DialogBox.active && System.currentTimeMillis() < end) {
            Emu.key('1');
            Emu.key('3');
        }
        assertFalse(DialogBox.active);
        finishPlayer();
        toResults();
        assertTrue(RaceScene.playerWon);
        // The opening race pays nothing, both on the results screen and after returning to the
        // main menu.
        assertEquals(0L, RacingCanvas.money);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.menu(1), 10000);
        assertEquals(0L, RacingCanvas.money);
    }

    @Test
    public void b_openingRaceLossReturnsToTheMainMenu() throws Exception {
        Emu.pick("selectedIndex", 0);
        enterRace(false);
        waitStarted();
        // The player is left idle and the clock runs out, which gives a loss. The save stays a
        // first run.
        runOutOfTime();
        toResults();
        assertFalse(RaceScene.playerWon);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.menu(1), 10000);
        assertEquals(0, RaceScene.gameType);
        assertTrue(RacingCanvas.firstRun);
    }

    @Test
    public void c_prologueRunsTheChapterEightDialogAndAWinClearsTheFirstRun() throws Exception {
        Emu.pick("selectedIndex", 2);
        Emu.waitFor(() -> Emu.menu(20), 5000);
        // The name is set straight in GameData instead of through the nickname form that MenuTest
        // covers. d_ later expects "abc" in the rankings.
        GameData.playerName = "abc";
        Emu.pick("selectedIndex", 1);
        enterRace(true);
        // The prologue runs as story slot 8, and one confirm clears its single waiting line before
        // the start.
        assertEquals(8, RaceScene.savedSlot);
        Emu.waitFor(() -> RaceScene.stage == 1 && num(DialogScene.class, "phase") == 1, 5000);
        Emu.key(Emu.FIRE);
        waitStarted();
        finishPlayer();
        toResults();
        assertTrue(RaceScene.playerWon);
        assertEquals(0L, RacingCanvas.money);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.menu(7), 10000);
        assertFalse(RacingCanvas.firstRun);
        // firstRun and playerSlot are changed in memory, then reloaded. Getting false and 0 back
        // proves the prologue win saved slot 0.
        RacingCanvas.firstRun = true;
        RaceScene.playerSlot = 8;
        assertFalse(SaveManager.isFirstRun());
        assertFalse(RacingCanvas.firstRun);
        assertEquals(0, RaceScene.playerSlot);
    }

    @Test
    public void d_storyWinPaysUnlocksAdvancesTheChapterAndSaves() throws Exception {
        Emu.pick("chapterIndex", 0);
        pickTrack(0);
        enterRace(true);
        // Chapter 0 on track 0 plays story slot 0 with its monologue.
        assertEquals(0, RaceScene.savedSlot);
        // Confirm moves to the next line, back skips the rest of the dialog.
        Emu.waitFor(() -> RaceScene.stage == 1 && num(DialogScene.class, "phase") == 1, 5000);
        Emu.key(Emu.FIRE);
        assertEquals(1, num(DialogScene.class, "lineIndex"));
        assertEquals(1, RaceScene.stage);
        Emu.key(Emu.SOFT2);
        waitStarted();
        finishPlayer();
        Emu.waitFor(() -> RaceScene.stage == 1 && num(DialogScene.class, "phase") == 1, 10000);
        // After a win the dialog shows the replies lines. e_ shows that a loss shows lateLines
        // instead.
        assertEquals(get(DialogScene.class, "replies"), get(DialogScene.class, "currentLines"));
        toResults();
        assertTrue(RaceScene.playerWon);
        long reward = (Long) Emu.get("raceReward");
        // Money starts at 0 here, so the whole reward becomes the balance.
        assertTrue(reward >= 1200);
        assertEquals(reward, RacingCanvas.money);
        int time = Emu.num("raceTime");
        assertEquals(time, RacingCanvas.bestTimes[0]);
        assertEquals(1, RaceScene.playerSlot);
        assertTrue(RacingCanvas.trackUnlocked[1]);
        assertTrue(CarManager.carInfos[1].unlocked);
        // A chapter win moves playerSlot from 0 to 1, unlocks track 1 and car 1, opens part
        // [6][1], and puts "abc" with the total score first in the rankings.
        assertTrue(PartsManager.parts[6][1].isOpen);
        assertEquals("abc", GameData.names[0]);
        assertEquals(ScoreStore.totalScore, GameData.scores[0]);
        Emu.key(Emu.FIRE);
        // resultMode 1 is the unlock page, showing car 1. The next FIRE returns to the story menu.
        Emu.waitUntil("resultMode", 1, 2000);
        assertEquals(1, Emu.num("unlockedCarIndex"));
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.menu(7), 10000);
        // These are zeroed and reloaded from the save, as in c_.
        RacingCanvas.money = 0;
        RacingCanvas.bestTimes[0] = -1;
        RaceScene.playerSlot = 0;
        RacingCanvas.trackUnlocked[1] = false;
        CarManager.carInfos[1].unlocked = false;
        assertFalse(SaveManager.isFirstRun());
        assertEquals(reward, RacingCanvas.money);
        assertEquals(time, RacingCanvas.bestTimes[0]);
        assertEquals(1, RaceScene.playerSlot);
        assertTrue(RacingCanvas.trackUnlocked[1]);
        assertTrue(CarManager.carInfos[1].unlocked);
    }

    @Test
    public void e_storyLossShowsTheLateLinesAndPaysNothing() throws Exception {
        long money = RacingCanvas.money;
        Emu.pick("chapterIndex", 0);
        pickTrack(1);
        enterRace(true);
        assertEquals(1, RaceScene.savedSlot);
        Emu.waitFor(() -> RaceScene.stage == 1 && num(DialogScene.class, "phase") == 1, 5000);
        // SOFT2 skips the monologue on the first waiting line.
        Emu.key(Emu.SOFT2);
        waitStarted();
        runOutOfTime();
        Emu.waitFor(() -> RaceScene.stage == 1 && num(DialogScene.class, "phase") == 1, 10000);
        // Losing a story race shows lateLines, not replies.
        assertEquals(get(DialogScene.class, "lateLines"), get(DialogScene.class, "currentLines"));
        // Back, held a little, skips the late lines; the results stay up.
        Emu.press(Emu.SOFT2);
        Thread.sleep(400);
        Emu.release(Emu.SOFT2);
        Emu.waitFor(() -> Emu.num("screenId") == 9 && Emu.num("subState") == 1, 5000);
        Thread.sleep(300);
        // After the held back key the results are still up 300 ms later; the key did not go past
        // them.
        assertEquals(9, Emu.num("screenId"));
        assertFalse(RaceScene.playerWon);
        // A loss changes nothing: no pay, no best time (-1 stays), playerSlot stays 1, and track 2
        // and car 2 stay locked.
        assertEquals(money, RacingCanvas.money);
        assertEquals(1, RaceScene.playerSlot);
        assertEquals(-1, RacingCanvas.bestTimes[1]);
        assertFalse(RacingCanvas.trackUnlocked[2]);
        assertFalse(CarManager.carInfos[2].unlocked);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.menu(7), 10000);
    }

    @Test
    public void f_replayOfAPassedChapterHasNoDialogNorUnlocks() throws Exception {
        long money = RacingCanvas.money;
        int best = RacingCanvas.bestTimes[0];
        Emu.pick("chapterIndex", 0);
        pickTrack(0);
        enterRace(false);
        // Slot 1 has already passed chapter 0, so replaying it has no story slot, no monologue and
        // no dialog (stage 0).
        assertEquals(-1, RaceScene.savedSlot);
        waitStarted();
        assertEquals(0, RaceScene.stage);
        finishPlayer();
        toResults();
        assertTrue(RaceScene.playerWon);
        assertEquals(money + (Long) Emu.get("raceReward"), RacingCanvas.money);
        // The reward is added to the money, and the best time only drops, never rises.
        assertEquals(Math.min(best, Emu.num("raceTime")), RacingCanvas.bestTimes[0]);
        assertEquals(1, RaceScene.playerSlot);
        assertFalse(RacingCanvas.trackUnlocked[2]);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.menu(7), 10000);
    }

    @Test
    public void g_lastChapterWinScrollsTheEpilogueThenShowsTheRankings() throws Exception {
        // Jumping to slot 3 and unlocking track 3 reaches the last chapter without playing
        // chapters 1 to 3.
        RaceScene.playerSlot = 3;
        RacingCanvas.trackUnlocked[3] = true;
        Emu.pick("chapterIndex", 0);
        pickTrack(3);
        enterRace(true);
        Emu.waitFor(() -> RaceScene.stage == 1 && num(DialogScene.class, "phase") == 1, 5000);
        Emu.key(Emu.SOFT2);
        waitStarted();
        finishPlayer();
        toResults();
        assertTrue(RaceScene.playerWon);
        assertEquals(4, RaceScene.playerSlot);
        Emu.key(Emu.FIRE);
        // Winning the last chapter moves playerSlot to 4. resultMode 2 is the epilogue, which a
        // held FIRE scrolls until summaryHeight goes below 0.
        Emu.waitUntil("resultMode", 2, 2000);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> DialogScene.summaryHeight < 0, 20000);
        Emu.release(Emu.FIRE);
        Thread.sleep(200);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("screenId") == 1 && Emu.num("subState") == 1, 10000);
        Thread.sleep(200);
        // The game then lands on the rankings, menu mode 2, and back returns to the main menu.
        assertEquals(2, Emu.num("menuMode"));
        Emu.key(Emu.SOFT2);
        Emu.waitFor(() -> Emu.menu(1), 2000);
    }

    @Test
    public void h_lapRaceWinPaysAndKeepsTheBestTime() throws Exception {
        long money = RacingCanvas.money;
        Emu.pick("selectedIndex", 1);
        Emu.waitFor(() -> Emu.menu(7), 5000);
        Emu.pick("chapterIndex", 1);
        pickTrack(0);
        enterRace(false);
        assertEquals(2, RaceScene.gameType);
        waitStarted();
        finishPlayer();
        toResults();
        assertTrue(RaceScene.playerWon);
        long reward = (Long) Emu.get("raceReward");
        // Story row 1 runs lap races (game type 2). A win adds at least 1000 and records raceTime
        // in rankingTimes[0].
        assertTrue(reward >= 1000);
        assertEquals(money + reward, RacingCanvas.money);
        assertEquals(Emu.num("raceTime"), RacingCanvas.rankingTimes[0]);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.menu(7), 10000);
    }

    @Test
    public void i_lapRaceLossPaysNothing() throws Exception {
        long money = RacingCanvas.money;
        int best = RacingCanvas.rankingTimes[0];
        Emu.pick("chapterIndex", 1);
        pickTrack(0);
        enterRace(false);
        waitStarted();
        final RaceScene r = race();
        // cars[1] is an opponent. It is placed on its final lap 200 units before the line, as
        // finishPlayer does for the player.
        final Car rival = ((Car[]) get(r, "cars"))[1];
        final long lap = ((Track) get(r, "track")).lapLength;
        onGame(() -> {
            rival.currentLap = r.lapsTotal;
            rival.lapArmed = true;
            rival.trackPosition = rival.previousPosition = lap - (200L << 20);
        });
        Emu.waitFor(() -> rival.finished, 5000);
        // The player finishes only after the rival has, so it places second and the race is a
        // loss.
        finishPlayer();
        toResults();
        assertFalse(RaceScene.playerWon);
        assertEquals(money, RacingCanvas.money);
        assertEquals(best, RacingCanvas.rankingTimes[0]);
        // A lost lap race pays nothing and leaves the best ranking time as it was.
        assertEquals(0L, Emu.get("raceReward"));
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.menu(7), 10000);
    }

    @Test
    public void j_hiddenCanvasPausesTheRaceUntilAKey() throws Exception {
        Emu.pick("chapterIndex", 1);
        pickTrack(0);
        enterRace(false);
        waitStarted();
        final Car player = race().player;
        // hideNotify on the event thread switches to screen 96. The race clock stays frozen there
        // until any key returns to screen 2.
        onGame(() -> MainMidlet.canvas.hideNotify());
        assertEquals(96, Emu.num("screenId"));
        int clock = player.raceClock;
        Thread.sleep(500);
        assertEquals(clock, player.raceClock);
        Emu.key('5');
        Emu.waitUntil("screenId", 2, 1000);
        Emu.waitFor(() -> player.raceClock > clock, 1000);
        // Not during a network request, nor when one of the game's forms hides the canvas.
        GameData.busy = true;
        onGame(() -> MainMidlet.canvas.hideNotify());
        GameData.busy = false;
        assertEquals(2, Emu.num("screenId"));
        Field formClosed = RacingCanvas.class.getDeclaredField("ignoreNextHide");
        formClosed.setAccessible(true);
        formClosed.setBoolean(null, true);
        onGame(() -> MainMidlet.canvas.hideNotify());
        assertEquals(2, Emu.num("screenId"));
    }

    @Test
    public void k_pauseMenuResumesRestartsAndQuits() throws Exception {
        // This continues in the lap race j_ left running. SOFT1 opens the pause menu, which also
        // stops the clock.
        RaceScene first = race();
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("subMenuMode", 1, 1000);
        int clock = first.player.raceClock;
        Thread.sleep(300);
        assertEquals(clock, first.player.raceClock);
        Emu.key(Emu.FIRE);
        Emu.waitUntil("subMenuMode", 0, 3000);
        Emu.waitFor(() -> first.player.raceClock > clock, 1000);
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("subMenuMode", 1, 1000);
        // Sound and phone, then help; back returns to the pause menu each time.
        Emu.pick("selectedIndex", 2);
        Emu.waitUntil("settingsMode", 1, 3000);
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("settingsMode", 0, 1000);
        Emu.pick("selectedIndex", 3);
        Emu.waitUntil("settingsMode", 2, 3000);
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("settingsMode", 0, 1000);
        // Restart: back on its confirm returns to the pause menu, confirm reloads the race.
        Emu.pick("selectedIndex", 1);
        Emu.waitUntil("settingsMode", 3, 3000);
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("settingsMode", 0, 1000);
        // The cursor is still on the restart row, so FIRE reopens its confirm. The second FIRE
        // reloads the race as a new RaceScene.
        Emu.key(Emu.FIRE);
        Emu.waitUntil("settingsMode", 3, 3000);
        Emu.key(Emu.FIRE);
        enterRace(false);
        waitStarted();
        assertNotSame(first, race());
        // Quit to the main menu after its confirm.
        long money = RacingCanvas.money;
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("subMenuMode", 1, 1000);
        Emu.pick("selectedIndex", 4);
        Emu.waitUntil("settingsMode", 3, 3000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.menu(1), 10000);
        // Quitting from the pause menu returns to the main menu with game type 0 and the money
        // unchanged.
        assertEquals(0, RaceScene.gameType);
        assertEquals(money, RacingCanvas.money);
    }
}
