/*
 * Drives each main-menu job through the emulator harness on one run of the game, and the fixed
 * name order (a_ to s_) makes the tests one session. Each test relies on the save and the screen
 * the one before it left. d_ saves a nickname, so e_ and f_ see a save. h_ to k_ go on through the
 * garage and upgrade screens without reopening them. r_ leaves the page that s_ confirms, so s_,
 * which ends the MIDlet, has to run last. The helpers send keys, then poll game fields by name
 * until the expected menu mode shows.
 */
package app.race2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.race.CarInfo;
import app.race.CarManager;
import app.race.DialogScene;
import app.race.PartsManager;
import app.race.RaceScene;
import app.race.SaveManager;
import app.state.GameData;
import app.state.InputScreen;
import app.state.ScoreStore;
import engine.core.SoundPlayer;
import harness.Emu;
import main.MainMidlet;

/** Every menu job driven by keys, in order, on one start of the game (fresh save). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void reachMainMenu() throws Exception {
        // Starts the game once for the whole class, so nothing resets between tests and each one
        // starts from wherever the previous test stopped.
        Emu.startToMainMenu();
    }

    /**
     * Polls Emu.menu(mode) for up to 20 seconds, which is long enough for slide-outs and loading
     * screens to finish before the next key is sent.
     */
    private static void waitMode(int mode) throws InterruptedException {
        Emu.waitFor(() -> Emu.menu(mode), 20000);
    }

    /** Moves a menu cursor to the row and confirms; the row acts after its slide-out. */
    private static void pick(String cursor, int row, int mode) throws InterruptedException {
        Emu.pick(cursor, row);
        // When mode is the menu already shown, as for a cursor move inside the nickname or sound
        // page, this only waits until that mode reports again.
        waitMode(mode);
    }

    /** Types text into the shown form and presses its OK command, back to the canvas. */
    private static void enter(String form, String factory, String text) throws Exception {
        Form shown = (Form) Emu.get(form);
        // Text can only be set once the game has made this form the current Displayable, so this
        // waits up to 3 seconds for that.
        Emu.waitFor(() -> Display.getDisplay(GameCanvasBase.midlet).getCurrent() == shown, 3000);
        InputScreen screen = (InputScreen) Emu.get(factory);
        // okCommand is private to InputScreen, so it is read by reflection and commandAction
        // receives the screen's own OK command object.
        Field ok = InputScreen.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        // OK is pressed in finally, so the form is closed even if setting the text throws, and
        // later tests are not left sitting on a form.
        try {
            ((TextField) shown.get(0)).setString(text);
        } finally {
            screen.commandAction((Command) ok.get(screen), shown);
        }
        // Keys go to the canvas, so nothing more is sent until the canvas is current again.
        Emu.waitFor(() -> Display.getDisplay(GameCanvasBase.midlet).getCurrent() == MainMidlet.canvas, 3000);
    }

    /** From a race that is loading: any key through the loading screen, then pause, quit, confirm. */
    private static void leaveRace() throws InterruptedException {
        // subState 1 with loadProgress past 100 means the loading screen has finished filling and
        // is waiting for a key.
        Emu.waitFor(() -> Emu.num("subState") == 1 && Emu.num("loadProgress") > 100, 30000);
        // Each loop is capped (100, 100, 5 tries), so a flag that never changes ends the loop
        // instead of spinning forever.
        for (int i = 0; i < 100 && !(Boolean) Emu.get("trackLoaded"); i++) {
            Emu.key('5');
        }
        for (int i = 0; i < 100 && Emu.num("subMenuMode") == 0; i++) {
            Emu.key(Emu.SOFT1);
        }
        // Row 4 is the quit row of the pause menu, and at most five UP presses reach it from any
        // starting row.
        for (int i = 0; i < 5 && Emu.num("selectedIndex") != 4; i++) {
            Emu.key(Emu.UP);
        }
        Emu.key(Emu.FIRE);
        // settingsMode 3 is the confirm page; the second FIRE accepts it and returns to main-menu
        // mode 1.
        Emu.waitUntil("settingsMode", 3, 5000);
        Emu.key(Emu.FIRE);
        waitMode(1);
    }

    @Test
    public void a_continueOnAFirstRunShowsNoRecordUntilAnyKey() throws Exception {
        // With no save, Continue keeps mode 1 and only raises the noRecordShown notice.
        pick("selectedIndex", 1, 1);
        Emu.waitFor(() -> (Boolean) Emu.get("noRecordShown"), 3000);
        Emu.key('9');
        // The notice clears on the key itself, so no wait is needed before this check.
        assertFalse((Boolean) Emu.get("noRecordShown"));
        assertEquals(1, Emu.num("menuMode"));
    }

    @Test
    public void b_startOnAFirstRunRunsThePracticeRace() throws Exception {
        // With no save, Start runs a practice race: track 1, car 0, game type 0, and car 0's first
        // part set to the last of partLevelNum levels.
        pick("selectedIndex", 0, 1);
        Emu.waitUntil("screenId", 2, 5000);
        assertEquals(1, Emu.num("trackIndex"));
        assertEquals(0, RacingCanvas.playerCarIndex);
        assertEquals(0, RaceScene.gameType);
        assertEquals(PartsManager.partLevelNum - 1, CarManager.carInfos[0].upgradeLevels[0]);
        leaveRace();
    }

    @Test
    public void c_aShortNicknameIsRefused() throws Exception {
        // Row 2 opens the nickname page (mode 20). Picking row 1 there without a stored name
        // raises nicknameState 1, and '9' closes that notice.
        pick("selectedIndex", 2, 20);
        pick("selectedIndex", 1, 20);
        Emu.waitUntil("nicknameState", 1, 2000);
        Emu.key('9');
        Emu.waitUntil("nicknameState", 0, 2000);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        // "ab" has two characters and is turned down, while the three-character "ab1" in d_ is
        // accepted. The proof is that after OK the cursor is on row 1 and confirming it raises the
        // same no-name notice again.
        enter("nicknameForm", "nicknameFormFactory", "ab");
        assertEquals(1, Emu.num("selectedIndex"));
        Emu.key(Emu.FIRE);
        Emu.waitUntil("nicknameState", 1, 2000);
        Emu.key('9');
        Emu.waitUntil("nicknameState", 0, 2000);
        Emu.key(Emu.SOFT2);
        waitMode(1);
    }

    @Test
    public void d_aValidNicknameSavesAndStartsThePrologue() throws Exception {
        pick("selectedIndex", 2, 20);
        Emu.key(Emu.FIRE);
        // On entering mode 20 the cursor is on row 0, so FIRE opens the form right away. After OK
        // the cursor moves to row 1, and the next FIRE starts the prologue.
        enter("nicknameForm", "nicknameFormFactory", "ab1");
        Emu.key(Emu.FIRE);
        Emu.waitUntil("screenId", 2, 5000);
        assertEquals(1, RaceScene.gameType);
        assertEquals(8, RaceScene.playerSlot);
        // The name in memory is cleared and reloaded from ScoreStore, which proves "ab1" was
        // written to storage and not only kept in the field.
        GameData.playerName = "";
        ScoreStore.loadScores();
        assertEquals("ab1", GameData.playerName);
        leaveRace();
    }

    @Test
    public void e_newGameOverASaveAsksFirst() throws Exception {
        // Clearing firstRun makes the menu behave as if a save exists, so New Game now asks before
        // going on.
        RacingCanvas.firstRun = false;
        pick("selectedIndex", 2, 1);
        Emu.waitFor(() -> (Boolean) Emu.get("showingConfirm"), 3000);
        // Back on the confirm cancels and stays in mode 1. FIRE accepts and goes on to the
        // nickname page, mode 20.
        Emu.key(Emu.SOFT2);
        waitMode(1);
        assertFalse((Boolean) Emu.get("showingConfirm"));
        pick("selectedIndex", 2, 1);
        Emu.waitFor(() -> (Boolean) Emu.get("showingConfirm"), 3000);
        Emu.key(Emu.FIRE);
        waitMode(20);
        Emu.key(Emu.SOFT2);
        waitMode(1);
    }

    @Test
    public void f_startWithASaveRunsAQuickRace() throws Exception {
        // With a save, Start runs a quick race: game type 0, no story slot (savedSlot -1), on an
        // unlocked track with a purchased car.
        pick("selectedIndex", 0, 1);
        Emu.waitUntil("screenId", 2, 5000);
        assertEquals(0, RaceScene.gameType);
        assertEquals(-1, RaceScene.savedSlot);
        assertTrue(RacingCanvas.trackUnlocked[Emu.num("trackIndex")]);
        assertTrue(CarManager.carInfos[RacingCanvas.playerCarIndex].purchased);
        leaveRace();
    }

    @Test
    public void g_storyMenuRowsOpenTheirScreens() throws Exception {
        // Story rows: 0 and 1 both open track select (mode 11) but set game type 1/race mode 3 and
        // game type 2/race mode 0. Row 2 opens the garage (8), row 3 the upgrades (9), and row 4
        // returns to the main menu (1).
        pick("selectedIndex", 1, 7);
        pick("chapterIndex", 0, 11);
        assertEquals(1, RaceScene.gameType);
        assertEquals(3, RaceScene.raceMode);
        Emu.key(Emu.SOFT2);
        waitMode(7);
        pick("chapterIndex", 1, 11);
        assertEquals(2, RaceScene.gameType);
        assertEquals(0, RaceScene.raceMode);
        Emu.key(Emu.SOFT2);
        waitMode(7);
        pick("chapterIndex", 2, 8);
        Emu.key(Emu.SOFT2);
        waitMode(7);
        pick("chapterIndex", 3, 9);
        Emu.key(Emu.SOFT2);
        waitMode(7);
        pick("chapterIndex", 4, 1);
        pick("selectedIndex", 1, 7);
        Emu.key(Emu.SOFT2);
        waitMode(1);
    }

    @Test
    public void h_garageRefusesALockedCarAndShortMoney() throws Exception {
        pick("selectedIndex", 1, 7);
        pick("chapterIndex", 2, 8);
        // Car 1 is still locked, so FIRE opens no purchase dialog.
        Emu.key(Emu.RIGHT);
        assertEquals(1, Emu.num("carIndex"));
        assertFalse(CarManager.carInfos[1].unlocked);
        Emu.key(Emu.FIRE);
        assertFalse((Boolean) Emu.get("purchaseDialog"));
        CarManager.carInfos[1].unlocked = true;
        // i_ shows the price is 8000 (9000 becomes 1000), so 7999 is one short. The dialog opens
        // but reports failure and leaves the money as it was.
        RacingCanvas.money = 7999;
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> (Boolean) Emu.get("purchaseDialog"), 2000);
        assertFalse((Boolean) Emu.get("purchaseSucceeded"));
        assertFalse(CarManager.carInfos[1].purchased);
        assertEquals(7999, RacingCanvas.money);
        Emu.key('9');
        assertFalse((Boolean) Emu.get("purchaseDialog"));
    }

    @Test
    public void i_garageBuysPaintsAndSelectsACar() throws Exception {
        // Continues on the garage with car 1 still selected from h_. The purchase takes 9000 down
        // to 1000.
        RacingCanvas.money = 9000;
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> (Boolean) Emu.get("purchaseSucceeded"), 2000);
        assertTrue(CarManager.carInfos[1].purchased);
        assertEquals(1000, RacingCanvas.money);
        Emu.key('9');
        Emu.key(Emu.DOWN);
        assertEquals(1, Emu.num("paintIndex"));
        Emu.key(Emu.FIRE);
        waitMode(7);
        // Confirming the paint returns to the story menu and sets DialogScene.choice and car 1's
        // paint index to 1.
        assertEquals(1, DialogScene.choice);
        assertEquals(1, CarManager.carInfos[1].paintIndex);
        // The fields in memory are zeroed, then isFirstRun() loads them back from the save.
        // Getting the bought values back proves the purchase was saved.
        RacingCanvas.money = 0;
        DialogScene.choice = 0;
        CarManager.carInfos[1].purchased = false;
        CarManager.carInfos[1].paintIndex = 0;
        assertFalse(SaveManager.isFirstRun());
        assertEquals(1000, RacingCanvas.money);
        assertEquals(1, DialogScene.choice);
        assertTrue(CarManager.carInfos[1].purchased);
        assertEquals(1, CarManager.carInfos[1].paintIndex);
    }

    @Test
    public void j_upgradesRefuseAClosedLevelAndShortMoney() throws Exception {
        pick("chapterIndex", 3, 9);
        // The part row wraps around: RIGHT from 0 gives 1, and LEFT twice from 1 gives partNum -
        // 1. The RIGHT that follows wraps back to row 0 before DOWN picks column 1.
        Emu.key(Emu.RIGHT);
        assertEquals(1, Emu.num("partRow"));
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        assertEquals(PartsManager.partNum - 1, Emu.num("partRow"));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.DOWN);
        assertEquals(1, Emu.num("partColumn"));
        assertFalse(PartsManager.parts[0][1].isOpen);
        // Part [0][1] is not open, so FIRE shows no dialog and the 1000 left from i_ stays
        // unchanged.
        Emu.key(Emu.FIRE);
        assertFalse((Boolean) Emu.get("purchaseDialog"));
        assertEquals(1000, RacingCanvas.money);
        PartsManager.parts[0][1].isOpen = true;
        // k_ shows the price is 300 (400 becomes 100), so 299 is one short.
        RacingCanvas.money = 299;
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> (Boolean) Emu.get("purchaseDialog"), 2000);
        assertFalse((Boolean) Emu.get("purchaseSucceeded"));
        assertFalse(PartsManager.parts[0][1].isUnlocked);
        assertEquals(299, RacingCanvas.money);
        Emu.key('9');
    }

    @Test
    public void k_upgradesBuyThenInstallALevel() throws Exception {
        RacingCanvas.money = 400;
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> (Boolean) Emu.get("purchaseSucceeded"), 2000);
        assertTrue(PartsManager.parts[0][1].isUnlocked);
        assertEquals(100, RacingCanvas.money);
        Emu.key('9');
        CarInfo car = CarManager.carInfos[1];
        int nitro = car.stats[2];
        // A second FIRE on the bought level installs it. upgradeLevels[0] becomes 1, and stats[2]
        // grows by that part's effects[2].
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> car.upgradeLevels[0] == 1, 2000);
        assertEquals(nitro + PartsManager.parts[0][1].effects[2], car.stats[2]);
        // These are zeroed and reloaded through isFirstRun() as in i_, to show the purchase and
        // the install were both saved.
        RacingCanvas.money = 0;
        car.stats[2] = 0;
        car.upgradeLevels[0] = 0;
        PartsManager.parts[0][1].isUnlocked = false;
        assertFalse(SaveManager.isFirstRun());
        assertEquals(100, RacingCanvas.money);
        assertEquals(nitro + PartsManager.parts[0][1].effects[2], car.stats[2]);
        assertEquals(1, car.upgradeLevels[0]);
        assertTrue(PartsManager.parts[0][1].isUnlocked);
        Emu.key(Emu.SOFT2);
        waitMode(7);
    }

    @Test
    public void l_trackSelectSkipsALockedTrackAndStartsAnOpenOne() throws Exception {
        pick("chapterIndex", 0, 11);
        // Track 1 is locked, so FIRE leaves the game on screen 1, mode 11, after 200 ms.
        Emu.key(Emu.RIGHT);
        assertEquals(1, Emu.num("trackMenuIndex"));
        assertFalse(RacingCanvas.trackUnlocked[1]);
        Emu.key(Emu.FIRE);
        Thread.sleep(200);
        assertEquals(1, Emu.num("screenId"));
        assertEquals(11, Emu.num("menuMode"));
        // Three RIGHT presses take index 1 to 2, then 3, then 0, so the track menu has four
        // entries and wraps around.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(0, Emu.num("trackMenuIndex"));
        // LEFT from 0 wraps to 3, and the RIGHT after it goes back to track 0, the open one.
        Emu.key(Emu.LEFT);
        assertEquals(3, Emu.num("trackMenuIndex"));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        Emu.waitUntil("screenId", 2, 5000);
        assertEquals(0, Emu.num("trackIndex"));
        assertEquals(1, RaceScene.gameType);
        leaveRace();
    }

    @Test
    public void m_rankingsLocalTabSwitchesAndReturns() throws Exception {
        // Row 4 opens the rankings (mode 2) on tab 0. RIGHT and LEFT switch between the local tabs
        // 0 and 1.
        pick("selectedIndex", 4, 2);
        assertEquals(0, Emu.num("rankingTab"));
        Emu.key(Emu.RIGHT);
        assertEquals(1, Emu.num("rankingTab"));
        Emu.key(Emu.LEFT);
        assertEquals(0, Emu.num("rankingTab"));
        Emu.key(Emu.SOFT2);
        waitMode(1);
    }

    @Test
    public void n_soundOnOffAndPhoneEntry() throws Exception {
        // On the sound page (mode 3), row 0 turns sound on and row 1 turns it off, and each
        // returns to the main menu.
        pick("selectedIndex", 5, 3);
        Emu.key(Emu.FIRE);
        waitMode(1);
        assertTrue(SoundPlayer.enabled);
        pick("selectedIndex", 5, 3);
        pick("selectedIndex", 1, 1);
        assertFalse(SoundPlayer.enabled);
        pick("selectedIndex", 5, 3);
        pick("selectedIndex", 2, 3);
        // The typed number is stored in RacingCanvas.savedPhone, and the page comes back with its
        // cursor on row 3.
        enter("phoneForm", "phoneFormFactory", "13800138000");
        assertEquals("13800138000", RacingCanvas.savedPhone);
        assertEquals(3, Emu.num("selectedIndex"));
        Emu.key(Emu.SOFT2);
        waitMode(1);
    }

    @Test
    public void o_helpTurnsThreePages() throws Exception {
        // Help has three pages and wraps both ways: RIGHT from 2 goes to 0 and LEFT from 0 goes to
        // 2.
        pick("selectedIndex", 6, 4);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(2, Emu.num("pageIndex"));
        Emu.key(Emu.RIGHT);
        assertEquals(0, Emu.num("pageIndex"));
        Emu.key(Emu.LEFT);
        assertEquals(2, Emu.num("pageIndex"));
        Emu.key(Emu.SOFT2);
        waitMode(1);
        // Leaving help resets the page to 0, so help opens on its first page next time.
        assertEquals(0, Emu.num("pageIndex"));
    }

    @Test
    public void p_aboutLeavesOnlyByBack() throws Exception {
        pick("selectedIndex", 7, 5);
        // FIRE does nothing on the About page (mode 5); only SOFT2 leaves it.
        Emu.key(Emu.FIRE);
        assertEquals(5, Emu.num("menuMode"));
        Emu.key(Emu.SOFT2);
        waitMode(1);
    }

    @Test
    public void q_exitConfirmBackReturnsToTheMenu() throws Exception {
        pick("selectedIndex", 3, 1);
        // Row 3 does not change the menu mode. It switches to screen 12, the exit confirm.
        Emu.waitUntil("screenId", 12, 5000);
        Emu.key(Emu.SOFT2);
        waitMode(1);
    }

    /** On this page the keys are the other way round, as the code's comment says. */
    @Test
    public void r_moreGamesConfirmPage() throws Exception {
        pick("selectedIndex", 8, 6);
        Emu.key(Emu.FIRE);
        waitMode(1);
        pick("selectedIndex", 8, 6);
        // FIRE here returns to the main menu. SOFT2 moves on to mode 102, which s_ then confirms.
        Emu.key(Emu.SOFT2);
        waitMode(102);
    }

    @Test
    public void s_moreGamesPageConfirmEndsTheMidlet() throws Exception {
        // The current MIDlet is kept so the test can see that a different one (or none) is current
        // once the game has ended.
        Object game = MIDletBridge.getCurrentMIDlet();
        // No release: the MIDlet may already be gone by then.
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 3000);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
