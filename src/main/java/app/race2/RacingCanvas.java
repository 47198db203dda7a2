package app.race2;

import app.race.AwardManager;
import app.race.CarInfo;
import app.race.CarManager;
import app.race.ConfigLoader;
import app.race.DialogScene;
import app.race.MissionData;
import app.race.PartInfo;
import app.race.PartsManager;
import app.race.Particles;
import app.race.PauseMenu;
import app.race.RaceScene;
import app.race.SaveManager;
import app.race.TipsBox;

import app.state.GameData;
import app.state.InputScreen;
import app.state.ScoreStore;

import engine.util.CarSprite;
import engine.util.ConfigReader;
import engine.core.SoundPlayer;
import engine.io.ResourceLoader;
import engine.math.MathUtil;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Many screens share the image fields below: each image is loaded lazily when its field is null,
 * and the release steps drop it by assigning null, so a field may be null whenever its screen is
 * not active.
 */
public final class RacingCanvas extends GameCanvasBase {

    /**
     * Top-level screen: 0 boot, 1 menu hub, 2 race, 6 title, 9 results, 11 logo sequence, 12
     * game-channel exit prompt, 96 resume prompt. It starts at -1 and the constructor sets it to
     * 0, so the first render runs the boot step.
     */
    private byte screenId = -1;
    /**
     * Screen that restoreScreen enters once the current screen's subState 2 release step has run;
     * only changeScreen writes it.
     */
    private byte pendingScreen;
    /**
     * Phase of the current screen: 0 loads, 1 runs, 2 releases resources and then calls
     * restoreScreen. changeScreen sets it to 2, and each release step puts it back to 0 so the
     * next screen starts with its load step.
     */
    private byte subState = -1;
    /**
     * Player money, in the same units as car and part prices; purchases in this class subtract
     * only when money covers the full price.
     */
    public static long money = 0L;
    /**
     * Canvas size captured in the constructor; most layout positions are fractions or shifts of
     * these two values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Replaced during the boot render by Font.getFont(0, 1, 8), which in lcdui is FACE_SYSTEM,
     * STYLE_BOLD, SIZE_SMALL; fontHeight and charWidth are measured right after.
     */
    public static Font font = Font.getDefaultFont();
    public static int fontHeight;
    /**
     * Width of one CJK character in the current font, used as the right shift of unselected menu
     * rows and in label spacing.
     */
    public static int charWidth;
    /**
     * Cursor shared by the main menu (9 rows), the pause menu (5), the sound and phone menu (4)
     * and the nickname screen (2); beginScreen and loadSettingsImages reset it to 0 because the
     * row counts differ.
     */
    public int selectedIndex;
    /**
     * Percent shown by drawLoadingBar and drawLoadingScreen; 0 to 100 draws the bar, and any value
     * above 100 replaces the bar with a blinking press-key prompt.
     */
    private static int loadProgress = 0;
    /**
     * Random translation applied in render while shaking is on; its base and range come from
     * setShakeOffsets.
     */
    public static int shakeX;
    public static int shakeY;
    private static int shakeBaseX = 0;
    private static int shakeRangeX = 3;
    private static int shakeBaseY = 0;
    private static int shakeRangeY = 3;
    /**
     * When true, render translates by a random offset and does not clear the screen first; opening
     * the pause menu switches it off.
     */
    public static boolean shaking = false;
    /**
     * False while the pre-race loading text and story dialog are shown; update and render drive
     * the race scene only after it becomes true. resetRace clears it.
     */
    private boolean trackLoaded = false;
    /**
     * Number of title-screen updates between toggles of the press-key text.
     */
    private int blinkPeriod = 15;
    private boolean blinkVisible = true;
    private int scrollOffset = 0;
    private Image splashImage;
    private Image itemBackground;
    /**
     * Horizontal offset of the banner drawn by drawSlideBanner; callers set it to screenWidth
     * before showing a sub-menu so the banner slides in again. Field initializers run before the
     * constructor assigns screenWidth, so the very first instance starts from whatever screenWidth
     * held then.
     */
    private int slideOffset = RacingCanvas.screenWidth;
    /**
     * Pixels the banner moves per drawSlideBanner call.
     */
    private static int slideSpeed = 20;
    /**
     * arrowFlip and arrowFrame drive the 2-pixel jitter of drawBlinkingArrow; arrowFrame wraps at
     * 1000.
     */
    private boolean arrowFlip = false;
    private int arrowFrame = 0;
    /**
     * Sub-menu of screen 1: 1 main, 2 rankings, 3 sound and phone, 4 intro pages, 5 company info,
     * 6 leave-game question, 7 story menu, 8 garage, 9 upgrades, 11 track select, 20 nickname, 102
     * more-games page.
     */
    private byte menuMode;
    /**
     * Page of the intro pager, also used to index companyInfo; updateIntroPager resets it to 0
     * when the pager is left.
     */
    private int pageIndex;
    private static String[] introTitles = {"游戏简介：", "操控方式:", ""};
    /**
     * Intro bodies paired with introTitles by pageIndex; each '|' forces a line break in
     * drawWrappedText.
     */
    private static String[] introTexts = {"      一名普通的上海出租车司机，一辆最新式绿色环保车型，演绎当代上海都市风情。游戏场景采用3D制作，展现当今上海风貌，游戏中玩家随剧情将邂逅数位女郎，过关可以获得金钱更换车辆或进行车体升级。", "在直道时|按2键氮气加速|按4键向左平移|按6键向右平移|按8键使用刹车", "进入弯道后，如果时速达到一定程度|按1键或长按4键向左漂移|按3键或长按6键向右漂移|在漂移时|按4键向左平移|按6键向右平移|按左软键调出应用菜单|排行榜中按左右软键可以切换到网络排行榜"};
    /**
     * Company text for menuMode 5; its '|' characters become line breaks when drawn.
     */
    private static String[] companyInfo = {"运营公司：|示例互娱|工作室|客服电话：|000-00000000|客服邮箱：|service@studio.example|开发商：|示例互娱|工作室"};
    private static int unusedIndex = 0;
    /**
     * Track of the current or next race, 0 to 3. It selects the /s<trackIndex + 1> level files,
     * the per-track tables below, the loading caption in changeScreen and the best-time slot in
     * prepareResults.
     */
    private int trackIndex;
    private Image[] menuNormalImages = null;
    private Image[] menuSelectedImages = null;
    private Image arrowImage = null;
    /**
     * Layout of the nine main-menu rows: menuItemSpacing is the row pitch, menuItemX the row
     * centres that the slide-out animation moves left, and menuItemStartY the centre of row 0.
     */
    private int menuItemSpacing = 0;
    private int[] menuItemX = null;
    private int menuItemStartY = 0;
    /**
     * Frame counter of the slide-out animation shared by the main, story and pause menus; only one
     * runs at a time, and each puts it back to 0 when its animation ends.
     */
    private int slideFrame = 0;
    private Image continueDisabledImage = null;
    /**
     * True while the main menu shows the overwrite-save question instead of its rows.
     */
    private boolean showingConfirm = false;
    /**
     * Cursor of the five-row story menu; reset to 0 after each choice.
     */
    private byte chapterIndex = 0;
    private Image[] storyNormalImages = null;
    private Image[] storySelectedImages = null;
    private int storyItemSpacing = 0;
    private int[] storyItemX = null;
    private int storyItemStartY = 0;
    /**
     * Car (0 to 2) and paint (0 to 3) being browsed in the garage; they are written into
     * CarManager only when an owned car is confirmed.
     */
    private byte carIndex = 1;
    private byte paintIndex = 0;
    private Image garageBackground = null;
    private Image selectedDot = null;
    private Image unselectedDot = null;
    private Image sidebarImage = null;
    private Image statBarImage = null;
    private Image lockImage = null;
    private Image priceImage = null;
    /**
     * Purchase result popup shared by the garage and the upgrade screen; any key closes it, and
     * purchaseSucceeded picks between the success and not-enough-money text.
     */
    private boolean purchaseDialog = false;
    private boolean purchaseSucceeded = false;
    /**
     * Upgrade screen cursor: partRow is the part, partColumn its level, and partScroll the first
     * of at most six part icons on screen.
     */
    private byte partRow = 0;
    private byte partColumn = 0;
    private byte partScroll = 0;
    private Image lineImage = null;
    private Image repackImage = null;
    private Image partsCursorImage = null;
    private Image itemSelectedImage = null;
    private Image itemUnselectedImage = null;
    private Image partLockImage = null;
    private Image partSelectedImage = null;
    private Image dollarImage = null;
    /**
     * Per-stat change (three entries) that installing the selected level would make to the current
     * car's stats; computePartDeltas refreshes it after each cursor move or install.
     */
    private int[] partDeltas = null;
    /**
     * Cursor over the four tracks in the track-select menu.
     */
    private byte trackMenuIndex = 0;
    private Image[] trackImages = null;
    private Image trackFontImage = null;
    /**
     * During a race: 0 drives the race scene, 1 shows the pause menu.
     */
    private byte subMenuMode;
    private Image[] settingsImages = null;
    /**
     * Pause menu page: 0 item list, 1 sound and phone, 2 intro pages, 3 yes/no question.
     */
    private byte settingsMode;
    private int settingsItemSpacing = 0;
    private int[] settingsItemX = null;
    private int settingsItemStartY = 0;
    /**
     * Action of a confirmed settingsMode 3 question: 0 restarts the race, 1 returns to the main
     * menu; confirmText is the question text drawn for it.
     */
    private int confirmAction = 0;
    private String confirmText = null;
    private Image statisticsImage = null;
    private Image failImage = null;
    private Image winImage = null;
    private Image[] cupImages = null;
    /**
     * Race statistics copied by fetchRaceStats when the race ends and shown on the results screen;
     * raceReward is computed in prepareResults.
     */
    private int raceWrecks = 0;
    private int raceOvertakes = 0;
    private int raceNitroCount = 0;
    private int raceDriftTime = 0;
    private long raceReward = 0L;
    /**
     * Results page: 0 statistics, 1 newly opened car and parts, 2 scrolling epilogue after a story
     * win on track 3.
     */
    private int resultMode = 0;
    /**
     * Car opened by the last story win, or -1 for none; results page 1 shows it as a 1-based
     * number.
     */
    private int unlockedCarIndex = -1;
    /**
     * Pairs of (part row, part level) opened by the last story win; a row of -1 marks an empty
     * pair.
     */
    private int[] unlockedPartsList = null;
    private String[] statLabels = {"时间", "超车次数", "粒子喷射", "漂移时间", "金钱奖励"};
    private Image loadBackImage = null;
    private Image loadFrontImage = null;
    /**
     * Frame counter for blinking prompts: text shows while blinkCounter % 30 is 15 to 29, so for
     * 15 of every 30 draws, and the counter wraps at 50000.
     */
    private int blinkCounter = 0;
    private int dialogStep = 0;
    /**
     * Screen that the resume prompt (screen 96) returns to; written by hideNotify.
     */
    private static byte savedScreen;
    /**
     * True until the opening story race is won with gameType 1. While set, the continue row of the
     * main menu shows a popup instead, the reward row of the results is hidden, and race times use
     * the limit at trackTimeLimits[0].
     */
    public static boolean firstRun = true;
    /**
     * Soft-key images drawn by drawSoftKeys; loadOverlayImages makes the Alt fields point to the
     * same two images.
     */
    private Image okButtonImage;
    private Image okButtonAltImage;
    private Image exitButtonImage;
    private Image exitButtonAltImage;
    private Image backgroundImage;
    private Image itemUnselectedBg;
    private Image itemSelectedBg;
    private Image itemBack1;
    private Image itemBack2;
    /**
     * Time of the last race in the millisecond units that drawTime formats; in raceMode 3 it is
     * the time limit minus the player's clock.
     */
    private int raceTime = 0;
    /**
     * Copy of the session's lap times, one entry per lap, taken when the race ends.
     */
    private int[] raceResultTimes = null;
    /**
     * Deferred confirm and back presses: input handlers set them and return, and the next update
     * performs the action. Because keyFire stays set, the slide-out animations can run over
     * several updates before the chosen item acts.
     */
    private boolean keyFire = false;
    private boolean keyBack = false;
    /**
     * Title-screen frame counter for the blinking prompt; reset at 1000 and on leaving the title.
     */
    private int idleCounter = 0;
    private int menuIdleCounter = 0;
    private int raceStepCounter = 0;
    /**
     * Race scene and the session built from the level data by loadRace; resetRace drops both.
     */
    private RaceScene raceHandler = null;
    private PauseMenu raceSession = null;
    /**
     * Car config numbers for the player and for the opponents; loadRace makes opponentCarIndex
     * equal to playerCarIndex.
     */
    public static int playerCarIndex = 0;
    public static int opponentCarIndex = 0;
    /**
     * Opponent and lap counts per track, indexed by trackIndex. loadRace reads only the first
     * trackCarCounts[trackIndex] entries of a trackOpponentSpeeds row.
     */
    private int[] trackCarCounts = {5, 5, 5, 5, 5, 5, 5, 5};
    /**
     * Laps per track, written to raceParams[0] by loadRace.
     */
    private int[] trackLapCounts = {3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Base speed of each opponent, one row per track; loadRace copies the first
     * trackCarCounts[trackIndex] values of the row and raises one randomly chosen opponent by one.
     */
    private int[][] trackOpponentSpeeds = { {4, 4, 4, 4, 4, 4, 4, 4}, {5, 5, 5, 5, 5, 5, 5, 5}, {7, 7, 7, 7, 7, 7, 7, 7}, {8, 8, 8, 8, 8, 8, 8, 8}, {6, 6, 6, 6, 6, 6, 6, 6}, {7, 7, 7, 7, 7, 7, 7, 7}, {6, 6, 6, 6, 6, 6, 6, 6}, {6, 6, 6, 6, 6, 6, 6, 6}, {6, 6, 6, 6, 6, 6, 6, 6}};
    /**
     * Track unlock state restored by resetSaveData: only the first track open.
     */
    private static boolean[] defaultUnlocked = {true, false, false, false};
    /**
     * Best story-mode (gameType 1) time per track, or -1 when none; drawTrackSelect shows the
     * track's limit minus this value as time left.
     */
    public static int[] bestTimes = {-1, -1, -1, -1};
    /**
     * Open tracks; a story win on track t opens track (t + 1) % 4.
     */
    public static boolean[] trackUnlocked = {true, false, false, false};
    /**
     * Text anchors for drawWrappedText: 20 is TOP|LEFT and 17 is TOP|HCENTER in lcdui Graphics.
     */
    private static int anchorTopLeft = 20;
    private static int anchorTopCenter = 17;
    /**
     * One-update requests raised by key presses: in the logo sound question they turn music on or
     * off, and on the more-games page they open the game-channel page or quit.
     */
    private static boolean splashMusicRequested = false;
    private static boolean splashMusicStopRequested = false;
    /**
     * Set once the game-channel page has been requested; hideNotify also destroys the game while
     * it is set.
     */
    private boolean moreGameOpened = false;
    private Image[] splashFrames;
    /**
     * Logo sequence phase: 0 title logo for one second, 1 sound question, 2 logo pieces slide
     * down, 3 letter animation, 4 loading bar with intro text.
     */
    private byte splashPhase;
    /**
     * Top-left corner of the centred logo background, and how far the logo pieces have slid down
     * in phase 2 (0 to 40).
     */
    private short splashX;
    private short splashY;
    private short splashOffset;
    /**
     * Per letter A, B and C: whether it still cycles through frames 0 to 2, and its current frame.
     */
    private boolean logoWobbleA;
    private boolean logoWobbleB;
    private boolean logoWobbleC;
    private byte logoFrameA;
    private byte logoFrameB;
    private byte logoFrameC;
    /**
     * Update count in phase 3; the letters stop cycling at 10, 20 and 30, and phase 4 starts after
     * 60.
     */
    private short splashTimer;
    private long splashStartTime;
    /**
     * Vertical offset of each stopped letter; it falls 20 per update and then climbs back 2 at a
     * time until it rests at 80.
     */
    private short logoYA;
    private short logoYB;
    private short logoYC;
    /**
     * Geometry of the phase-4 bar; progressWidth grows one pixel per update until it spans the
     * inner width of the box.
     */
    private short progressWidth;
    private short progressX;
    private short progressY;
    private short progressHeight;
    private String loadingText;
    private static String creditsText = "     第41届世界博览会于2010年5月1日至10月31日期间，在中国上海市举行。此次世博会也是由中国举办的首届世界博览会。上海世博会以“城市，让生活更美好”（Better City, Better Life）为主题，总投资达450亿人民币，创造了世界博览会史上最大规模记录。";
    private Image moreGameBackground;
    private Image moreGameButtonImage;
    /**
     * Three lines of text drawn centred on the more-games page.
     */
    private String[] moreGameLinks;
    private String exitConfirmText = "你确定要访问游戏频道并退出游戏吗？";
    /**
     * Screen restored when the game-channel exit prompt is cancelled.
     */
    private byte exitReturnScreen = -1;
    /**
     * Native input forms for the phone number and the nickname, created once during boot through
     * InputScreen.
     */
    private InputScreen phoneFormFactory = null;
    private Form phoneForm = null;
    private InputScreen nicknameFormFactory = null;
    private Form nicknameForm = null;
    /**
     * Rows of the sound and phone menu; index 2 is the phone box, drawn separately, so its label
     * is empty.
     */
    private String[] soundMenuItems = {"打开声音", "关闭声音", "", "提交手机号"};
    /**
     * Phone submit flow: 0 menu, 1 waiting for the connection, 2 success, 3 failure, 4 number not
     * 11 characters long.
     */
    private static int submitState = 0;
    /**
     * Number being edited in the phone menu; it becomes GameData.phoneNumber only after a
     * successful submit.
     */
    public static String savedPhone = "";
    /**
     * Set before a native form is shown so the hideNotify caused by that form does not pause the
     * game.
     */
    private static boolean ignoreNextHide = false;
    /**
     * Rankings view: tab 0 local, 1 network. rankingSubTab steps the network view through 0 list,
     * 1 connecting, 2 success, 3 failure, 4 waiting for confirm to leave, 5 phone-number prompt.
     */
    private int rankingTab = 0;
    private int rankingSubTab = 0;
    /**
     * Nickname screen rows (name box, submit) and its state: 0 editing, 1 showing the
     * three-character warning.
     */
    private String[] nicknameItems = {"", "提交"};
    private int nicknameState = 0;
    private Image confirmImage;
    /**
     * Best time per track from gameType 2 wins, or -1; drawTrackSelect shows it when not in story
     * mode.
     */
    public static int[] rankingTimes = {-1, -1, -1, -1};
    /**
     * Popup on the main menu shown when continue is chosen during the first run; any key closes
     * it.
     */
    private boolean noRecordShown = false;

    static {
        String[] modeNames = {"竞速赛", "单圈计时赛", "毁灭赛"};
        String[] stageNames = {"潜龙升天", "十面埋伏", "冰城踏雪", "阳春三月", "燃烧战车", "钢铁都市", "横扫千军", "千钧一发"};
    }

    /**
     * Requests a switch to newScreen. From any screen but the boot screen it records the target
     * and sets subState 2, so the current screen frees its resources and restoreScreen then enters
     * newScreen at subState 0; from screen 0 it switches at once. For a race on tracks 0 to 3 it
     * also sets the caption and subtitle that drawLoadingScreen shows.
     */
    private void changeScreen(byte newScreen) {
        if (screenId != 0) {
            pendingScreen = newScreen;
            subState = 2;
        } else {
            screenId = newScreen;
            subState = 0;
        }
        // Pre-race facts for each track; any other track index keeps the previous caption and
        // subtitle.
        if (newScreen == 2) {
            switch (trackIndex) {
                case 0: {
                    DialogScene.caption = "参加国家和组织最多";
                    DialogScene.subtitle = "报名参加上海世博会的国家和国际组织已有240多个，为历届世博会之最，超过了2000年汉诺威世博会172个国家和国际组织参展的最高纪录，将吸引全世界数以千万计的观众前来参观。";
                    return;
                }
                case 1: {
                    DialogScene.caption = "首次同步推出网上世博会";
                    DialogScene.subtitle = "上海世博会开创性地推出“网上中国2010年上海世博会”，充分利用和借助互联网实现实体世博会和网上世博会的有机联动，目前已经有170多个国家和国际组织确认参展网上世博会。";
                    return;
                }
                case 2: {
                    DialogScene.caption = "世界最大单体太阳能屋面";
                    DialogScene.subtitle = "上海世博会主题馆屋面太阳能板面积达3万多平方米，是目前世界最大单体面积太阳能屋面，年发电量280万度，相当于上海4500多居民一年用电量，每年减少二氧化碳排放量约2800吨。";
                    return;
                }
                case 3: {
                    DialogScene.caption = "世界面积最大的生态绿墙";
                    DialogScene.subtitle = "上海世博会主题馆外立面的5000平方米生态绿墙为世界面积最大的生态绿墙。也是展馆节能的一大标志。绿化隔热外墙在夏季将有效阻隔辐射，使外墙表面附近的空气温度降低。";
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Enters the screen recorded by changeScreen; every caller sets subState to 0 first, so the
     * new screen starts with its load step.
     */
    private void restoreScreen() {
        screenId = pendingScreen;
    }

    /**
     * Stores the canvas size before any layout is computed, starts at screen 0, whose render
     * performs the one-time boot, and prepares sound at full volume.
     */
    public RacingCanvas(MIDlet midlet) {
        super(midlet);
        new Random();
        screenWidth = getWidth();
        screenHeight = getHeight();
        screenId = 0;
        SoundPlayer.init();
        SoundPlayer.setVolume(100);
    }

    /**
     * Switches between sub-menus of screen 1 without unloading: images stay loaded, the cursor
     * resets to 0, and pending keys are consumed so the press that opened the sub-menu does not
     * act inside it.
     */
    private void beginScreen(byte screenType) {
        screenId = 1;
        selectedIndex = 0;
        menuMode = screenType;
        GameCanvasBase.consumeKeys();
    }

    /**
     * Advances one frame of the current screen. The nested switches mirror those in render, so
     * each combination of screenId, subState and mode has one input handler here and one drawer
     * there.
     */
    protected final void update() {
        switch (screenId) {
            case 1: {
                switch (subState) {
                    // Menu load step: fills each menu, garage, upgrade and track image that is
                    // still null, reporting progress through setProgress, which requests a repaint
                    // of the loading bar between groups.
                    case 0: {
                        setProgress(0);
                        if (itemUnselectedBg == null) {
                            itemUnselectedBg = loadImage("item_unSelected.png");
                        }
                        if (itemSelectedBg == null) {
                            itemSelectedBg = loadImage("item_Selected.png");
                        }
                        if (itemBack1 == null) {
                            itemBack1 = loadImage("itemback1.png");
                        }
                        if (itemBack2 == null) {
                            itemBack2 = loadImage("itemback2.png");
                        }
                        setProgress(10);
                        if (backgroundImage == null) {
                            backgroundImage = loadImage("bacground.png");
                        }
                        if (arrowImage == null) {
                            arrowImage = loadImage("arrow.png");
                        }
                        if (itemBackground == null) {
                            itemBackground = loadImage("itemback.png");
                        }
                        // confirmImage has no null check, so each pass through this step loads it
                        // again.
                        confirmImage = loadImage("LOGO/areyousure.png");
                        setProgress(20);
                        if (menuNormalImages == null) {
                            menuNormalImages = new Image[9];
                        }
                        if (menuSelectedImages == null) {
                            menuSelectedImages = new Image[9];
                        }
                        for (int i = 0; i < menuNormalImages.length; ++i) {
                            if (menuNormalImages[i] != null) continue;
                            // Row 1 uses p1.png and p0.png instead of the menuword series for its
                            // two images.
                            if (i == 1) {
                                menuNormalImages[i] = RacingCanvas.loadImage("p1.png");
                                continue;
                            }
                            menuNormalImages[i] = RacingCanvas.loadImage(new StringBuffer().append("menuword_unse").append(i).append(".png").toString());
                        }
                        for (int i = 0; i < menuSelectedImages.length; ++i) {
                            if (menuSelectedImages[i] != null) continue;
                            if (i == 1) {
                                menuSelectedImages[i] = RacingCanvas.loadImage("p0.png");
                                continue;
                            }
                            menuSelectedImages[i] = RacingCanvas.loadImage(new StringBuffer().append("menuword_se").append(i).append(".png").toString());
                        }
                        continueDisabledImage = RacingCanvas.loadImage("unContinue.png");
                        // Row pitch is the highlight height plus a third: a 24-pixel highlight
                        // gives 24 + 8 = 32.
                        menuItemSpacing = itemSelectedBg.getHeight() + itemSelectedBg.getHeight() / 3;
                        menuItemX = new int[9];
                        for (int i = 0; i < 9; ++i) {
                            menuItemX[i] = RacingCanvas.screenWidth >> 1;
                        }
                        // Centres the nine rows vertically: with screenHeight 320 and spacing 32,
                        // (320 - 288) >> 1 = 16 plus 16 puts row 0 at 32 and row 8 at 288. These
                        // are row centres because rows are drawn with anchor 3, HCENTER|VCENTER.
                        menuItemStartY = (RacingCanvas.screenHeight - 9 * menuItemSpacing >> 1) + (menuItemSpacing >> 1);
                        setProgress(30);
                        setProgress(40);
                        // Must run after menuItemSpacing is set, because the story menu copies
                        // that spacing.
                        loadStoryMenu();
                        setProgress(50);
                        if (garageBackground == null) {
                            garageBackground = RacingCanvas.loadImage("changeCarBack.png");
                        }
                        if (selectedDot == null) {
                            selectedDot = RacingCanvas.loadImage("changCar_se.png");
                        }
                        if (unselectedDot == null) {
                            unselectedDot = RacingCanvas.loadImage("changCar_unse.png");
                        }
                        CarManager.loadImages();
                        CarManager.resetCarSprites(DialogScene.choice);
                        if (sidebarImage == null) {
                            sidebarImage = RacingCanvas.loadImage("triangle.png");
                        }
                        if (statBarImage == null) {
                            statBarImage = RacingCanvas.loadImage("r_propertys_fonts.png");
                        }
                        if (lockImage == null) {
                            lockImage = RacingCanvas.loadImage("lock.png");
                        }
                        if (priceImage == null) {
                            priceImage = RacingCanvas.loadImage("price.png");
                        }
                        setProgress(60);
                        if (lineImage == null) {
                            lineImage = RacingCanvas.loadImage("line.png");
                        }
                        if (partLockImage == null) {
                            partLockImage = RacingCanvas.loadImage("lock1.png");
                        }
                        if (partSelectedImage == null) {
                            partSelectedImage = RacingCanvas.loadImage("selected.png");
                        }
                        if (dollarImage == null) {
                            dollarImage = RacingCanvas.loadImage("dollar.png");
                        }
                        if (repackImage == null) {
                            repackImage = RacingCanvas.loadImage("repack.png");
                        }
                        if (partsCursorImage == null) {
                            partsCursorImage = RacingCanvas.loadImage("partsCursor.png");
                        }
                        if (itemSelectedImage == null) {
                            itemSelectedImage = RacingCanvas.loadImage("itemback_se.png");
                        }
                        if (itemUnselectedImage == null) {
                            itemUnselectedImage = RacingCanvas.loadImage("itemback_unse.png");
                        }
                        PartsManager.loadImages();
                        // partDeltas must exist before computePartDeltas writes into it.
                        partDeltas = new int[3];
                        computePartDeltas();
                        setProgress(70);
                        setProgress(80);
                        loadTrackImages();
                        setProgress(90);
                        // Coming back from a race in the menu is decided here: gameType 0 opens
                        // the main list, other game types open the story menu, and menuMode 2 set
                        // by the epilogue is kept.
                        setProgress(100);
                        // Returning from a race with gameType other than 0 reopens the story menu
                        // instead of the main menu, unless the epilogue asked for the rankings.
                        if (RaceScene.gameType == 0) {
                            menuMode = 1;
                        } else if (menuMode != 2) {
                            menuMode = 7;
                        }
                        selectedIndex = 0;
                        subState = 1;
                        return;
                    }
                    // Run step: dispatches input to the active sub-menu.
                    case 1: {
                        switch (menuMode) {
                            case 1: {
                                updateMainMenu();
                                break;
                            }
                            case 2: {
                                switch (rankingTab) {
                                    case 0: {
                                        // Either bit of 0xC050 switches from the local board to
                                        // the network board, starting at its list view.
                                        if ((GameCanvasBase.pollKeys() & 0xC050) != 0) {
                                            rankingSubTab = 0;
                                            rankingTab = 1;
                                            GameCanvasBase.consumeKeys();
                                        }
                                        if ((GameCanvasBase.pollKeys() & 0xA00000) == 0) break;
                                        menuMode = 1;
                                        GameCanvasBase.consumeKeys();
                                        break;
                                    }
                                    case 1: {
                                        // On the network board the same bits go back to the local
                                        // board; the sub-tab handling below still runs in the same
                                        // update.
                                        if ((GameCanvasBase.pollKeys() & 0xC050) != 0) {
                                            rankingTab = 0;
                                            GameCanvasBase.consumeKeys();
                                        }
                                        switch (rankingSubTab) {
                                            case 0: {
                                                // An empty phoneNumber means no phone number has been
                                                // submitted yet, so sub-tab 5 asks for one instead
                                                // of connecting.
                                                if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                                                    if (GameData.phoneNumber.equals("")) {
                                                        rankingSubTab = 5;
                                                    } else {
                                                        rankingSubTab = 1;
                                                        ScoreStore.startConnection(3);
                                                    }
                                                    GameCanvasBase.consumeKeys();
                                                    break;
                                                }
                                                if ((GameCanvasBase.pollKeys() & 0xA00000) == 0) break;
                                                menuMode = 1;
                                                GameCanvasBase.consumeKeys();
                                                break;
                                            }
                                            case 1: {
                                                // Waits until GameData.busy is false for the
                                                // connection started from the list, then
                                                // ScoreStore.isStateOk() chooses the success or
                                                // failure message.
                                                if (GameData.busy) break;
                                                if (ScoreStore.isStateOk()) {
                                                    rankingSubTab = 2;
                                                    break;
                                                }
                                                rankingSubTab = 3;
                                                break;
                                            }
                                            case 2:
                                            case 3: {
                                                // Any key resets GameData.instance and returns to
                                                // the network list.
                                                if (GameCanvasBase.pollKeys() == 0) break;
                                                GameData.instance.reset();
                                                rankingSubTab = 0;
                                                GameCanvasBase.consumeKeys();
                                                break;
                                            }
                                            case 4: {
                                                if ((GameCanvasBase.pollKeys() & 0x410000) == 0) break;
                                                menuMode = 1;
                                                GameCanvasBase.consumeKeys();
                                                break;
                                            }
                                            case 5: {
                                                if (GameCanvasBase.pollKeys() == 0) break;
                                                rankingSubTab = 0;
                                                GameCanvasBase.consumeKeys();
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 3: {
                                updatePhoneInput();
                                break;
                            }
                            case 4: {
                                updateIntroPager();
                                break;
                            }
                            case 5: {
                                // Company info: back is deferred through keyBack, and
                                // beginScreen(1) returns to the main menu on the following update.
                                if (keyBack) {
                                    keyBack = false;
                                    beginScreen((byte) 1);
                                }
                                if ((GameCanvasBase.pollKeys() & 0xA00000) == 0) break;
                                keyBack = true;
                                GameCanvasBase.consumeKeys();
                                break;
                            }
                            // On the leave-game question the masks are swapped compared with other
                            // screens: the 0xA00000 bits confirm and the 0x410000 bits return to
                            // the main menu.
                            case 6: {
                                if (keyFire) {
                                    keyFire = false;
                                    // Music is paused and the more-games images are loaded before
                                    // switching to menuMode 102.
                                    SoundPlayer.pause();
                                    loadMoreGameImages();
                                    beginScreen((byte) 102);
                                }
                                if (keyBack) {
                                    keyBack = false;
                                    beginScreen((byte) 1);
                                }
                                if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                                    keyBack = true;
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0xA00000) == 0) break;
                                keyFire = true;
                                GameCanvasBase.consumeKeys();
                                break;
                            }
                            case 7: {
                                updateChapterMenu();
                                break;
                            }
                            case 8: {
                                // While the purchase popup shows, any key only closes it.
                                if (purchaseDialog) {
                                    if (GameCanvasBase.pollKeys() != 0) {
                                        purchaseDialog = false;
                                        GameCanvasBase.consumeKeys();
                                    }
                                    break;
                                }
                                if (keyFire) {
                                    keyFire = false;
                                    // A locked car ignores confirm; an unlocked car that is not
                                    // yet bought is bought when money covers its price, and an
                                    // owned car becomes the player's car.
                                    if (CarManager.carInfos[carIndex].unlocked) {
                                        if (CarManager.carInfos[carIndex].purchased) {
                                            // The chosen car is stored in both DialogScene.choice
                                            // and playerCarIndex. loadRace builds the player's
                                            // car config from playerCarIndex.
                                            playerCarIndex = DialogScene.choice = carIndex;
                                            // The browsed paint is stored on the car only here,
                                            // when the car is chosen.
                                            CarManager.carInfos[DialogScene.choice].paintIndex = paintIndex;
                                            beginScreen((byte) 7);
                                            slideOffset = RacingCanvas.screenWidth;
                                            carIndex = 0;
                                            // Choosing a car returns to the story menu with the
                                            // banner reset and carIndex back at 0, then saves.
                                            SaveManager.saveRecords();
                                        } else {
                                            purchaseDialog = true;
                                            byte car = carIndex;
                                            if (RacingCanvas.money >= CarManager.carInfos[car].price) {
                                                RacingCanvas.money -= CarManager.carInfos[car].price;
                                                CarManager.carInfos[car].purchased = true;
                                                SaveManager.saveRecords();
                                                purchaseSucceeded = true;
                                            } else {
                                                purchaseSucceeded = false;
                                            }
                                        }
                                    }
                                }
                                if (keyBack) {
                                    keyBack = false;
                                    beginScreen((byte) 7);
                                    slideOffset = RacingCanvas.screenWidth;
                                    carIndex = 0;
                                }
                                if ((GameCanvasBase.pollKeys() & 0x1000) != 0) {
                                    // Paint wraps over four slots: from 0 the 0x1000 bit gives (0
                                    // - 1 + 4) % 4 = 3.
                                    paintIndex = (byte) ((paintIndex - 1 + 4) % 4);
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0x2000) != 0) {
                                    paintIndex = (byte) ((paintIndex + 1) % 4);
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0x4000) != 0) {
                                    // Cars wrap over three: from 0 the 0x4000 bit gives (0 - 1 +
                                    // 3) % 3 = 2. Changing car also shows that car's stored paint.
                                    carIndex = (byte) ((carIndex - 1 + 3) % 3);
                                    paintIndex = (byte) CarManager.carInfos[carIndex].paintIndex;
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0x8000) != 0) {
                                    carIndex = (byte) ((carIndex + 1) % 3);
                                    paintIndex = (byte) CarManager.carInfos[carIndex].paintIndex;
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                                    keyFire = true;
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0xA00000) == 0) break;
                                keyBack = true;
                                GameCanvasBase.consumeKeys();
                                break;
                            }
                            case 9: {
                                updateUpgradeMenu();
                                break;
                            }
                            case 11: {
                                if (keyFire) {
                                    keyFire = false;
                                    // A closed track ignores confirm; otherwise trackIndex is
                                    // fixed and changeScreen(2) releases the menu and starts
                                    // loading the race.
                                    if (trackUnlocked[trackMenuIndex]) {
                                        trackIndex = trackMenuIndex;
                                        loadProgress = 0;
                                        changeScreen((byte) 2);
                                        trackMenuIndex = 0;
                                    }
                                }
                                if (keyBack) {
                                    keyBack = false;
                                    beginScreen((byte) 7);
                                    slideOffset = RacingCanvas.screenWidth;
                                    trackMenuIndex = 0;
                                }
                                if ((GameCanvasBase.pollKeys() & 0x4000) != 0) {
                                    // Four tracks, wrapping like the car list: from 0 the 0x4000
                                    // bit gives 3.
                                    trackMenuIndex = (byte) ((trackMenuIndex - 1 + 4) % 4);
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0x8000) != 0) {
                                    trackMenuIndex = (byte) ((trackMenuIndex + 1) % 4);
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                                    keyFire = true;
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0xA00000) == 0) break;
                                keyBack = true;
                                GameCanvasBase.consumeKeys();
                                break;
                            }
                            case 20: {
                                switch (nicknameState) {
                                    case 0: {
                                        if (keyFire) {
                                            keyFire = false;
                                            switch (selectedIndex) {
                                                case 0: {
                                                    // ignoreNextHide makes hideNotify ignore the hide caused
                                                    // by this form.
                                                    ignoreNextHide = true;
                                                    nicknameFormFactory.showDisplayable(null, nicknameForm);
                                                    nicknameFormFactory.refresh();
                                                    break;
                                                }
                                                case 1: {
                                                    // Submit needs three characters in the range '0' to
                                                    // 'z' (hasEnoughLetters); on success the scores are
                                                    // saved and startNewGame wipes the save and starts
                                                    // the opening race, otherwise a warning shows until
                                                    // any key is pressed.
                                                    if (RacingCanvas.hasEnoughLetters()) {
                                                        ScoreStore.saveScores();
                                                        startNewGame();
                                                        break;
                                                    }
                                                    nicknameState = 1;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        if (keyBack) {
                                            keyBack = false;
                                            menuMode = 1;
                                        }
                                        if ((GameCanvasBase.pollKeys() & 0x1000) != 0) {
                                            // Two rows, so both directions toggle between the name
                                            // box and submit.
                                            selectedIndex = (selectedIndex - 1 + nicknameItems.length) % nicknameItems.length;
                                            GameCanvasBase.consumeKeys();
                                            break;
                                        }
                                        if ((GameCanvasBase.pollKeys() & 0x2000) != 0) {
                                            selectedIndex = (selectedIndex + 1) % nicknameItems.length;
                                            GameCanvasBase.consumeKeys();
                                            break;
                                        }
                                        if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                                            GameCanvasBase.consumeKeys();
                                            keyFire = true;
                                            break;
                                        }
                                        if ((GameCanvasBase.pollKeys() & 0xA00000) == 0) break;
                                        GameCanvasBase.consumeKeys();
                                        keyBack = true;
                                        break;
                                    }
                                    case 1: {
                                        if (GameCanvasBase.pollKeys() == 0) break;
                                        nicknameState = 0;
                                        GameCanvasBase.consumeKeys();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 102: {
                                handleMoreGameInput();
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    case 2: {
                        // Release step: drops all menu, garage, upgrade and track images so their
                        // memory can be reclaimed before the next screen loads. unloadMenuImages
                        // and unloadStoryMenu index their arrays, so this step needs a completed
                        // load step before it.
                        unloadMenuImages();
                        unloadStoryMenu();
                        if (selectedDot != null) {
                            selectedDot = null;
                        }
                        if (unselectedDot != null) {
                            unselectedDot = null;
                        }
                        if (garageBackground != null) {
                            garageBackground = null;
                        }
                        CarManager.releaseImages();
                        if (sidebarImage != null) {
                            sidebarImage = null;
                        }
                        if (statBarImage != null) {
                            statBarImage = null;
                        }
                        if (lockImage != null) {
                            lockImage = null;
                        }
                        if (priceImage != null) {
                            priceImage = null;
                        }
                        if (lineImage != null) {
                            lineImage = null;
                        }
                        if (partLockImage != null) {
                            partLockImage = null;
                        }
                        if (partSelectedImage != null) {
                            partSelectedImage = null;
                        }
                        if (dollarImage != null) {
                            dollarImage = null;
                        }
                        if (repackImage != null) {
                            repackImage = null;
                        }
                        if (itemSelectedImage != null) {
                            itemSelectedImage = null;
                        }
                        if (itemUnselectedImage != null) {
                            itemUnselectedImage = null;
                        }
                        if (partsCursorImage != null) {
                            partsCursorImage = null;
                        }
                        PartsManager.releaseImages();
                        partDeltas = null;
                        unloadTrackImages();
                        itemUnselectedBg = null;
                        itemSelectedBg = null;
                        itemBack1 = null;
                        itemBack2 = null;
                        itemBackground = null;
                        confirmImage = null;
                        arrowImage = null;
                        backgroundImage = null;
                        subState = 0;
                        // Enters the pending screen, whose load step runs on the next update.
                        restoreScreen();
                        return;
                    }
                    default:
                        return;
                }
            }
            case 2: {
                switch (subState) {
                    // Race load step: builds the session from the level files, then starts the
                    // scene at the canvas size; subState 1 then shows the loading text until the
                    // player continues.
                    case 0: {
                        loadRace();
                        setProgress(10);
                        raceHandler.start(this, raceSession, RacingCanvas.screenWidth, RacingCanvas.screenHeight, 0);
                        subMenuMode = 0;
                        subState = 1;
                        return;
                    }
                    case 1: {
                        // Once the race is loaded, subMenuMode 0 runs it and 1 runs the pause
                        // menu.
                        if (trackLoaded) {
                            switch (subMenuMode) {
                                case 0: {
                                    if (!raceHandler.exitRequested) {
                                        // The pause key opens the settings menu only while
                                        // RaceScene.stage is 0. Shaking is switched off so the
                                        // menu is drawn without an offset and the frame is
                                        // cleared.
                                        if (RaceScene.stage == 0 && (GameCanvasBase.pollKeys() & 0x400000) != 0) {
                                            shaking = false;
                                            loadSettingsImages();
                                            subMenuMode = 1;
                                            GameCanvasBase.consumeKeys();
                                        }
                                        return;
                                    }
                                    // The race has ended: its statistics are copied here because
                                    // changeScreen(9) leads to subState 2, where resetRace
                                    // releases the race scene.
                                    loadProgress = 0;
                                    fetchRaceStats();
                                    changeScreen((byte) 9);
                                    return;
                                }
                                case 1: {
                                    switch (settingsMode) {
                                        case 0:
                                            updateSettingsMenu();
                                            return;
                                        case 1:
                                            updatePhoneInput();
                                            return;
                                        case 2:
                                            updateIntroPager();
                                            return;
                                        case 3: {
                                            if (keyFire) {
                                                keyFire = false;
                                                switch (confirmAction) {
                                                    // Restart: changeScreen(2) while already on screen 2
                                                    // goes through subState 2 (resetRace) and back to
                                                    // subState 0, which loads the same trackIndex again.
                                                    case 0:
                                                        loadProgress = 0;
                                                        subMenuMode = 0;
                                                        unloadSettingsImages();
                                                        changeScreen((byte) 2);
                                                        break;
                                                    case 1:
                                                        // Main menu: raceMode and gameType are reset to 0 so
                                                        // the menu load step opens the main list rather than
                                                        // the story menu.
                                                        loadProgress = 0;
                                                        RaceScene.raceMode = 0;
                                                        RaceScene.gameType = 0;
                                                        resetRace();
                                                        changeScreen((byte) 1);
                                                        unloadSettingsImages();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Back on the question returns to the pause list.
                                            if (keyBack) {
                                                keyBack = false;
                                                settingsMode = 0;
                                            }
                                            if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                                                GameCanvasBase.consumeKeys();
                                                keyFire = true;
                                                return;
                                            }
                                            if ((GameCanvasBase.pollKeys() & 0xA00000) != 0) {
                                                GameCanvasBase.consumeKeys();
                                                keyBack = true;
                                            }
                                            return;
                                        }
                                        default:
                                            return;
                                    }
                                }
                                default:
                                    return;
                            }
                        }
                        // Here dialogStep steps through the story dialog shown before the race.
                        // 0 waits for a key, 1 scrolls the dialog until DialogScene.scrollSummary()
                        // returns true, and 2 waits for a key to start. When RaceScene.savedSlot
                        // is -1 the dialog is skipped.
                        if (dialogStep == 0) {
                            if (GameCanvasBase.pollKeys() != 0) {
                                if (RaceScene.savedSlot != -1) {
                                    dialogStep = 1;
                                    DialogScene.summaryY = RacingCanvas.screenHeight;
                                } else {
                                    trackLoaded = true;
                                }
                                GameCanvasBase.consumeKeys();
                            }
                            return;
                        }
                        if (dialogStep == 1) {
                            if (DialogScene.scrollSummary()) {
                                dialogStep = 2;
                            }
                            return;
                        }
                        if (dialogStep == 2 && GameCanvasBase.pollKeys() != 0) {
                            dialogStep = 0;
                            trackLoaded = true;
                            GameCanvasBase.consumeKeys();
                        }
                        return;
                    }
                    case 2: {
                        // Race release step: frees the race scene and resets loading state before
                        // the pending screen loads.
                        resetRace();
                        subState = 0;
                        restoreScreen();
                        return;
                    }
                    default:
                        return;
                }
            }
            case 6: {
                switch (subState) {
                    case 0:
                        // Title load step; it only runs when the title is entered through
                        // changeScreen, not from the logo sequence.
                        loadSplashImages();
                        subState = 1;
                        return;
                    case 1: {
                        scrollOffset += 15;
                        if (scrollOffset > RacingCanvas.screenWidth) {
                            scrollOffset = 0;
                        }
                        idleCounter++;
                        // With blinkPeriod 15 the prompt toggles at updates 15, 30, 45 and so on;
                        // at 1000 the counter restarts with the prompt visible.
                        if (idleCounter % blinkPeriod == 0) {
                            blinkVisible = !blinkVisible;
                        }
                        if (idleCounter >= 1000) {
                            idleCounter = 0;
                            blinkVisible = true;
                        }
                        // Any key leaves through changeScreen, so subState 2 drops splashImage and
                        // itemBackground before the menu loads.
                        if (GameCanvasBase.pollKeys() != 0) {
                            GameCanvasBase.consumeKeys();
                            changeScreen((byte) 1);
                            idleCounter = 0;
                        }
                        return;
                    }
                    case 2: {
                        splashImage = null;
                        itemBackground = null;
                        subState = 0;
                        restoreScreen();
                        return;
                    }
                    default:
                        return;
                }
            }
            case 9: {
                switch (subState) {
                    case 0:
                        // Results load step: loads images, then applies rewards and records for
                        // the finished race.
                        prepareResults();
                        subState = 1;
                        return;
                    case 1: {
                        switch (resultMode) {
                            case 0:
                                // Both the confirm bits and the back bits continue from the
                                // statistics page.
                                if (keyFire || keyBack) {
                                    keyFire = false;
                                    keyBack = false;
                                    // Opening race: back to the menu. A loss clears gameType so
                                    // the menu opens on the main list; a gameType 1 win ends the
                                    // first run and saves.
                                    if (firstRun) {
                                        RaceScene.raceMode = 0;
                                        changeScreen((byte) 1);
                                        if (!RaceScene.playerWon) {
                                            RaceScene.gameType = 0;
                                        } else if (RaceScene.gameType == 1) {
                                            firstRun = false;
                                            SaveManager.saveRecords();
                                        }
                                    } else if (RaceScene.playerWon && RaceScene.savedSlot != -1) {
                                        if (trackIndex == 3) {
                                            resultMode = 2;
                                            DialogScene.startSummary();
                                        } else {
                                            resultMode = 1;
                                        }
                                    } else {
                                        RaceScene.raceMode = 0;
                                        changeScreen((byte) 1);
                                    }
                                }
                                if ((GameCanvasBase.pollKeys() & 0xA00000) != 0) {
                                    keyBack = true;
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                                    keyFire = true;
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                break;
                            case 1:
                                // From the unlock page any continue goes back to the menu, which
                                // opens the story menu because gameType is not 0.
                                if (keyFire || keyBack) {
                                    keyFire = false;
                                    keyBack = false;
                                    RaceScene.raceMode = 0;
                                    changeScreen((byte) 1);
                                }
                                if ((GameCanvasBase.pollKeys() & 0xA00000) != 0) {
                                    keyBack = true;
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                                    keyFire = true;
                                    GameCanvasBase.consumeKeys();
                                    return;
                                }
                                break;
                            case 2:
                                // The epilogue ends only after scrollSummary() reports it has
                                // finished and a key is pressed; the player then lands on the
                                // local rankings via menuMode 2, which the menu load step keeps.
                                if (DialogScene.scrollSummary() && GameCanvasBase.pollKeys() != 0) {
                                    RaceScene.raceMode = 0;
                                    DialogScene.pendingSummary = null;
                                    changeScreen((byte) 1);
                                    menuMode = 2;
                                    rankingTab = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    case 2:
                        unloadResultImages();
                        subState = 0;
                        restoreScreen();
                        return;
                    default:
                        return;
                }
            }
            case 11: {
                switch (subState) {
                    case 0: {
                        // Images come from the /LOGO folder; a failed load is printed and the
                        // sequence still starts at phase 0.
                        try {
                            splashMusicRequested = false;
                            splashMusicStopRequested = false;
                            splashFrames = new Image[12];
                            splashFrames[0] = Image.createImage("/LOGO/bg1.png");
                            splashFrames[1] = Image.createImage("/LOGO/gameLogo.png");
                            splashFrames[2] = Image.createImage("/LOGO/logo0.png");
                            splashFrames[3] = Image.createImage("/LOGO/logo1.png");
                            splashFrames[4] = Image.createImage("/LOGO/logo2.png");
                            splashFrames[5] = Image.createImage("/LOGO/logo3.png");
                            splashFrames[6] = Image.createImage("/LOGO/logo4.png");
                            splashFrames[7] = Image.createImage("/LOGO/logo5.png");
                            splashFrames[8] = Image.createImage("/LOGO/logo51.png");
                            splashFrames[9] = Image.createImage("/LOGO/logo52.png");
                            splashFrames[10] = Image.createImage("/LOGO/soundAsk.png");
                            splashFrames[11] = Image.createImage("/LOGO/star.png");
                            splashPhase = 0;
                            splashX = (short) (RacingCanvas.screenWidth - splashFrames[0].getWidth() >> 1);
                            splashY = (short) (RacingCanvas.screenHeight - splashFrames[0].getHeight() >> 1);
                            splashOffset = 0;
                            logoWobbleC = true;
                            logoWobbleB = true;
                            logoWobbleA = true;
                            logoFrameC = 1;
                            logoFrameB = 1;
                            logoFrameA = 1;
                            splashTimer = 0;
                            splashStartTime = System.currentTimeMillis();
                            logoYC = 10;
                            logoYB = 10;
                            logoYA = 10;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        subState = 1;
                        return;
                    }
                    case 1: {
                        switch (splashPhase) {
                            case 0:
                                // Phase 0 holds the title logo for 1000 ms of wall-clock time.
                                if (System.currentTimeMillis() - splashStartTime >= 1000L) {
                                    splashPhase = 1;
                                }
                                break;
                            case 1:
                                // Sound question: a confirm request enables sound and plays track
                                // 1 once, a stop request disables sound; either way the timer
                                // restarts for phase 2.
                                if (splashMusicRequested) {
                                    SoundPlayer.enabled = true;
                                    splashPhase = 2;
                                    if (SoundPlayer.enabled) {
                                        SoundPlayer.play(1, false);
                                    }
                                    splashStartTime = System.currentTimeMillis();
                                    splashMusicRequested = false;
                                    break;
                                }
                                if (splashMusicStopRequested) {
                                    SoundPlayer.enabled = false;
                                    splashPhase = 2;
                                    splashStartTime = System.currentTimeMillis();
                                    splashMusicStopRequested = false;
                                }
                                break;
                            case 2:
                                // After one more second the pieces slide down 5 pixels per update,
                                // so 40 is reached after 8 updates.
                                if (System.currentTimeMillis() - splashStartTime >= 1000L) {
                                    splashOffset += 5;
                                }
                                if (splashOffset >= 40) {
                                    splashPhase = 3;
                                    logoWobbleA = true;
                                    logoWobbleB = true;
                                    logoWobbleC = true;
                                }
                                break;
                            case 3: {
                                // Letters stop cycling in the order B (update 10), A (20), C (30).
                                splashTimer++;
                                if (splashTimer >= 20 && splashTimer < 30) {
                                    logoWobbleA = false;
                                }
                                if (splashTimer >= 10 && splashTimer < 20) {
                                    logoWobbleB = false;
                                }
                                if (splashTimer >= 30 && splashTimer < 40) {
                                    logoWobbleC = false;
                                }
                                if (logoWobbleA) {
                                    if (logoFrameA < 2) {
                                        logoFrameA++;
                                    } else {
                                        logoFrameA = 0;
                                    }
                                } else if (logoYA < 80) {
                                    logoYA += 20;
                                } else if (logoYA > 80) {
                                    logoYA -= 2;
                                } else {
                                    logoYA = 80;
                                }
                                if (logoWobbleB) {
                                    if (logoFrameB < 2) {
                                        logoFrameB++;
                                    } else {
                                        logoFrameB = 0;
                                    }
                                } else if (logoYB < 80) {
                                    logoYB += 20;
                                } else if (logoYB > 80) {
                                    logoYB -= 2;
                                } else {
                                    logoYB = 80;
                                }
                                if (logoWobbleC) {
                                    if (logoFrameC < 2) {
                                        logoFrameC++;
                                    } else {
                                        logoFrameC = 0;
                                    }
                                } else if (logoYC < 80) {
                                    logoYC += 20;
                                } else if (logoYC > 80) {
                                    logoYC -= 2;
                                } else {
                                    logoYC = 80;
                                }
                                // Bar geometry and the loading text are set again on every phase-3
                                // update; only the values in force when phase 4 starts matter.
                                progressWidth = 0;
                                progressX = 20;
                                progressY = (short) (RacingCanvas.screenHeight - 30);
                                progressHeight = 6;
                                loadingText = "载入中";
                                if (splashTimer > 60) {
                                    splashPhase = 4;
                                }
                                break;
                            }
                            case 4: {
                                // The bar grows one pixel per update. The first step loads the
                                // soft-key images; when it reaches screenWidth - 2 * 20 - 2 (198
                                // pixels on a 240-pixel screen) the logo music stops and the title
                                // screen starts with looping track 0.
                                progressWidth++;
                                if (progressWidth == 1) {
                                    loadOverlayImages();
                                } else if (progressWidth >= RacingCanvas.screenWidth - (progressX << 1) - 2) {
                                    loadingText = null;
                                    SoundPlayer.stop();
                                    // Jumps straight into the title's running step, so the title
                                    // images are loaded here in place of its load step.
                                    screenId = 6;
                                    subState = 1;
                                    loadSplashImages();
                                    SoundPlayer.play(0, true);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Key presses only raise requests; phase 1 acts on them in the next
                        // update. The confirm bits return before the 0x800000 check, one of the
                        // back bits.
                        if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                            if (splashPhase == 1) {
                                splashMusicRequested = true;
                            }
                            return;
                        }
                        if ((GameCanvasBase.pollKeys() & 0x800000) != 0 && splashPhase == 1) {
                            splashMusicStopRequested = true;
                        }
                        return;
                    }
                    case 2: {
                        // Release step used when the logo screen is left through changeScreen.
                        for (int i = 0; i < splashFrames.length; i++) {
                            splashFrames[i] = null;
                        }
                        splashFrames = null;
                        System.gc();
                        subState = 0;
                        restoreScreen();
                        return;
                    }
                    default:
                        return;
                }
            }
            case 12: {
                // Confirm asks the platform to open the game-channel page and destroys the game
                // whether or not the request succeeds; back returns to exitReturnScreen directly,
                // which works for screen 1 because its images stayed loaded.
                if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                    moreGameOpened = true;
                    try {
                        GameCanvasBase.midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                        GameCanvasBase.destroy();
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                        GameCanvasBase.destroy();
                    }
                    GameCanvasBase.consumeKeys();
                    return;
                }
                if ((GameCanvasBase.pollKeys() & 0xA00000) != 0) {
                    screenId = exitReturnScreen;
                    GameCanvasBase.consumeKeys();
                }
                return;
            }
            case 96: {
                // Any key returns to the screen saved by hideNotify and restarts looping music
                // track 0, except when returning to the logo screen.
                if (GameCanvasBase.pollKeys() != 0) {
                    screenId = savedScreen;
                    if (screenId != 11) {
                        SoundPlayer.play(0, true);
                    }
                    GameCanvasBase.consumeKeys();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the current screen. Screen 0 is handled here rather than in update: the first render
     * performs the one-time boot and moves to the logo screen.
     */
    protected final void render(Graphics graphics) {
        graphics.setFont(RacingCanvas.font);
        // While shaking, a random offset from Particles.randomRange is applied and the screen is
        // not cleared; otherwise each frame starts black.
        if (shaking) {
            shakeX = Particles.randomRange(shakeBaseX, shakeRangeX, 0);
            shakeY = Particles.randomRange(shakeBaseY, shakeRangeY, 0);
            graphics.translate(shakeX, shakeY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        switch (screenId) {
            case 0: {
                // Boot: sets and measures the font, loads configuration, parts, cars and the
                // loading-bar images, writes a first save when SaveManager.isFirstRun() is true,
                // saves scores when loadScores() returns true, then enters the logo screen;
                // changeScreen switches at once here because screenId is still 0.
                font = Font.getFont(0, 1, 8);
                fontHeight = RacingCanvas.font.getHeight();
                charWidth = RacingCanvas.font.stringWidth("啊");
                loadOverlayImages();
                ConfigLoader.loadConfig();
                PartsManager.loadParts();
                CarManager.loadCars();
                if (SaveManager.isFirstRun()) {
                    SaveManager.saveRecords();
                }
                if (loadBackImage == null) {
                    loadBackImage = RacingCanvas.loadImage("loadBack.png");
                }
                if (loadFrontImage == null) {
                    loadFrontImage = RacingCanvas.loadImage("loadFront.png");
                }
                if (ScoreStore.loadScores()) {
                    ScoreStore.saveScores();
                }
                changeScreen((byte) 11);
                // The native forms are built once: form 0 for the phone number and form 1 for the
                // nickname.
                phoneFormFactory = new InputScreen(GameCanvasBase.midlet);
                phoneForm = phoneFormFactory.getForm(0);
                nicknameFormFactory = new InputScreen(GameCanvasBase.midlet);
                nicknameForm = nicknameFormFactory.getForm(1);
                break;
            }
            case 1: {
                switch (subState) {
                    case 0: {
                        drawLoadingBar(graphics);
                        break;
                    }
                    case 1: {
                        switch (menuMode) {
                            case 1: {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.drawImage(backgroundImage, 0, 0, 20);
                                // The selected row gets the highlight and its bright label; other
                                // rows are shifted right by one character width and their label by
                                // 8 pixels. During the first run, row 1 shows the disabled
                                // continue image instead.
                                if (!showingConfirm) {
                                    for (int i = 0; i < 9; ++i) {
                                        if (i == selectedIndex) {
                                            graphics.drawImage(itemSelectedBg, menuItemX[i], menuItemStartY + menuItemSpacing * i, 3);
                                            if (firstRun && i == 1) {
                                                graphics.drawImage(continueDisabledImage, menuItemX[i], menuItemStartY + menuItemSpacing * i, 3);
                                                continue;
                                            }
                                            graphics.drawImage(menuSelectedImages[i], menuItemX[i], menuItemStartY + menuItemSpacing * i, 3);
                                            continue;
                                        }
                                        graphics.drawImage(itemUnselectedBg, menuItemX[i] + charWidth, menuItemStartY + menuItemSpacing * i, 3);
                                        graphics.drawImage(menuNormalImages[i], menuItemX[i] + 8, menuItemStartY + menuItemSpacing * i, 3);
                                    }
                                    drawSoftKeys(graphics, okButtonImage, exitButtonImage, true);
                                } else {
                                    drawTiledBackground(graphics);
                                    graphics.setColor(16777215);
                                    RacingCanvas.drawWrappedText(graphics, "开启新游戏将覆盖原有的存档，确认开启并进入新游戏吗？", 20, screenHeight >> 1, screenWidth - 40, fontHeight, 1, true);
                                    drawSoftKeys(graphics, okButtonImage, exitButtonImage, false);
                                }
                                // The no-save popup is drawn last, over the menu.
                                if (!noRecordShown) break;
                                graphics.setColor(0);
                                graphics.fillRect(RacingCanvas.screenWidth / 2 - 60, RacingCanvas.screenHeight / 2 - 20, 120, 40);
                                graphics.setColor(16777215);
                                graphics.drawRect(RacingCanvas.screenWidth / 2 - 60, RacingCanvas.screenHeight / 2 - 20, 120, 40);
                                graphics.drawString("游戏没有记录", RacingCanvas.screenWidth / 2, RacingCanvas.screenHeight / 2 - RacingCanvas.fontHeight / 2, 17);
                                break;
                            }
                            case 2: {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                int y = 0;
                                switch (rankingTab) {
                                    case 0: {
                                        graphics.setColor(16777215);
                                        y = RacingCanvas.screenHeight >> 3;
                                        // Times are right-aligned: drawTime gets the column
                                        // position plus half the width of "00:00:00", so a full
                                        // time sits centred under its heading.
                                        int halfTimeWidth = RacingCanvas.font.stringWidth("00:00:00") / 2;
                                        graphics.drawString("<<本地排行榜>>", RacingCanvas.screenWidth >> 1, y, 17);
                                        y += RacingCanvas.fontHeight + 5;
                                        graphics.drawString("排名", 20, y, 17);
                                        graphics.drawString("昵称", (RacingCanvas.screenWidth >> 2) + 20, y, 20);
                                        graphics.drawString("总剩余时间", RacingCanvas.screenWidth - 20 - 30, y, 17);
                                        y += RacingCanvas.fontHeight;
                                        for (int i = 0; i < 5; ++i) {
                                            graphics.drawString(String.valueOf(i + 1), 20, y, 17);
                                            graphics.drawString(GameData.names[i], (RacingCanvas.screenWidth >> 2) + 20, y, 20);
                                            RacingCanvas.drawTime(graphics, GameData.scores[i], RacingCanvas.screenWidth - 20 - 30 + halfTimeWidth, y);
                                            y += RacingCanvas.fontHeight;
                                        }
                                        graphics.drawString("返回", RacingCanvas.screenWidth, RacingCanvas.screenHeight, 40);
                                        break;
                                    }
                                    case 1: {
                                        graphics.setColor(16777215);
                                        switch (rankingSubTab) {
                                            case 0: {
                                                graphics.setColor(16777215);
                                                // Network board columns split screenWidth - 40 into
                                                // thirds: on a 240-pixel screen columnWidth is 66.
                                                int columnWidth = (RacingCanvas.screenWidth - 40) / 3;
                                                y = RacingCanvas.screenHeight >> 3;
                                                graphics.drawString("<<网络排行榜>>", RacingCanvas.screenWidth >> 1, y, 17);
                                                y += RacingCanvas.fontHeight + 5;
                                                graphics.drawString("排名", 20, y, 17);
                                                graphics.drawString("昵称", 20 + columnWidth - 20 - RacingCanvas.charWidth, y, 20);
                                                graphics.drawString("总剩余时间", 20 + (columnWidth << 1) - 8, y, 17);
                                                graphics.drawString("尾号", 20 + 3 * columnWidth - 2, y, 17);
                                                y += RacingCanvas.fontHeight;
                                                // recordCount is a decimal string from the network
                                                // data; at most five rows are shown.
                                                int rowCount = Integer.parseInt(GameData.recordCount);
                                                if (rowCount > 5) {
                                                    rowCount = 5;
                                                }
                                                int halfTimeWidth = RacingCanvas.font.stringWidth("00:00:00") / 2;
                                                for (int i = 0; i < rowCount; ++i) {
                                                    graphics.drawString(String.valueOf(i + 1), 20, y, 17);
                                                    graphics.drawString(GameData.entryNames[i], 20 + columnWidth - 20 - RacingCanvas.charWidth, y, 20);
                                                    RacingCanvas.drawTime(graphics, Integer.parseInt(GameData.entryTimes[i]), 20 + (columnWidth << 1) - 8 + halfTimeWidth, y);
                                                    if (GameData.entryPhones[i] != null && GameData.entryPhones[i].length() == 11) {
                                                        // only the last four digits of the phone number are shown
                                                        graphics.drawString(GameData.entryPhones[i].substring(7, 11), 20 + 3 * columnWidth - 2, y, 17);
                                                    }
                                                    y += RacingCanvas.fontHeight;
                                                }
                                                y = (RacingCanvas.screenHeight >> 2) + RacingCanvas.fontHeight * 6;
                                                graphics.drawString(new StringBuffer().append("当前排名:").append(GameData.playerRanking).toString(), RacingCanvas.screenWidth >> 1, y, 17);
                                                y += RacingCanvas.fontHeight;
                                                // "-1" means no upload time is known, so the upload
                                                // lines are left out.
                                                if (!GameData.lastUploadTime.equals("-1")) {
                                                    graphics.drawString("最后上传时间", RacingCanvas.screenWidth >> 1, y, 17);
                                                    y += RacingCanvas.fontHeight;
                                                    graphics.drawString(GameData.lastUploadTime, RacingCanvas.screenWidth >> 1, y, 17);
                                                }
                                                graphics.drawString("刷新", 0, RacingCanvas.screenHeight, 36);
                                                graphics.drawString("返回", RacingCanvas.screenWidth, RacingCanvas.screenHeight, 40);
                                                break;
                                            }
                                            case 1:
                                            case 2:
                                            case 3: {
                                                GameData gameData = GameData.instance;
                                                // Connecting, success and failure all draw
                                                // GameData.instance.statusMessage in a black band,
                                                // and nothing when that message is null or empty.
                                                boolean hasMessage = gameData.statusMessage != null && !gameData.statusMessage.equals("");
                                                if (!hasMessage) break;
                                                graphics.setColor(0);
                                                graphics.fillRect(0, RacingCanvas.screenHeight - 50 >> 1, RacingCanvas.screenWidth, 50);
                                                graphics.setFont(RacingCanvas.font);
                                                graphics.setColor(16777215);
                                                graphics.drawString(gameData.statusMessage, RacingCanvas.screenWidth >> 1, RacingCanvas.screenHeight - RacingCanvas.fontHeight >> 1, 17);
                                                break;
                                            }
                                            case 5: {
                                                graphics.setColor(16777215);
                                                graphics.fillRect(0, (RacingCanvas.screenHeight >> 1) - RacingCanvas.fontHeight - 5, RacingCanvas.screenWidth, RacingCanvas.fontHeight + 10);
                                                graphics.setColor(0);
                                                graphics.drawString("请在选项中输入手机号", RacingCanvas.screenWidth >> 1, (RacingCanvas.screenHeight >> 1) - RacingCanvas.fontHeight, 17);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 3: {
                                drawSoundPhoneMenu(graphics);
                                break;
                            }
                            case 4: {
                                drawIntroPage(graphics);
                                break;
                            }
                            case 5: {
                                graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
                                graphics.drawImage(backgroundImage, 0, 0, 20);
                                drawTiledBackground(graphics);
                                int textWidth = RacingCanvas.screenWidth - 40;
                                graphics.setColor(16777215);
                                RacingCanvas.drawWrappedText(graphics, companyInfo[pageIndex], 20, 10, textWidth, fontHeight, 1, true);
                                drawBottomImage(graphics, exitButtonImage);
                                break;
                            }
                            case 6: {
                                graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
                                graphics.drawImage(confirmImage, 0, RacingCanvas.screenHeight, 36);
                                graphics.setColor(16777215);
                                graphics.drawString("你确定吗", RacingCanvas.screenWidth / 2, RacingCanvas.screenHeight / 2, 17);
                                break;
                            }
                            case 7: {
                                drawChapterMenu(graphics);
                                break;
                            }
                            case 8: {
                                graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
                                graphics.drawImage(garageBackground, 0, 0, 20);
                                // Garage: banner, arrows, the browsed car, money, the paint
                                // sidebar, stats and, on top, the purchase popup when open.
                                int bannerY = RacingCanvas.screenHeight / 10;
                                drawSlideBanner(graphics, storySelectedImages[2], bannerY);
                                drawBlinkingArrow(graphics, RacingCanvas.screenWidth / 20, (RacingCanvas.screenHeight >> 3) * 3);
                                int carX = RacingCanvas.screenWidth >> 1;
                                int carY = (RacingCanvas.screenHeight >> 3) * 3;
                                // Unlocked cars show their sprite in the browsed paint; locked
                                // cars show an image from CarManager.unchangedImages.
                                if (CarManager.carInfos[carIndex].unlocked) {
                                    CarManager.carSprites[carIndex][paintIndex].draw(graphics, carX, carY);
                                } else if (carIndex == 0) {
                                    graphics.drawImage(CarManager.unchangedImages[carIndex], carX, carY, 3);
                                } else {
                                    graphics.drawImage(CarManager.unchangedImages[carIndex - 1], carX, carY, 3);
                                }
                                graphics.setColor(16777215);
                                drawMoneyCount(graphics);
                                drawCarSidebar(graphics, RacingCanvas.screenWidth * 5 / 6, (RacingCanvas.screenHeight << 1) / 3 - 14);
                                drawCarStats(graphics);
                                drawSoftKeys(graphics, okButtonImage, exitButtonImage, false);
                                if (!purchaseDialog) break;
                                drawPurchaseResult(graphics);
                                break;
                            }
                            case 9: {
                                drawUpgradeScreen(graphics);
                                break;
                            }
                            case 11: {
                                drawTrackSelect(graphics);
                                break;
                            }
                            case 20: {
                                drawNicknameInput(graphics);
                                break;
                            }
                            case 102: {
                                drawMoreGame(graphics);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 2: {
                        loadProgress = 0;
                        drawLoadingBar(graphics);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 2: {
                switch (subState) {
                    case 0:
                        drawLoadingScreen(graphics);
                        break;
                    case 1:
                        if (trackLoaded) {
                            switch (subMenuMode) {
                                case 0:
                                    if (!raceHandler.exitRequested) {
                                        raceHandler.render(graphics, GameCanvasBase.pollKeys());
                                    }
                                    break;
                                case 1:
                                    switch (settingsMode) {
                                        case 0:
                                            drawSettingsMenu(graphics);
                                            break;
                                        case 1:
                                            drawSoundPhoneMenu(graphics);
                                            break;
                                        case 2:
                                            drawIntroPage(graphics);
                                            break;
                                        case 3:
                                            graphics.drawImage(backgroundImage, 0, 0, 20);
                                            drawTiledBackground(graphics);
                                            graphics.setColor(16777215);
                                            // confirmText is centred by measuring its width; the
                                            // shift binds after the subtraction, so x =
                                            // (screenWidth - width) / 2.
                                            graphics.drawString(confirmText, screenWidth - font.stringWidth(confirmText) >> 1, screenHeight >> 1, 20);
                                            drawSoftKeys(graphics, okButtonImage, exitButtonImage, false);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        drawLoadingScreen(graphics);
                        break;
                    case 2:
                        loadProgress = 0;
                        drawLoadingBar(graphics);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6: {
                if (subState == 1) {
                    graphics.drawImage(splashImage, 0, 0, 20);
                    // Only the running title is drawn; the prompt follows blinkVisible from
                    // update.
                    if (blinkVisible) {
                        graphics.setColor(16777215);
                        graphics.drawString("按任意键继续", screenWidth >> 1, (screenHeight >> 3) * 7, 17);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                break;
            }
            case 9: {
                switch (subState) {
                    case 0:
                        drawLoadingBar(graphics);
                        break;
                    case 1:
                        drawResults(graphics);
                        break;
                    case 2:
                        loadProgress = 0;
                        drawLoadingBar(graphics);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 11: {
                switch (subState) {
                    case 1: {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        switch (splashPhase) {
                            case 0:
                                // Phases 0 and 1 show the title logo and star; phase 1 adds the
                                // sound question image at the bottom centre.
                                graphics.drawImage(splashFrames[1], screenWidth >> 1, screenHeight >> 2, 3);
                                graphics.drawImage(splashFrames[11], screenWidth >> 1, (screenHeight >> 1) + 20, 3);
                                break;
                            case 1:
                                graphics.drawImage(splashFrames[1], screenWidth >> 1, screenHeight >> 2, 3);
                                graphics.drawImage(splashFrames[11], screenWidth >> 1, (screenHeight >> 1) + 20, 3);
                                graphics.drawImage(splashFrames[10], screenWidth - splashFrames[10].getWidth() >> 1, screenHeight - splashFrames[10].getHeight(), 20);
                                break;
                            case 2:
                                graphics.drawImage(splashFrames[0], splashX, splashY, 20);
                                // The clip is a 170 by 80 window starting 60 pixels below the
                                // background top, so the three pieces disappear as splashOffset
                                // pushes them down.
                                graphics.setClip(splashX, splashY + 60, 170, 80);
                                graphics.drawImage(splashFrames[4], splashX + 14, splashY + 80 + splashOffset, 20);
                                graphics.drawImage(splashFrames[2], splashX + 63, splashY + 85 + splashOffset, 20);
                                graphics.drawImage(splashFrames[3], splashX + 115, splashY + 85 + splashOffset, 20);
                                break;
                            case 3:
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.drawImage(splashFrames[0], splashX, splashY, 20);
                                graphics.setClip(splashX, splashY + 60, splashX + splashFrames[0].getWidth(), splashY + 148);
                                // Cycling letters draw images 8, 7 and 9 for frames 0, 1 and 2;
                                // each letter also draws its settled image (5, 4, 6) at its logoY
                                // offset.
                                if (logoWobbleA) {
                                    switch (logoFrameA) {
                                        case 0:
                                            graphics.drawImage(splashFrames[8], splashX + 10, splashY + 73, 20);
                                            break;
                                        case 1:
                                            graphics.drawImage(splashFrames[7], splashX + 14, splashY + 70, 20);
                                            break;
                                        case 2:
                                            graphics.drawImage(splashFrames[9], splashX + 10, splashY + 73, 20);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (logoWobbleB) {
                                    switch (logoFrameB) {
                                        case 0:
                                            graphics.drawImage(splashFrames[8], splashX + 62, splashY + 73, 20);
                                            break;
                                        case 1:
                                            graphics.drawImage(splashFrames[7], splashX + 66, splashY + 70, 20);
                                            break;
                                        case 2:
                                            graphics.drawImage(splashFrames[9], splashX + 62, splashY + 73, 20);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (logoWobbleC) {
                                    switch (logoFrameC) {
                                        case 0:
                                            graphics.drawImage(splashFrames[8], splashX + 114, splashY + 73, 20);
                                            break;
                                        case 1:
                                            graphics.drawImage(splashFrames[7], splashX + 116, splashY + 70, 20);
                                            break;
                                        case 2:
                                            graphics.drawImage(splashFrames[9], splashX + 114, splashY + 73, 20);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                graphics.drawImage(splashFrames[5], splashX + 12, splashY + logoYA, 20);
                                graphics.drawImage(splashFrames[4], splashX + 64, splashY + logoYB, 20);
                                graphics.drawImage(splashFrames[6], splashX + 114, splashY + logoYC, 20);
                                break;
                            case 4:
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.setColor(16777215);
                                // Phase 4: intro text, then the bar outline and a fill of
                                // progressWidth pixels inside it, with the loading text above.
                                RacingCanvas.drawWrappedText(graphics, creditsText, 10, 10, screenWidth - 20, fontHeight, 0, true);
                                graphics.setColor(3422012);
                                graphics.drawRect(progressX, progressY, screenWidth - (progressX << 1), progressHeight);
                                graphics.setColor(6775137);
                                graphics.fillRect(progressX + 1, progressY + 1, progressWidth, progressHeight - 1);
                                graphics.setColor(16777215);
                                graphics.drawString(loadingText, screenWidth - font.stringWidth(loadingText) >> 1, progressY - font.getHeight() - 2, 20);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 2:
                        loadProgress = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 12: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                RacingCanvas.drawWrappedText(graphics, exitConfirmText, 20, (screenHeight >> 1) - fontHeight, screenWidth - 40, fontHeight, 1, true);
                drawSoftKeys(graphics, okButtonImage, exitButtonImage, false);
                break;
            }
            case 96: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("按任意键继续", screenWidth >> 1, (screenHeight >> 3) * 7, 17);
                break;
            }
            default:
                break;
        }
        graphics.setColor(16711680);
    }

    /**
     * Starts screen shake: offsets holds base X, range X, base Y and range Y, passed to
     * Particles.randomRange on every render. Shaking stays on until the pause key clears it.
     */
    public static void setShakeOffsets(int[] offsets) {
        shakeBaseX = offsets[0];
        shakeRangeX = offsets[1];
        shakeBaseY = offsets[2];
        shakeRangeY = offsets[3];
        shaking = true;
    }

    /**
     * Stacks seven copies of itemBackground from the top of the screen; itemBackground must be
     * loaded.
     */
    private void drawTiledBackground(Graphics g) {
        for (int i = 0; i < 7; ++i) {
            g.drawImage(itemBackground, 0, i * itemBackground.getHeight(), 20);
        }
    }

    private void loadSplashImages() {
        if (splashImage == null) {
            splashImage = RacingCanvas.loadImage("splash.png");
        }
        if (itemBackground == null) {
            itemBackground = RacingCanvas.loadImage("itemback.png");
        }
    }

    /**
     * Advances and draws a banner: itemBack1 stays centred while itemBack2 and the label slide in
     * from slideOffset. Moving 20 per call, an offset of 240 reaches 0 after 12 draws, so the
     * slide speed follows the repaint rate.
     */
    private void drawSlideBanner(Graphics g, Image image, int y) {
        if (slideOffset > 0) {
            slideOffset -= slideSpeed;
        } else {
            slideOffset = 0;
        }
        g.drawImage(itemBack1, RacingCanvas.screenWidth >> 1, y, 3);
        g.drawImage(itemBack2, slideOffset + (RacingCanvas.screenWidth >> 1), y, 3);
        g.drawImage(image, slideOffset + (RacingCanvas.screenWidth >> 1), y, 3);
    }

    /**
     * Draws a pair of arrows xOffset from each edge that jitter by 2 pixels, flipping whenever
     * arrowFrame is a multiple of 5; the right arrow goes through CarSprite.drawImage and the left
     * one through drawImage.
     */
    private void drawBlinkingArrow(Graphics g, int xOffset, int y) {
        int x = xOffset;
        if (arrowFlip) {
            x += 2;
        }
        if (arrowFrame % 5 == 0) {
            arrowFlip = !arrowFlip;
        }
        ++arrowFrame;
        if (arrowFrame == 1000) {
            arrowFrame = 0;
        }
        CarSprite.drawImage(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, RacingCanvas.screenWidth - arrowImage.getWidth() - x, y, 6);
        g.drawImage(arrowImage, arrowImage.getWidth() - 5 - x, y, 6);
    }

    /**
     * Anchor 36 is BOTTOM|LEFT, so x = screenWidth - width - 3 puts the image's right edge 3
     * pixels inside the screen, 2 pixels above the bottom.
     */
    private void drawBottomImage(Graphics g, Image image) {
        int x = RacingCanvas.screenWidth - image.getWidth() - 3;
        int y = RacingCanvas.screenHeight - 2;
        g.drawImage(image, x, y, 36);
    }

    /**
     * Drops both label arrays and the disabled continue image; the arrays must exist, so this runs
     * only after the menu load step.
     */
    private void unloadMenuImages() {
        for (int i = 0; i < menuNormalImages.length; ++i) {
            if (menuNormalImages[i] == null) continue;
            menuNormalImages[i] = null;
        }
        menuNormalImages = null;
        for (int i = 0; i < menuSelectedImages.length; ++i) {
            if (menuSelectedImages[i] == null) continue;
            menuSelectedImages[i] = null;
        }
        menuSelectedImages = null;
        continueDisabledImage = null;
    }

    /**
     * Main menu input. A confirm sets keyFire; while it stays set, 33 updates of slide-out
     * animation run before the chosen row acts, so the action happens after the animation rather
     * than on the key press.
     */
    private void updateMainMenu() {
        if (noRecordShown) {
            if (GameCanvasBase.pollKeys() != 0) {
                noRecordShown = false;
                GameCanvasBase.consumeKeys();
            }
            return;
        }
        if (!showingConfirm) {
            if (keyFire) {
                // Continue (row 1) has no save during the first run, so a popup appears instead of
                // the story menu.
                if (firstRun && selectedIndex == 1) {
                    keyFire = false;
                    noRecordShown = true;
                    return;
                }
                if (slideFrame < 33) {
                    for (int i = 0; i < 9; ++i) {
                        // Row i starts moving once slideFrame exceeds 3 * i and moves 30 pixels
                        // per update, except the chosen row: row 0 moves 32 times (960 pixels) and
                        // row 8 moves 8 times (240 pixels) before the reset.
                        if (slideFrame <= i * 3 || i == selectedIndex) continue;
                        menuItemX[i] = menuItemX[i] - 30;
                    }
                    ++slideFrame;
                    return;
                }
                slideFrame = 0;
                for (int i = 0; i < 9; ++i) {
                    menuItemX[i] = RacingCanvas.screenWidth >> 1;
                }
                keyFire = false;
                switch (selectedIndex) {
                    case 0:
                        // During the first run, row 0 starts the opening race on track 1 with car
                        // 0 and every part at its last level, adding each level's effects to the
                        // car's stats.
                        if (firstRun) {
                            firstRun = true;
                            resetSaveData();
                            RaceScene.gameType = 0;
                            trackIndex = 1;
                            playerCarIndex = 0;
                            for (int i = 0; i < PartsManager.partNum; ++i) {
                                CarManager.carInfos[playerCarIndex].upgradeLevels[i] = PartsManager.partLevelNum - 1;
                                for (int j = 0; j < 3; ++j) {
                                    CarManager.carInfos[playerCarIndex].stats[j] += PartsManager.parts[i][PartsManager.partLevelNum - 1].effects[j];
                                }
                            }
                            changeScreen((byte) 2);
                            return;
                        }
                        // quick race: random owned car on a random unlocked track
                        do {
                            playerCarIndex = Math.abs(Particles.randomRange(0, 3, 1));
                        } while (!CarManager.carInfos[playerCarIndex].purchased);
                        // savedSlot -1 makes the race skip the pre-race dialog, and on a win the
                        // results skip the story unlock page.
                        RaceScene.savedSlot = -1;
                        do {
                            trackIndex = Math.abs(Particles.randomRange(0, 4, 1));
                        } while (!trackUnlocked[trackIndex]);
                        RaceScene.gameType = 0;
                        RaceScene.raceMode = 0;
                        loadProgress = 0;
                        changeScreen((byte) 2);
                        return;
                    case 1:
                        slideOffset = screenWidth;
                        beginScreen((byte) 7);
                        return;
                    case 2:
                        // Outside the first run a new game would overwrite the save, so a question
                        // is shown first; both paths end at the nickname screen (menuMode 20).
                        if (!firstRun) {
                            showingConfirm = true;
                            return;
                        }
                        beginScreen((byte) 20);
                        return;
                    case 3:
                        // Exit goes to the game-channel prompt; cancelling it returns to this
                        // screen.
                        exitReturnScreen = 1;
                        screenId = 12;
                        return;
                    case 4:
                        rankingTab = 0;
                        rankingSubTab = 0;
                        beginScreen((byte) 2);
                        return;
                    case 5:
                        submitState = 0;
                        // The phone menu edits a copy; GameData.phoneNumber changes only after a
                        // successful submit.
                        savedPhone = GameData.phoneNumber;
                        beginScreen((byte) 3);
                        return;
                    case 6:
                        beginScreen((byte) 4);
                        return;
                    case 7:
                        beginScreen((byte) 5);
                        return;
                    case 8:
                        beginScreen((byte) 6);
                        break;
                    default:
                        break;
                }
                return;
            }
            if ((GameCanvasBase.pollKeys() & 0x1000) != 0) {
                // The cursor wraps over the nine rows: from 0 the 0x1000 bit gives 8.
                selectedIndex = (selectedIndex - 1 + menuSelectedImages.length) % menuSelectedImages.length;
                GameCanvasBase.consumeKeys();
                return;
            }
            if ((GameCanvasBase.pollKeys() & 0x2000) != 0) {
                selectedIndex = (selectedIndex + 1) % menuSelectedImages.length;
                GameCanvasBase.consumeKeys();
                return;
            }
            if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                keyFire = true;
                GameCanvasBase.consumeKeys();
            }
        } else {
            // On the overwrite question, confirm continues to the nickname screen and back reopens
            // the main menu.
            if (keyFire) {
                keyFire = false;
                showingConfirm = false;
                beginScreen((byte) 20);
            } else if (keyBack) {
                keyBack = false;
                showingConfirm = false;
                beginScreen((byte) 1);
            }
            if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                keyFire = true;
                GameCanvasBase.consumeKeys();
                return;
            }
            if ((GameCanvasBase.pollKeys() & 0xA00000) != 0) {
                keyBack = true;
                GameCanvasBase.consumeKeys();
            }
        }
    }

    /**
     * Starts story mode from scratch: wipes the save, sets gameType 1 and RaceScene.playerSlot 8,
     * picks car 0 with every part at its last level (adding each level's effects to its stats),
     * saves, and loads the race on track 1.
     */
    private void startNewGame() {
        firstRun = true;
        resetSaveData();
        RaceScene.gameType = 1;
        trackIndex = 1;
        RaceScene.playerSlot = 8;
        DialogScene.choice = 0;
        playerCarIndex = 0;
        for (int i = 0; i < PartsManager.partNum; ++i) {
            CarManager.carInfos[playerCarIndex].upgradeLevels[i] = PartsManager.partLevelNum - 1;
            for (int j = 0; j < 3; ++j) {
                CarManager.carInfos[playerCarIndex].stats[j] += PartsManager.parts[i][PartsManager.partLevelNum - 1].effects[j];
            }
        }
        SaveManager.saveRecords();
        changeScreen((byte) 2);
    }

    /**
     * Loads the five story labels still null and lays them out like the main menu. Example:
     * spacing 32 on a 320-pixel screen gives ((320 - 160) >> 1) + 16 = 96, so row centres run from
     * 96 to 224.
     */
    private void loadStoryMenu() {
        int i;
        if (storyNormalImages == null) {
            storyNormalImages = new Image[5];
        }
        if (storySelectedImages == null) {
            storySelectedImages = new Image[5];
        }
        for (i = 0; i < storyNormalImages.length; ++i) {
            if (storyNormalImages[i] != null) continue;
            storyNormalImages[i] = RacingCanvas.loadImage(new StringBuffer().append("storymenu_unse").append(i).append(".png").toString());
        }
        for (i = 0; i < storySelectedImages.length; ++i) {
            if (storySelectedImages[i] != null) continue;
            storySelectedImages[i] = RacingCanvas.loadImage(new StringBuffer().append("storymenu_se").append(i).append(".png").toString());
        }
        storyItemSpacing = menuItemSpacing;
        storyItemX = new int[5];
        for (i = 0; i < 5; ++i) {
            storyItemX[i] = RacingCanvas.screenWidth >> 1;
        }
        storyItemStartY = (RacingCanvas.screenHeight - 5 * storyItemSpacing >> 1) + (storyItemSpacing >> 1);
    }

    /**
     * Drops both story label arrays; like unloadMenuImages it needs them to exist.
     */
    private void unloadStoryMenu() {
        for (int i = 0; i < storyNormalImages.length; ++i) {
            if (storyNormalImages[i] == null) continue;
            storyNormalImages[i] = null;
        }
        storyNormalImages = null;
        for (int i = 0; i < storySelectedImages.length; ++i) {
            if (storySelectedImages[i] == null) continue;
            storySelectedImages[i] = null;
        }
        storySelectedImages = null;
    }

    /**
     * Story menu input, with the same deferred slide-out as the main menu but 21 updates: row 4
     * starts after slideFrame 12 and moves 8 times.
     */
    private void updateChapterMenu() {
        if (keyFire) {
            if (slideFrame < 21) {
                for (int i = 0; i < 5; ++i) {
                    if (slideFrame <= i * 3 || i == chapterIndex) continue;
                    storyItemX[i] = storyItemX[i] - 30;
                }
                ++slideFrame;
                return;
            }
            slideFrame = 0;
            for (int i = 0; i < 5; ++i) {
                storyItemX[i] = RacingCanvas.screenWidth >> 1;
            }
            keyFire = false;
            slideOffset = screenWidth;
            switch (chapterIndex) {
                // Rows 0 and 1 both open the track select with the chosen car: row 0 as a story
                // race (gameType 1, raceMode 3), row 1 as gameType 2 with raceMode 0.
                case 0: {
                    RacingCanvas.playerCarIndex = DialogScene.choice;
                    CarManager.resetCarSprites(DialogScene.choice);
                    beginScreen((byte) 11);
                    RaceScene.gameType = 1;
                    RaceScene.raceMode = 3;
                    break;
                }
                case 1: {
                    RacingCanvas.playerCarIndex = DialogScene.choice;
                    CarManager.resetCarSprites(DialogScene.choice);
                    beginScreen((byte) 11);
                    RaceScene.gameType = 2;
                    RaceScene.raceMode = 0;
                    break;
                }
                case 2: {
                    // Row 2 opens the garage on the current car and its paint, row 3 the upgrade
                    // screen, row 4 the main menu.
                    beginScreen((byte) 8);
                    carIndex = (byte) DialogScene.choice;
                    paintIndex = (byte) CarManager.carInfos[DialogScene.choice].paintIndex;
                    break;
                }
                case 3: {
                    beginScreen((byte) 9);
                    break;
                }
                case 4: {
                    beginScreen((byte) 1);
                    break;
                }
                default:
                    break;
            }
            chapterIndex = 0;
            return;
        }
        if (keyBack) {
            keyBack = false;
            beginScreen((byte) 1);
            return;
        }
        if ((GameCanvasBase.pollKeys() & 0x1000) != 0) {
            chapterIndex = (byte) ((chapterIndex - 1 + 5) % 5);
            GameCanvasBase.consumeKeys();
            return;
        }
        if ((GameCanvasBase.pollKeys() & 0x2000) != 0) {
            chapterIndex = (byte) ((chapterIndex + 1) % 5);
            GameCanvasBase.consumeKeys();
            return;
        }
        if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
            keyFire = true;
            GameCanvasBase.consumeKeys();
            return;
        }
        if ((GameCanvasBase.pollKeys() & 0xA00000) != 0) {
            keyBack = true;
            GameCanvasBase.consumeKeys();
        }
    }

    /**
     * The banner uses menuSelectedImages[1], so the main menu labels must still be loaded.
     */
    private void drawChapterMenu(Graphics g) {
        g.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        g.drawImage(backgroundImage, 0, 0, 20);
        int bannerY = RacingCanvas.screenHeight / 10;
        drawSlideBanner(g, menuSelectedImages[1], bannerY);
        for (int i = 0; i < 5; ++i) {
            if (i == chapterIndex) {
                g.drawImage(itemSelectedBg, storyItemX[i], storyItemStartY + storyItemSpacing * i, 3);
                g.drawImage(storySelectedImages[i], storyItemX[i], storyItemStartY + storyItemSpacing * i, 3);
                continue;
            }
            g.drawImage(itemUnselectedBg, storyItemX[i] + charWidth, storyItemStartY + storyItemSpacing * i, 3);
            g.drawImage(storyNormalImages[i], storyItemX[i] + 8, storyItemStartY + storyItemSpacing * i, 3);
        }
        drawSoftKeys(g, okButtonImage, exitButtonImage, false);
    }

    /**
     * Dollar icon vertically centred at (screenWidth / 16, screenHeight / 4 - 20), with the amount
     * 4 pixels to its right.
     */
    private void drawMoneyCount(Graphics g) {
        g.setColor(16777215);
        int x = RacingCanvas.screenWidth >> 4;
        int y = (RacingCanvas.screenHeight >> 2) - 20;
        g.drawImage(dollarImage, x, y, 6);
        g.drawString(String.valueOf(money), x + dollarImage.getWidth() + 4, y - RacingCanvas.fontHeight / 2 + 1, 20);
    }

    /**
     * Draws the 80 by 40 result box of the last purchase in the middle of the screen.
     */
    private void drawPurchaseResult(Graphics g) {
        g.setColor(0);
        g.fillRect(RacingCanvas.screenWidth / 2 - 40, RacingCanvas.screenHeight / 2 - 20, 80, 40);
        g.setColor(16777215);
        g.drawRect(RacingCanvas.screenWidth / 2 - 40, RacingCanvas.screenHeight / 2 - 20, 80, 40);
        if (purchaseSucceeded) {
            g.drawString("购买成功", RacingCanvas.screenWidth / 2, RacingCanvas.screenHeight / 2 - RacingCanvas.fontHeight / 2, 17);
            return;
        }
        g.drawString("金钱不足", RacingCanvas.screenWidth / 2, RacingCanvas.screenHeight / 2 - RacingCanvas.fontHeight / 2, 17);
    }

    /**
     * Draws four 7 by 7 swatches of the car's colors 13 pixels apart below y, and a 10 by 10 white
     * frame around the current paint: paint 2 puts the swatch at y + 39 and the frame at y + 37.
     */
    private void drawCarSidebar(Graphics g, int x, int y) {
        int swatchX = x + 2;
        CarSprite.drawImage(g, sidebarImage, 0, 0, sidebarImage.getWidth(), sidebarImage.getHeight(), 7, x, y + 2, 20);
        for (int i = 0; i < 4; ++i) {
            g.setColor(CarManager.carInfos[carIndex].colors[i]);
            g.fillRect(swatchX, y + 13 * (i + 1), 7, 7);
        }
        CarSprite.drawImage(g, sidebarImage, 0, 0, sidebarImage.getWidth(), sidebarImage.getHeight(), 4, x, y + 65 - 2, 20);
        g.setColor(16777215);
        g.drawRect(swatchX - 2, y - 2 + 13 * (paintIndex + 1), 10, 10);
    }

    /**
     * Draws three position dots for carIndex, then three 100-pixel bars scaled by
     * CarManager.maxProperties, and the price of an unlocked car that is not yet bought.
     */
    private void drawCarStats(Graphics g) {
        int i;
        int x = RacingCanvas.screenWidth / 12;
        int y = RacingCanvas.screenHeight / 2 + RacingCanvas.screenHeight / 10 - 5;
        CarInfo carInfo = CarManager.carInfos[carIndex];
        for (i = 0; i < 3; ++i) {
            if (i == carIndex) {
                g.drawImage(selectedDot, x + i * 10, y, 3);
                continue;
            }
            g.drawImage(unselectedDot, x + i * 10, y, 3);
        }
        x = RacingCanvas.screenWidth / 6 + 10;
        y = (RacingCanvas.screenHeight << 1) / 3 - 10;
        g.drawImage(statBarImage, x, y, 20);
        x += statBarImage.getWidth() + 10;
        y += 2;
        int n3 = statBarImage.getHeight() / 3 + 4;
        for (i = 0; i < 3; ++i) {
            int color = CarManager.colors[i];
            g.setColor(255);
            g.drawRect(x, y + n3 * i, 100, 5);
            g.setColor(color);
            // Example: stat 0 of 150 with maximum 300 fills 50 pixels; stat 1 is inverted, so 60
            // of 300 fills (300 - 60) * 100 / 300 = 80.
            int barWidth = i == 3 ? (carInfo.stats[i] + carInfo.stats[i + 1]) * 100 / CarManager.maxProperties[i] : (i == 4 ? carInfo.stats[i + 1] * 100 / CarManager.maxProperties[i] : (i == 1 ? (CarManager.maxProperties[i] - carInfo.stats[i]) * 100 / CarManager.maxProperties[i] : carInfo.stats[i] * 100 / CarManager.maxProperties[i]));
            g.fillRect(x, y + n3 * i, barWidth, 5);
        }
        if (CarManager.carInfos[carIndex].unlocked && !CarManager.carInfos[carIndex].purchased) {
            g.setColor(16777215);
            x = RacingCanvas.screenWidth / 6 + 10;
            y = y + n3 * 3;
            g.drawImage(priceImage, x, y, 6);
            g.drawString(String.valueOf(CarManager.carInfos[carIndex].price), x + (priceImage.getWidth() << 1), y - RacingCanvas.fontHeight / 2 + 1, 20);
        }
    }

    /**
     * Fills partDeltas with the change of going from the installed level of partRow to level
     * partColumn: installed effect 5 and selected 8 give 3, and the installed level itself gives
     * 0. With no level installed (-1) the selected level's full effects are used.
     */
    private void computePartDeltas() {
        int installedLevel;
        if ((installedLevel = CarManager.carInfos[DialogScene.choice].upgradeLevels[partRow]) != -1) {
            for (int k = 0; k < 3; ++k) {
                partDeltas[k] = PartsManager.parts[partRow][partColumn].effects[k] - PartsManager.parts[partRow][installedLevel].effects[k];
            }
            return;
        }
        for (int k = 0; k < 3; ++k) {
            partDeltas[k] = PartsManager.parts[partRow][partColumn].effects[k];
        }
    }

    /**
     * Upgrade screen input. Confirm installs an open, bought level, tries to buy an open level not
     * yet bought, and does nothing for levels that are not open. Navigation wraps over levels and
     * parts and keeps the part cursor inside the six-icon window.
     */
    private void updateUpgradeMenu() {
        int n;
        if (purchaseDialog) {
            if (GameCanvasBase.pollKeys() != 0) {
                purchaseDialog = false;
                GameCanvasBase.consumeKeys();
            }
        } else {
            if (keyFire) {
                keyFire = false;
                n = DialogScene.choice;
                if (PartsManager.parts[partRow][partColumn].isOpen) {
                    if (PartsManager.parts[partRow][partColumn].isUnlocked) {
                        // Installing adds partDeltas to the car's stats; the recompute afterwards
                        // makes the preview show no change for the level just installed.
                        if (CarManager.carInfos[n].upgradeLevels[partRow] != partColumn) {
                            for (int k = 0; k < 3; ++k) {
                                CarManager.carInfos[n].stats[k] += partDeltas[k];
                            }
                            CarManager.carInfos[n].upgradeLevels[partRow] = partColumn;
                        }
                        computePartDeltas();
                        SaveManager.saveRecords();
                    } else {
                        purchaseDialog = true;
                        byte t = partRow;
                        n = partColumn;
                        // Buying only opens the level for installing; a second confirm installs
                        // it.
                        if (RacingCanvas.money >= PartsManager.parts[t][n].partPrice) {
                            RacingCanvas.money -= PartsManager.parts[t][n].partPrice;
                            PartsManager.parts[t][n].isUnlocked = true;
                            SaveManager.saveRecords();
                            purchaseSucceeded = true;
                        } else {
                            purchaseSucceeded = false;
                        }
                    }
                }
            }
            if (keyBack) {
                keyBack = false;
                beginScreen((byte) 7);
                slideOffset = screenWidth;
                partRow = 0;
                partColumn = 0;
                partScroll = 0;
            }
            n = PartsManager.partNum;
            if ((GameCanvasBase.pollKeys() & 0x1000) != 0) {
                partColumn = (byte) ((partColumn - 1 + PartsManager.partLevelNum) % PartsManager.partLevelNum);
                computePartDeltas();
                GameCanvasBase.consumeKeys();
            } else if ((GameCanvasBase.pollKeys() & 0x2000) != 0) {
                partColumn = (byte) ((partColumn + 1) % PartsManager.partLevelNum);
                computePartDeltas();
                GameCanvasBase.consumeKeys();
            } else if ((GameCanvasBase.pollKeys() & 0x4000) != 0) {
                partRow = (byte) ((partRow - 1 + n) % n);
                // Keeps partRow among the six visible icons: with eight parts, moving from 5 to 6
                // sets partScroll to 1; wrapping from 7 to 0 sets it to 0, and from 0 back to 7
                // sets it to 2.
                if (partRow - 6 + 1 > partScroll) {
                    partScroll = (byte) (partRow - 6 + 1);
                } else if (partRow < partScroll) {
                    partScroll = partRow;
                }
                computePartDeltas();
                CarManager.resetCarSprites(DialogScene.choice);
                GameCanvasBase.consumeKeys();
            } else if ((GameCanvasBase.pollKeys() & 0x8000) != 0) {
                partRow = (byte) ((partRow + 1 + n) % n);
                if (partRow - 6 + 1 > partScroll) {
                    partScroll = (byte) (partRow - 6 + 1);
                } else if (partRow < partScroll) {
                    partScroll = partRow;
                }
                computePartDeltas();
                CarManager.resetCarSprites(DialogScene.choice);
                GameCanvasBase.consumeKeys();
            } else if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                keyFire = true;
                GameCanvasBase.consumeKeys();
            } else if ((GameCanvasBase.pollKeys() & 0xA00000) != 0) {
                keyBack = true;
                GameCanvasBase.consumeKeys();
            }
        }
    }

    /**
     * Draws the upgrade screen: the car, three 80-pixel stat bars with a preview of partDeltas,
     * one dot per part, the part name, the scrolling part icons and the level list with prices,
     * locks and the installed mark.
     */
    private void drawUpgradeScreen(Graphics g) {
        int partCount = PartsManager.partNum;
        int car = DialogScene.choice;
        g.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        g.drawImage(garageBackground, 0, 0, 20);
        int bannerY = RacingCanvas.screenHeight / 10;
        drawSlideBanner(g, storySelectedImages[3], bannerY);
        drawMoneyCount(g);
        int carX = RacingCanvas.screenWidth / 3 - 8;
        int carY = RacingCanvas.screenHeight / 3 + 14;
        CarManager.carSprites[car][CarManager.carInfos[car].paintIndex].draw(g, carX, carY);
        int barX = (RacingCanvas.screenWidth >> 1) + RacingCanvas.screenWidth / 10;
        int barTop = RacingCanvas.screenHeight >> 2;
        int rowHeight = statBarImage.getHeight() / 3 + 4;
        CarInfo carInfo = CarManager.carInfos[DialogScene.choice];
        g.drawImage(statBarImage, barX, barTop, 20);
        int rowY = barTop + rowHeight - 5 - 2;
        for (int i = 0; i < 3; ++i) {
            int color = CarManager.colors[i];
            int max = CarManager.maxProperties[i];
            int delta;
            int value;
            if (i == 3) {
                delta = partDeltas[i] + partDeltas[i + 1];
                value = carInfo.stats[i] + carInfo.stats[i + 1];
            } else if (i == 4) {
                delta = partDeltas[i + 1];
                value = carInfo.stats[i + 1];
            } else {
                delta = partDeltas[i];
                value = carInfo.stats[i];
            }
            // Bars are 80 pixels at the maximum: value 100 of 200 fills 40, and a delta of +20
            // adds 8.
            int deltaWidth = delta * 80 / max;
            int valueWidth;
            // stat 1 is drawn inverted: lower is better
            if (i == 1) {
                valueWidth = (max - value) * 80 / max;
            } else {
                valueWidth = value * 80 / max;
            }
            g.setColor(2839217);
            g.drawRect(barX, rowY + rowHeight * i, 82, 5);
            g.setColor(659988);
            g.fillRect(barX + 1, rowY + rowHeight * i + 1, 81, 4);
            g.setColor(color);
            g.fillRect(barX + 1, rowY + rowHeight * i + 1, valueWidth, 4);
            // The preview is drawn only for open levels. Gains appear after the value end in color
            // 39236 and losses in red inside the bar, ending at the value end; stat 1 is inverted,
            // so a negative delta there is drawn as a gain.
            if (PartsManager.parts[partRow][partColumn].isOpen) {
                if (i == 1) {
                    if (deltaWidth < 0) {
                        g.setColor(39236);
                        g.fillRect(barX + 1 + valueWidth, rowY + rowHeight * i + 1, -deltaWidth, 4);
                    } else {
                        g.setColor(16711680);
                        g.fillRect(barX + 1 + valueWidth - deltaWidth, rowY + rowHeight * i + 1, deltaWidth, 4);
                    }
                } else if (deltaWidth > 0) {
                    g.setColor(39236);
                    g.fillRect(barX + 1 + valueWidth, rowY + rowHeight * i + 1, deltaWidth, 4);
                } else {
                    g.setColor(16711680);
                    g.fillRect(barX + 1 + valueWidth + deltaWidth, rowY + rowHeight * i + 1, -deltaWidth, 4);
                }
            }
        }
        int dotX = (RacingCanvas.screenWidth >> 1) + 10;
        int dotY = (RacingCanvas.screenHeight >> 1) + RacingCanvas.screenHeight / 16;
        for (int i = 0; i < partCount; ++i) {
            if (i == partRow) {
                g.drawImage(selectedDot, dotX + i * 10, dotY, 3);
            } else {
                g.drawImage(unselectedDot, dotX + i * 10, dotY, 3);
            }
        }
        g.drawImage(repackImage, 5, dotY, 6);
        int nameX = 5 + repackImage.getWidth() + charWidth * 3 + 4;
        g.setColor(16777215);
        g.drawString(PartsManager.parts[partRow][partColumn].name, nameX, dotY - (RacingCanvas.fontHeight >> 1), 17);
        int iconY = (RacingCanvas.screenHeight << 1) / 3;
        drawBlinkingArrow(g, 10, iconY);
        int iconSpacing = RacingCanvas.screenWidth >> 3;
        int visible = 6;
        if (6 > partCount) {
            visible = partCount;
        }
        // Centres the visible icons: with screenWidth 240 the spacing is 30 and six icons start at
        // (240 - 150) >> 1 = 45.
        int iconX = RacingCanvas.screenWidth - iconSpacing * (visible - 1) >> 1;
        g.drawImage(partsCursorImage, iconX + (partRow - partScroll) * iconSpacing, iconY, 3);
        for (int i = 0; i < visible; ++i) {
            g.drawImage(PartsManager.partImages[partScroll + i], iconX + i * iconSpacing, iconY, 3);
        }
        int y = RacingCanvas.screenHeight * 3 / 4 + 4;
        int n2 = itemSelectedImage.getHeight() + 2;
        for (int i = 0; i < PartsManager.partLevelNum; ++i) {
            PartInfo partInfo = PartsManager.parts[partRow][i];
            if (i == partColumn) {
                g.drawImage(itemSelectedImage, 3, y + i * n2, 6);
                g.drawImage(sidebarImage, 3 + (sidebarImage.getWidth() << 1), y + i * n2, 6);
            } else {
                g.drawImage(itemUnselectedImage, 3, y + i * n2, 6);
            }
            int n5 = RacingCanvas.screenWidth / 4 + 8;
            g.drawString(partInfo.levelName, n5, y + i * n2 - (RacingCanvas.fontHeight >> 1), 17);
            // Level 0 shows neither price nor lock; other levels show a lock when not open and a
            // price when open but not bought.
            if (i != 0) {
                if (partInfo.isOpen) {
                    if (!partInfo.isUnlocked) {
                        n5 = RacingCanvas.screenWidth >> 1;
                        g.drawImage(dollarImage, n5, y + i * n2, 3);
                        n5 = (RacingCanvas.screenWidth >> 1) + dollarImage.getWidth() + 2;
                        g.drawString(String.valueOf(partInfo.partPrice), n5, y + i * n2 - (RacingCanvas.fontHeight >> 1), 20);
                    }
                } else {
                    n5 = RacingCanvas.screenWidth >> 1;
                    g.drawImage(partLockImage, n5, y + i * n2, 6);
                }
            }
            // The installed level of this part gets the selected mark.
            if (CarManager.carInfos[car].upgradeLevels[partRow] != i) continue;
            n5 = RacingCanvas.screenWidth * 5 / 6;
            g.drawImage(partSelectedImage, n5, y + i * n2, 6);
        }
        drawSoftKeys(g, okButtonImage, exitButtonImage, false);
        if (purchaseDialog) {
            drawPurchaseResult(g);
        }
    }

    /**
     * Loads the four track images and the banner label once; unloadTrackImages drops them in the
     * menu release step.
     */
    private void loadTrackImages() {
        if (trackImages == null) {
            trackImages = new Image[4];
            for (int i = 0; i < 4; ++i) {
                trackImages[i] = RacingCanvas.loadImage(new StringBuffer().append("track").append(i).append(".png").toString());
            }
        }
        if (trackFontImage == null) {
            trackFontImage = RacingCanvas.loadImage("choosetrackfont_se.png");
        }
    }

    private void unloadTrackImages() {
        if (trackImages != null) {
            for (int i = 0; i < 4; ++i) {
                if (trackImages[i] == null) continue;
                trackImages[i] = null;
            }
            trackImages = null;
        }
        if (trackFontImage != null) {
            trackFontImage = null;
        }
    }

    /**
     * Shows the chosen track with a lock when closed, its stage number, the chosen car and a best
     * time: in story mode (gameType 1) the time left, trackTimeLimits[index + 1] minus bestTimes,
     * otherwise rankingTimes; "--:--" marks no record.
     */
    private void drawTrackSelect(Graphics g) {
        int car;
        int x;
        int y;
        int labelX;
        int labelY;
        g.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        g.drawImage(garageBackground, 0, 0, 20);
        int bannerY = RacingCanvas.screenHeight / 10;
        drawSlideBanner(g, trackFontImage, bannerY);
        x = RacingCanvas.screenWidth / 10;
        y = (RacingCanvas.screenHeight >> 4) * 9;
        for (int i = 0; i < 4; ++i) {
            if (i == trackMenuIndex) {
                g.drawImage(selectedDot, x + i * 10, y, 3);
                continue;
            }
            g.drawImage(unselectedDot, x + i * 10, y, 3);
        }
        y = (RacingCanvas.screenHeight >> 2) + RacingCanvas.screenHeight / 10;
        drawBlinkingArrow(g, 5, y);
        x = RacingCanvas.screenWidth / 3 + 8;
        car = DialogScene.choice;
        g.drawImage(trackImages[trackMenuIndex], x, y, 3);
        if (!trackUnlocked[trackMenuIndex]) {
            g.drawImage(lockImage, x, y, 3);
        }
        labelX = (RacingCanvas.screenWidth >> 2) * 3;
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("第").append(TipsBox.digitNames[trackMenuIndex + 1]).append("关").toString(), labelX, y - RacingCanvas.fontHeight, 17);
        x = (RacingCanvas.screenWidth >> 2) * 3 - 18;
        y = (RacingCanvas.screenHeight >> 2) * 3;
        CarManager.carSprites[car][CarManager.carInfos[car].paintIndex].draw(g, x, y);
        x = RacingCanvas.screenWidth >> 3;
        y = RacingCanvas.screenHeight - (RacingCanvas.screenHeight >> 3);
        g.drawImage(itemSelectedImage, x, y, 20);
        labelX = RacingCanvas.screenWidth / 10 - 15;
        labelY = (RacingCanvas.screenHeight >> 2) * 3;
        g.setColor(16777215);
        if (RaceScene.gameType == 1) {
            g.drawString("最佳剩余时间", labelX, labelY, 20);
        } else {
            g.drawString("最佳时间", labelX, labelY, 20);
        }
        x = (RacingCanvas.screenWidth >> 3) + 60;
        y = RacingCanvas.screenHeight - (RacingCanvas.screenHeight >> 3) - 1;
        if (RaceScene.gameType == 1) {
            if (bestTimes[trackMenuIndex] != -1) {
                RacingCanvas.drawTime(g, MissionData.trackTimeLimits[trackMenuIndex + 1] - bestTimes[trackMenuIndex], x, y);
            } else {
                g.drawString("--:--", x, y, 24);
            }
        } else if (rankingTimes[trackMenuIndex] != -1) {
            RacingCanvas.drawTime(g, rankingTimes[trackMenuIndex], x, y);
        } else {
            g.drawString("--:--", x, y, 24);
        }
        drawSoftKeys(g, okButtonImage, exitButtonImage, false);
    }

    /**
     * Intro pager shared by the main menu and the pause menu; back returns to whichever list
     * opened it, judged by screenId. The 0x4000 and 0x8000 bits page through the three pages with
     * wrap-around.
     */
    private void updateIntroPager() {
        if (keyBack) {
            keyBack = false;
            pageIndex = 0;
            if (screenId == 2) {
                selectedIndex = 0;
                settingsMode = 0;
            } else if (screenId == 1) {
                selectedIndex = 0;
                menuMode = 1;
            }
        }
        if ((GameCanvasBase.pollKeys() & 0xA00000) != 0) {
            keyBack = true;
            GameCanvasBase.consumeKeys();
        }
        if ((GameCanvasBase.pollKeys() & 0x4000) != 0) {
            if (pageIndex > 0) {
                pageIndex--;
            } else {
                pageIndex = introTexts.length - 1;
            }
            GameCanvasBase.consumeKeys();
        }
        if ((GameCanvasBase.pollKeys() & 0x8000) != 0) {
            if (pageIndex < introTexts.length - 1) {
                pageIndex++;
            } else {
                pageIndex = 0;
            }
            GameCanvasBase.consumeKeys();
        }
    }

    /**
     * Page 0's body is left-aligned and the others centred, so the control lists split by '|' line
     * up in the middle; the page number is drawn as <n>.
     */
    private void drawIntroPage(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
        }
        drawTiledBackground(g);
        drawBottomImage(g, exitButtonImage);
        drawBlinkingArrow(g, 5, RacingCanvas.screenHeight >> 1);
        int textWidth = RacingCanvas.screenWidth - 40;
        g.setColor(16777215);
        RacingCanvas.drawWrappedText(g, introTitles[pageIndex], 20, 10, textWidth, fontHeight, 1, true);
        if (pageIndex == 0) {
            RacingCanvas.drawWrappedText(g, introTexts[pageIndex], 20, 10 + fontHeight, textWidth, fontHeight, 0, true);
        } else {
            RacingCanvas.drawWrappedText(g, introTexts[pageIndex], 20, 10 + fontHeight, textWidth, fontHeight, 1, true);
        }
        g.drawString(new StringBuffer().append("<").append(pageIndex + 1).append(">").toString(), RacingCanvas.screenWidth >> 1, RacingCanvas.screenHeight - fontHeight, 17);
    }

    /**
     * Called when the race is paused: loads the pause labels (selected at 2i, unselected at 2i +
     * 1) plus the backgrounds the race released, lays out five rows and resets the cursor and
     * page.
     */
    private void loadSettingsImages() {
        if (backgroundImage == null) {
            backgroundImage = RacingCanvas.loadImage("bacground.png");
        }
        if (itemBackground == null) {
            itemBackground = RacingCanvas.loadImage("itemback.png");
        }
        if (itemUnselectedBg == null) {
            itemUnselectedBg = RacingCanvas.loadImage("item_unSelected.png");
        }
        if (itemSelectedBg == null) {
            itemSelectedBg = RacingCanvas.loadImage("item_Selected.png");
        }
        if (settingsImages == null) {
            settingsImages = new Image[10];
            settingsImages[0] = RacingCanvas.loadImage("p0.png");
            settingsImages[1] = RacingCanvas.loadImage("p1.png");
            settingsImages[2] = RacingCanvas.loadImage("p2.png");
            settingsImages[3] = RacingCanvas.loadImage("p3.png");
            settingsImages[4] = RacingCanvas.loadImage("menuword_se5.png");
            settingsImages[5] = RacingCanvas.loadImage("menuword_unse5.png");
            settingsImages[6] = RacingCanvas.loadImage("menuword_se6.png");
            settingsImages[7] = RacingCanvas.loadImage("menuword_unse6.png");
            settingsImages[8] = RacingCanvas.loadImage("p4.png");
            settingsImages[9] = RacingCanvas.loadImage("p5.png");
        }
        settingsItemSpacing = itemSelectedBg.getHeight() + itemSelectedBg.getHeight() / 3;
        settingsItemX = new int[5];
        for (int i = 0; i < 5; ++i) {
            settingsItemX[i] = RacingCanvas.screenWidth >> 1;
        }
        // Example: screenHeight 320 and spacing 32 give 80 + ((240 - 288) >> 1) = 80 - 24 = 56 for
        // the centre of the first row.
        settingsItemStartY = RacingCanvas.screenHeight / 4 + (RacingCanvas.screenHeight * 3 / 4 - 9 * settingsItemSpacing >> 1);
        if (arrowImage == null) {
            arrowImage = RacingCanvas.loadImage("arrow.png");
        }
        selectedIndex = 0;
        settingsMode = 0;
    }

    /**
     * Drops the pause images and the shared backgrounds when the pause menu closes or the race is
     * left.
     */
    private void unloadSettingsImages() {
        backgroundImage = null;
        itemBackground = null;
        itemUnselectedBg = null;
        itemSelectedBg = null;
        if (settingsImages != null) {
            for (int i = 0; i < settingsImages.length; ++i) {
                settingsImages[i] = null;
            }
            settingsImages = null;
        }
        arrowImage = null;
    }

    /**
     * Pause menu input with a 21-update slide-out before the chosen row acts. Rows: 0 resume, 1
     * restart (asks first), 2 sound and phone, 3 intro, 4 main menu (asks first). The back bits
     * resume at once.
     */
    private void updateSettingsMenu() {
        if (keyFire) {
            if (slideFrame < 21) {
                for (int i = 0; i < 5; ++i) {
                    if (slideFrame <= i * 3 || i == selectedIndex) continue;
                    settingsItemX[i] = settingsItemX[i] - 30;
                }
                ++slideFrame;
                return;
            }
            slideFrame = 0;
            for (int i = 0; i < 5; ++i) {
                settingsItemX[i] = RacingCanvas.screenWidth >> 1;
            }
            keyFire = false;
            switch (selectedIndex) {
                case 0: {
                    subMenuMode = 0;
                    unloadSettingsImages();
                    return;
                }
                case 1: {
                    confirmAction = 0;
                    settingsMode = 3;
                    confirmText = "你确定重现开始吗？";
                    return;
                }
                case 2: {
                    selectedIndex = 0;
                    submitState = 0;
                    savedPhone = GameData.phoneNumber;
                    settingsMode = 1;
                    return;
                }
                case 3: {
                    settingsMode = 2;
                    return;
                }
                case 4: {
                    confirmAction = 1;
                    settingsMode = 3;
                    confirmText = "你确定返回主菜单吗？";
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (keyBack) {
            keyBack = false;
            return;
        }
        if ((GameCanvasBase.pollKeys() & 0x1000) != 0) {
            selectedIndex = (selectedIndex - 1 + 5) % 5;
            GameCanvasBase.consumeKeys();
            return;
        }
        if ((GameCanvasBase.pollKeys() & 0x2000) != 0) {
            selectedIndex = (selectedIndex + 1) % 5;
            GameCanvasBase.consumeKeys();
            return;
        }
        if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
            keyFire = true;
            GameCanvasBase.consumeKeys();
            return;
        }
        if ((GameCanvasBase.pollKeys() & 0xA00000) != 0) {
            subMenuMode = 0;
            unloadSettingsImages();
            keyBack = true;
            GameCanvasBase.consumeKeys();
        }
    }

    /**
     * Selected row uses settingsImages[2i] on the highlight; other rows use settingsImages[2i +
     * 1], shifted like the main menu.
     */
    private void drawSettingsMenu(Graphics g) {
        g.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        g.drawImage(backgroundImage, 0, 0, 20);
        drawTiledBackground(g);
        for (int i = 0; i < 5; ++i) {
            if (i == selectedIndex) {
                g.drawImage(itemSelectedBg, settingsItemX[i], settingsItemStartY + i * settingsItemSpacing, 3);
                g.drawImage(settingsImages[i << 1], settingsItemX[i], settingsItemStartY + i * settingsItemSpacing, 3);
                continue;
            }
            g.drawImage(itemUnselectedBg, settingsItemX[i] + charWidth, settingsItemStartY + i * settingsItemSpacing, 3);
            g.drawImage(settingsImages[(i << 1) + 1], settingsItemX[i] + 8, settingsItemStartY + i * settingsItemSpacing, 3);
        }
        drawSoftKeys(g, okButtonImage, exitButtonImage, false);
    }

    /**
     * This is the results load step and also where rewards, best times and unlocks are applied. In
     * gameType 1 a win earns the reward. Outside the first run the lower time is kept as best and
     * the score total is rebuilt. With savedSlot set, the opening race resets the save instead of
     * paying out; otherwise the next track opens. Outside the first run, a win of another game
     * type earns money too, and gameType 2 keeps the lower time.
     */
    private void prepareResults() {
        setProgress(10);
        if (backgroundImage == null) {
            backgroundImage = RacingCanvas.loadImage("bacground.png");
        }
        setProgress(20);
        if (statisticsImage == null) {
            statisticsImage = RacingCanvas.loadImage("statistics.png");
        }
        setProgress(30);
        if (failImage == null) {
            failImage = RacingCanvas.loadImage("fail.png");
        }
        setProgress(40);
        if (winImage == null) {
            winImage = RacingCanvas.loadImage("win.png");
        }
        setProgress(50);
        if (itemBackground == null) {
            itemBackground = RacingCanvas.loadImage("itemback.png");
        }
        setProgress(60);
        if (itemBack1 == null) {
            itemBack1 = RacingCanvas.loadImage("itemback1.png");
        }
        setProgress(70);
        if (itemBack2 == null) {
            itemBack2 = RacingCanvas.loadImage("itemback2.png");
        }
        setProgress(90);
        if (cupImages == null) {
            cupImages = new Image[3];
            for (int i = 0; i < cupImages.length; ++i) {
                cupImages[i] = RacingCanvas.loadImage(new StringBuffer().append("cup").append(i).append(".png").toString());
            }
        }
        setProgress(100);
        // The reward starts at zero and stays zero for a loss.
        raceReward = 0L;
        if (RaceScene.gameType == 1) {
            if (RaceScene.playerWon) {
                AwardManager.load(RaceScene.lastSlot);
                raceReward = AwardManager.computeReward(raceWrecks, raceOvertakes, raceNitroCount, raceDriftTime);
                if (!firstRun) {
                    if (bestTimes[trackIndex] == -1) {
                        bestTimes[trackIndex] = raceTime;
                    } else if (bestTimes[trackIndex] > raceTime) {
                        bestTimes[trackIndex] = raceTime;
                    }
                    // The score total uses this race's time for this track even when it is not the
                    // new best, and the best times of the other tracks.
                    int[] times = new int[4];
                    for (int i = 0; i < times.length; ++i) {
                        times[i] = bestTimes[i];
                    }
                    times[trackIndex] = raceTime;
                    submitScore(times);
                }
                if (RaceScene.savedSlot != -1) {
                    if (firstRun) {
                        raceReward = 0L;
                        resetSaveData();
                    } else {
                        AwardManager.applyUnlocks();
                        // Opens the next track, wrapping: a win on track 3 reopens track 0.
                        trackUnlocked[(trackIndex + 1) % trackUnlocked.length] = true;
                        unlockedCarIndex = AwardManager.unlockedCar;
                        unlockedPartsList = AwardManager.openParts;
                    }
                }
            } else {
                raceReward = 0L;
            }
            // The reward is added and saved in every gameType 1 result, including losses where it
            // is zero.
            money += raceReward;
            SaveManager.saveRecords();
        } else if (RaceScene.playerWon) {
            AwardManager.load(RaceScene.lastSlot);
            raceReward = AwardManager.computeReward(raceWrecks, raceOvertakes, raceNitroCount, raceDriftTime);
            if (!firstRun) {
                money += raceReward;
                if (RaceScene.gameType == 2) {
                    if (rankingTimes[trackIndex] == -1) {
                        rankingTimes[trackIndex] = raceTime;
                    } else if (rankingTimes[trackIndex] > raceTime) {
                        rankingTimes[trackIndex] = raceTime;
                    }
                }
                SaveManager.saveRecords();
            }
        }
        resultMode = 0;
    }

    private void unloadResultImages() {
        backgroundImage = null;
        statisticsImage = null;
        failImage = null;
        winImage = null;
        itemBackground = null;
        itemBack1 = null;
        itemBack2 = null;
        if (cupImages != null) {
            for (int i = 0; i < cupImages.length; ++i) {
                cupImages[i] = null;
            }
            cupImages = null;
        }
    }

    /**
     * Page 2 draws the epilogue with a blinking prompt once DialogScene.summaryHeight is negative;
     * pages 0 and 1 share the background and sliding banner. Page 0 skips the reward row during
     * the first run and the overtakes row in raceMode 3, and its value column mirrors those skips.
     */
    private void drawResults(Graphics g) {
        if (resultMode == 2) {
            g.setColor(0);
            g.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
            g.setColor(16777215);
            DialogScene.paintSummary(g);
            if (DialogScene.summaryHeight < 0) {
                if (blinkCounter % 30 >= 15) {
                    g.drawString("按任意键继续游戏", RacingCanvas.screenWidth >> 1, RacingCanvas.screenHeight - RacingCanvas.fontHeight * 3, 17);
                }
                ++blinkCounter;
                if (blinkCounter >= 50000) {
                    blinkCounter = 0;
                }
            }
            return;
        }
        g.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        g.drawImage(backgroundImage, 0, 0, 20);
        int topY = RacingCanvas.screenHeight >> 2;
        for (int i = 0; i < 4; ++i) {
            g.drawImage(itemBackground, 0, topY + i * itemBackground.getHeight(), 20);
        }
        drawSlideBanner(g, statisticsImage, topY);
        if (resultMode == 0) {
            if (RaceScene.playerWon) {
                g.drawImage(cupImages[1], 207, topY, 6);
                g.drawImage(winImage, RacingCanvas.screenWidth >> 1, topY + 30, 3);
            } else {
                g.drawImage(cupImages[0], 207, topY, 6);
                g.drawImage(failImage, RacingCanvas.screenWidth >> 1, topY + 30, 3);
            }
            g.setColor(16777215);
            int labelX = RacingCanvas.screenWidth / 20;
            int labelY = (RacingCanvas.screenHeight >> 4) * 7 - (RacingCanvas.fontHeight >> 1);
            int lineOff = 0;
            for (int i = 0; i < statLabels.length; ++i) {
                if (firstRun && i == statLabels.length - 1 || RaceScene.raceMode == 3 && i == 1) continue;
                if (i == 0 && RaceScene.gameType == 1) {
                    g.drawString(new StringBuffer().append("剩余").append(statLabels[i]).toString(), labelX, labelY + lineOff, 20);
                } else {
                    g.drawString(statLabels[i], labelX, labelY + lineOff, 20);
                }
                lineOff += RacingCanvas.fontHeight + 3;
            }
            // After the final story track the total of time left, ScoreStore.totalScore, is added
            // as an extra row.
            if (RaceScene.playerWon && RaceScene.savedSlot != -1 && trackIndex == 3) {
                g.drawString("总剩余时间", labelX, labelY + lineOff, 20);
            }
            int valueX = RacingCanvas.screenWidth - 10;
            // Story races show time left: the opening race uses trackTimeLimits[0], later ones
            // trackTimeLimits[trackIndex + 1], and a loss shows 00:00:00.
            if (RaceScene.gameType == 1) {
                if (firstRun) {
                    if (RaceScene.playerWon) {
                        RacingCanvas.drawTime(g, MissionData.trackTimeLimits[0] - raceTime, valueX, labelY);
                    } else {
                        RacingCanvas.drawTime(g, 0, valueX, labelY);
                    }
                } else if (RaceScene.playerWon) {
                    RacingCanvas.drawTime(g, MissionData.trackTimeLimits[trackIndex + 1] - raceTime, valueX, labelY);
                } else {
                    RacingCanvas.drawTime(g, 0, valueX, labelY);
                }
            } else {
                RacingCanvas.drawTime(g, raceTime, valueX, labelY);
            }
            valueX = RacingCanvas.screenWidth - 10;
            labelY += RacingCanvas.fontHeight + 3;
            if (RaceScene.raceMode != 3) {
                g.drawString(new StringBuffer().append(String.valueOf(raceOvertakes)).append(" 次").toString(), valueX, labelY, 24);
                labelY += RacingCanvas.fontHeight + 3;
            }
            g.drawString(new StringBuffer().append(String.valueOf(raceNitroCount)).append(" 次").toString(), valueX, labelY, 24);
            labelY += RacingCanvas.fontHeight + 3;
            valueX = RacingCanvas.screenWidth - 10;
            RacingCanvas.drawTime(g, raceDriftTime, valueX, labelY);
            if (!firstRun) {
                labelY += RacingCanvas.fontHeight + 3;
                g.drawString(String.valueOf(raceReward), valueX, labelY, 24);
            }
            if (RaceScene.playerWon && RaceScene.savedSlot != -1 && trackIndex == 3) {
                labelY += RacingCanvas.fontHeight + 3;
                RacingCanvas.drawTime(g, ScoreStore.totalScore, valueX, labelY);
            }
        } else {
            g.setColor(16777215);
            int labelX = RacingCanvas.screenWidth / 20;
            int labelY = (RacingCanvas.screenHeight >> 2) + 15;
            int valueX = RacingCanvas.screenWidth - 10;
            if (unlockedCarIndex != -1) {
                g.drawString("开启车辆", labelX, labelY, 20);
                g.drawString(new StringBuffer().append("第").append(unlockedCarIndex + 1).append("辆").toString(), valueX, labelY, 24);
                labelY += RacingCanvas.fontHeight + 3;
            }
            if (unlockedPartsList != null) {
                g.drawString("开启零件", labelX, labelY, 20);
                labelY += RacingCanvas.fontHeight + 3;
                // entries are (part row, part level) pairs
                for (int i = 0; i < unlockedPartsList.length; i += 2) {
                    if (unlockedPartsList[i] == -1) continue;
                    g.drawString(new StringBuffer().append(PartsManager.parts[unlockedPartsList[i]][unlockedPartsList[i + 1]].name).append("  ").append(PartsManager.parts[unlockedPartsList[i]][unlockedPartsList[i + 1]].levelName).toString(), labelX, labelY, 20);
                    labelY += RacingCanvas.fontHeight + 3;
                }
            }
        }
        drawSoftKeys(g, okButtonImage, exitButtonImage, true);
    }

    /**
     * Records load progress and requests a repaint so the loading bar can show it between groups
     * of a long load step.
     */
    public final void setProgress(int progress) {
        loadProgress = progress;
        repaint();
    }

    /**
     * Draws loadFrontImage over loadBackImage, clipped to the progress share of its width: 40
     * percent of a 200-pixel image shows 80 pixels. Above 100 a blinking prompt replaces the bar.
     */
    private void drawLoadingBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        int barY = RacingCanvas.screenHeight - 50;
        int fillW = loadProgress * loadFrontImage.getWidth() / 100;
        if (loadProgress <= 100) {
            g.drawImage(loadBackImage, 0, barY, 20);
            g.setClip(0, barY, fillW, loadBackImage.getHeight());
            g.drawImage(loadFrontImage, 0, barY, 20);
            g.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
            return;
        }
        g.setColor(16777215);
        if (blinkCounter % 30 >= 15) {
            g.drawString("按任意键继续", RacingCanvas.screenWidth >> 1, barY, 17);
        }
        ++blinkCounter;
        if (blinkCounter >= 50000) {
            blinkCounter = 0;
        }
    }

    /**
     * Pre-race screen: while dialogStep is 0 and loading has begun it shows the mission text
     * (missionTexts[3] during the first run, else the one for RaceScene.raceMode) and the track
     * caption and subtitle; below them the bar, then the prompt, then the dialog scroll for
     * dialogStep 1 and 2.
     */
    private void drawLoadingScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        int barY = RacingCanvas.screenHeight - 50;
        int fillW = loadProgress * loadFrontImage.getWidth() / 100;
        if (loadProgress > 0 && dialogStep == 0) {
            g.setColor(16777215);
            if (!firstRun) {
                RacingCanvas.drawWrappedText(g, MissionData.missionTexts[RaceScene.raceMode], fontHeight << 1, fontHeight, screenWidth - (fontHeight << 2), fontHeight, 0, true);
            } else {
                RacingCanvas.drawWrappedText(g, MissionData.missionTexts[3], fontHeight << 1, fontHeight, screenWidth - (fontHeight << 2), fontHeight, 0, true);
            }
            RacingCanvas.drawWrappedText(g, DialogScene.caption, 0, fontHeight * 3 + fontHeight / 2, screenWidth, fontHeight, 1, true);
            RacingCanvas.drawWrappedText(g, DialogScene.subtitle, 5, fontHeight * 5, screenWidth - 10, fontHeight, 0, true);
        }
        if (loadProgress <= 100) {
            g.drawImage(loadBackImage, 0, barY, 20);
            g.setClip(0, barY, fillW, loadBackImage.getHeight());
            g.drawImage(loadFrontImage, 0, barY, 20);
            g.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        } else if (dialogStep == 0) {
            g.setColor(16777215);
            if (blinkCounter % 30 >= 15) {
                g.drawString("按任意键继续", RacingCanvas.screenWidth >> 1, barY, 17);
            }
            ++blinkCounter;
            if (blinkCounter >= 50000) {
                blinkCounter = 0;
            }
        } else if (dialogStep == 1) {
            g.setColor(16777215);
            DialogScene.paintSummary(g);
        } else if (dialogStep == 2) {
            g.setColor(16777215);
            DialogScene.paintSummary(g);
            if (blinkCounter % 30 >= 15) {
                g.drawString("按任意键进入游戏", RacingCanvas.screenWidth >> 1, barY, 17);
            }
            ++blinkCounter;
            if (blinkCounter >= 50000) {
                blinkCounter = 0;
            }
        }
    }

    /**
     * Loads the OK and exit soft-key images once; the Alt fields point to the same images.
     */
    private void loadOverlayImages() {
        if (okButtonImage == null) {
            okButtonImage = RacingCanvas.loadImage("ok_Selected.png");
        }
        if (okButtonAltImage == null) {
            okButtonAltImage = okButtonImage;
        }
        if (exitButtonImage == null) {
            exitButtonImage = RacingCanvas.loadImage("exit_Selected.png");
        }
        if (exitButtonAltImage == null) {
            exitButtonAltImage = exitButtonImage;
        }
    }

    /**
     * Copies results out of the race before it is released. In raceMode 3 raceTime is the time
     * limit minus the player's clock (limit index 0 during the first run, otherwise trackIndex +
     * 1); other modes use the clock directly. raceDriftTime comes from the player's boostTime and
     * raceWrecks is set to 0.
     */
    private void fetchRaceStats() {
        if (raceSession != null) {
            raceResultTimes = null;
            raceResultTimes = new int[raceSession.lapCount];
            for (int i = 0; i < raceSession.lapCount; ++i) {
                raceResultTimes[i] = raceSession.lapTimes[i];
            }
        }
        if (raceHandler == null || raceHandler.player == null) return;
        if (RaceScene.raceMode == 3) {
            if (firstRun) {
                raceTime = MissionData.trackTimeLimits[0] - raceHandler.player.raceClock;
            } else {
                raceTime = MissionData.trackTimeLimits[trackIndex + 1] - raceHandler.player.raceClock;
            }
        } else {
            raceTime = raceHandler.player.raceClock;
        }
        raceWrecks = 0;
        raceOvertakes = raceHandler.player.overtakeCount;
        raceNitroCount = raceHandler.player.nitroCount;
        raceDriftTime = raceHandler.player.boostTime;
    }

    /**
     * Anchor 36 is BOTTOM|LEFT and 40 BOTTOM|RIGHT, so the two images sit 3 pixels in from the
     * lower corners; leftOnly omits the right one.
     */
    private void drawSoftKeys(Graphics g, Image leftImage, Image rightImage, boolean leftOnly) {
        g.drawImage(leftImage, 3, RacingCanvas.screenHeight - 2, 36);
        if (leftOnly) {
            return;
        }
        g.drawImage(rightImage, RacingCanvas.screenWidth - 3, RacingCanvas.screenHeight - 2, 40);
    }

    public final void showNotify() {
    }

    /**
     * Called when the canvas is hidden. A hide caused by a native form is skipped once. Otherwise,
     * unless a network request is running (GameData.busy), the current screen is saved and the
     * resume prompt (screen 96) replaces it, and if the game-channel page was requested the game
     * is also destroyed.
     */
    public final void hideNotify() {
        if (ignoreNextHide) {
            ignoreNextHide = false;
            return;
        }
        if (!GameData.busy) {
            if (screenId != 96) {
                savedScreen = screenId;
                if (SoundPlayer.enabled) {
                    SoundPlayer.pause();
                }
                screenId = 96;
            }
            if (moreGameOpened) {
                if (SoundPlayer.enabled) {
                    SoundPlayer.pause();
                }
                moreGameOpened = false;
                GameCanvasBase.destroy();
            }
        }
    }

    /**
     * Releases the race scene and session, then resets loading state and particles; a second call
     * only resets the state because raceHandler is already null.
     */
    private void resetRace() {
        if (raceHandler != null) {
            raceHandler.release();
            raceHandler = null;
            raceSession = null;
            System.gc();
        }
        RacingCanvas.loadProgress = 0;
        trackLoaded = false;
        Particles.reset();
    }

    /**
     * Builds a race from /s<track + 1>.level and .cfg, so trackIndex 1 loads /s2.level and
     * /s2.cfg. carConfigs slot 0 is the player's car, /c<playerCarIndex + 1>.cfg. Slots 1 to
     * carCount are the opponents and use the same config.
     */
    private void loadRace() {
        setProgress(0);
        byte[] levelData = ResourceLoader.loadBytes(new StringBuffer().append("/s").append(trackIndex + 1).append(".level").toString());
        ConfigReader levelConfig = new ConfigReader(ResourceLoader.loadBytes(new StringBuffer().append("/s").append(trackIndex + 1).append(".cfg").toString()));
        ConfigReader options = new ConfigReader(ResourceLoader.loadBytes("/optimize.cfg"));
        // The named options of /optimize.cfg are enabled or disabled before the session is built.
        options.enableOption("onanimate");
        options.enableOption("onblur");
        options.enableOption("onflash");
        options.enableOption("onhalo");
        options.enableOption("oncarTypt");
        options.enableOption("oncarlt");
        options.enableOption("oncarShd");
        options.enableOption("onlensfl");
        options.enableOption("onsnow");
        options.disableOption("reflect");
        options.disableOption("billboard");
        options.disableOption("transparent");
        options.disableOption("tops");
        // Opponents use the player's car config.
        opponentCarIndex = RacingCanvas.playerCarIndex;
        int carCount = trackCarCounts[trackIndex];
        String[] carConfigs = new String[carCount + 1];
        // Slot 0 is filled with the player's config at the end; slots 1 to carCount get the
        // opponent config.
        for (int i = 0; i < carCount; ++i) {
            carConfigs[i + 1] = new StringBuffer().append("/c").append(opponentCarIndex + 1).append(".cfg").toString();
        }
        int[] opponentSpeeds = new int[carCount + 1];
        for (int i = 0; i < carCount; ++i) {
            opponentSpeeds[i + 1] = trackOpponentSpeeds[trackIndex][i];
        }
        // [0] laps, then (car id, speed, random value) per opponent
        int[] raceParams = new int[2 + carCount * 3];
        raceParams[0] = trackLapCounts[trackIndex];
        for (int i = 0; i < carCount; ++i) {
            raceParams[2 + 3 * i] = i + 1;
            raceParams[2 + 3 * i + 1] = opponentSpeeds[i + 1];
            raceParams[2 + 3 * i + 2] = MathUtil.random(5);
        }
        if (carCount > 0) {
            // One randomly chosen opponent gets one extra speed point.
            raceParams[2 + 3 * MathUtil.random(carCount - 1) + 1]++;
        }
        for (int i = 0; i < carCount; ++i) {
            raceParams[2 + 3 * i] = i + 1;
            raceParams[2 + 3 * i + 1] = opponentSpeeds[i + 1];
            raceParams[2 + 3 * i + 2] = MathUtil.random(5);
        }
        if (carCount > 0) {
            raceParams[2 + 3 * MathUtil.random(carCount - 1) + 1]++;
        }
        carConfigs[0] = new StringBuffer().append("/c").append(RacingCanvas.playerCarIndex + 1).append(".cfg").toString();
        raceSession = new PauseMenu(levelData, levelConfig, carConfigs, raceParams);
        raceHandler = new RaceScene(this);
        // lastSlot tells prepareResults which track's awards to load.
        RaceScene.lastSlot = trackIndex;
        System.gc();
    }

    /**
     * Loads a root resource by file name; a missing resource prints the IOException and returns
     * null.
     */
    public static Image loadImage(String fileName) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(fileName).toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Draws text wrapped to the given width; '|' forces a line break.
     * Returns the y position below the last line.
     */
    public static int drawWrappedText(Graphics g, String text, int x, int y, int width, int lineSpacing, int align, boolean b) {
        // For empty text nothing is drawn and y + lineSpacing is returned.
        int length = text.length();
        int start = 0;
        // Centred text is anchored at the middle of the box, x + width / 2, with anchor 17.
        int drawX = align == 0 ? x : x + width / 2;
        int anchorFlags = align == 0 ? anchorTopLeft : anchorTopCenter;
        g.setFont(RacingCanvas.font);
        int end = 0;
        while (true) {
            int breakType = 0;
            // end grows one character per loop. When text[start..end) gets wider than width, end
            // steps back one and the line breaks; reaching the end of the text finishes; a '|'
            // forces a break. Example "ab|cd" with ample width: "ab" is drawn when end reaches the
            // '|', the bar is skipped, "cd" is drawn at the end, and y + 2 * lineSpacing is
            // returned.
            if (RacingCanvas.font.substringWidth(text, start, end - start) > width) {
                breakType = 2;
                --end;
            } else if (end >= length) {
                breakType = 1;
            } else if (text.charAt(end) == '|') {
                breakType = 3;
            }
            if (breakType != 0) {
                if (end > 0) {
                    g.drawSubstring(text, start, end - start, drawX, y, anchorFlags);
                    char lastChar = text.charAt(end - 1);
                    char nextChar;
                    // hyphenate when a latin word is split across lines
                    if ((lastChar >= 'a' && lastChar <= 'z' || lastChar >= 'A' && lastChar <= 'Z') && end < text.length() && ((nextChar = text.charAt(end)) >= 'a' && nextChar <= 'z' || nextChar >= 'A' && nextChar <= 'Z')) {
                        g.drawString("-", drawX + RacingCanvas.font.stringWidth(text.substring(start, end)) / (align == 0 ? 1 : 2), y, anchorFlags);
                    }
                }
                y += lineSpacing;
                start = end;
                if (breakType == 1) {
                    return y;
                }
                // Spaces and bars at the start of the next line are skipped, moving both start and
                // end.
                while (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '|')) {
                    ++start;
                    ++end;
                }
            }
            ++end;
        }
    }

    /**
     * Wipes progress: reloads parts and cars, returns to car 0 and player slot 0, reopens only the
     * first track, clears best and ranking times, best scores, the score total and money, then
     * saves.
     */
    private static void resetSaveData() {
        PartsManager.loadParts();
        CarManager.loadCars();
        DialogScene.choice = 0;
        RaceScene.playerSlot = 0;
        int i = 0;
        while (i < trackUnlocked.length) {
            trackUnlocked[i] = defaultUnlocked[i];
            ++i;
        }
        for (i = 0; i < bestTimes.length; ++i) {
            bestTimes[i] = -1;
        }
        for (i = 0; i < rankingTimes.length; ++i) {
            rankingTimes[i] = -1;
        }
        for (i = 0; i < ScoreStore.bestScores.length; ++i) {
            ScoreStore.bestScores[i] = 0;
        }
        ScoreStore.totalScore = 0;
        money = 0L;
        SaveManager.saveRecords();
    }

    /**
     * Clears the request flags so a press from another screen does not act here, then loads the
     * page images and text.
     */
    private void loadMoreGameImages() {
        splashMusicRequested = false;
        splashMusicStopRequested = false;
        try {
            moreGameBackground = Image.createImage("/LOGO/last.png");
            moreGameButtonImage = Image.createImage("/LOGO/moregame.png");
            moreGameLinks = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.studio.example"};
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * More-games input, two-step like the logo question: a press raises a request and the next
     * update acts. Confirm opens the game-channel page through platformRequest and destroys the
     * game; the 0x800000 bit destroys it directly; any exception also destroys it.
     */
    private void handleMoreGameInput() {
        try {
            if (splashMusicRequested) {
                moreGameOpened = true;
                splashMusicRequested = false;
                GameCanvasBase.midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                GameCanvasBase.destroy();
            } else if (splashMusicStopRequested) {
                splashMusicStopRequested = false;
                GameCanvasBase.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameCanvasBase.destroy();
        }
        if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
            splashMusicRequested = true;
            return;
        }
        if ((GameCanvasBase.pollKeys() & 0x800000) != 0) {
            splashMusicStopRequested = true;
        }
    }

    /**
     * Three centred text lines; the block starts at (screenHeight - 3 * lineHeight) / 2 so it sits
     * in the vertical middle.
     */
    private void drawMoreGame(Graphics g) {
        try {
            g.drawImage(moreGameBackground, 0, 0, 20);
            g.drawImage(moreGameButtonImage, 0, RacingCanvas.screenHeight, 36);
            g.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
            g.setColor(16777215);
            for (int i = 0; i < moreGameLinks.length; ++i) {
                g.drawString(moreGameLinks[i], RacingCanvas.screenWidth - RacingCanvas.font.stringWidth(moreGameLinks[i]) >> 1, (RacingCanvas.screenHeight - RacingCanvas.font.getHeight() * 3 >> 1) + RacingCanvas.font.getHeight() * i, 20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sound and phone menu, shared by the main and pause menus. Row 0 turns sound on and starts
     * looping music track 0, row 1 stops it, row 2 opens the native phone form, row 3 submits
     * savedPhone when it has 11 characters. Rows 0 and 1 return to the calling list at once.
     */
    private void updatePhoneInput() {
        switch (submitState) {
            case 0: {
                if (keyFire) {
                    keyFire = false;
                    switch (selectedIndex) {
                        case 0: {
                            if (!SoundPlayer.enabled) {
                                SoundPlayer.enabled = true;
                                SoundPlayer.play(0, true);
                            }
                            if (screenId == 2) {
                                selectedIndex = 0;
                                settingsMode = 0;
                                break;
                            }
                            if (screenId == 1) {
                                selectedIndex = 0;
                                menuMode = 1;
                            }
                            break;
                        }
                        case 1: {
                            if (SoundPlayer.enabled) {
                                SoundPlayer.stop();
                                SoundPlayer.enabled = false;
                            }
                            if (screenId == 2) {
                                selectedIndex = 0;
                                settingsMode = 0;
                                break;
                            }
                            if (screenId == 1) {
                                selectedIndex = 0;
                                menuMode = 1;
                            }
                            break;
                        }
                        case 2: {
                            ignoreNextHide = true;
                            phoneFormFactory.showDisplayable(null, phoneForm);
                            phoneFormFactory.refresh();
                            break;
                        }
                        case 3: {
                            if (savedPhone.length() != 11) {
                                submitState = 4;
                                break;
                            }
                            submitState = 1;
                            ScoreStore.startConnection(2);
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (keyBack) {
                    keyBack = false;
                    if (screenId == 2) {
                        selectedIndex = 0;
                        settingsMode = 0;
                    } else if (screenId == 1) {
                        selectedIndex = 0;
                        menuMode = 1;
                    }
                }
                if ((GameCanvasBase.pollKeys() & 0x1000) != 0) {
                    selectedIndex = (selectedIndex - 1 + soundMenuItems.length) % soundMenuItems.length;
                    GameCanvasBase.consumeKeys();
                    return;
                }
                if ((GameCanvasBase.pollKeys() & 0x2000) != 0) {
                    selectedIndex = (selectedIndex + 1) % soundMenuItems.length;
                    GameCanvasBase.consumeKeys();
                    return;
                }
                if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                    GameCanvasBase.consumeKeys();
                    keyFire = true;
                    return;
                }
                if ((GameCanvasBase.pollKeys() & 0xA00000) == 0) break;
                GameCanvasBase.consumeKeys();
                keyBack = true;
                break;
            }
            case 1: {
                // Waits until GameData.busy is false for the connection started by the submit row.
                if (GameData.busy) break;
                if (ScoreStore.isStateOk()) {
                    submitState = 2;
                    // The number becomes phoneNumber only after ScoreStore.isStateOk() reports
                    // success.
                    GameData.phoneNumber = savedPhone;
                    ScoreStore.saveScores();
                    break;
                }
                submitState = 3;
                break;
            }
            case 2:
            case 3: {
                // Any key resets GameData.instance and returns to the menu.
                if (GameCanvasBase.pollKeys() == 0) break;
                GameData.instance.reset();
                submitState = 0;
                GameCanvasBase.consumeKeys();
                break;
            }
            case 4: {
                if (GameCanvasBase.pollKeys() == 0) break;
                submitState = 0;
                GameCanvasBase.consumeKeys();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Layout below the title: sound on at y, sound off at y + fontHeight, the label at y + 5 *
     * fontHeight, the phone box at y + 6 * fontHeight and submit at y + 8 * fontHeight. Two dots
     * mark the active sound row, and a status box follows submitState.
     */
    private void drawSoundPhoneMenu(Graphics g) {
        g.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
        }
        drawTiledBackground(g);
        g.setColor(16777215);
        int y = RacingCanvas.screenHeight >> 3;
        g.drawString("音量控制", RacingCanvas.screenWidth >> 1, y, 17);
        y += 40;
        g.setColor(255);
        int iconX = (RacingCanvas.screenWidth - RacingCanvas.font.stringWidth("打开声音")) / 2 - 15;
        int markerY;
        if (SoundPlayer.enabled) {
            markerY = y + RacingCanvas.fontHeight / 2 - 5;
        } else {
            markerY = y + RacingCanvas.fontHeight * 3 / 2 - 5;
        }
        g.fillArc(iconX, markerY, 10, 10, 0, 360);
        g.fillArc(iconX + RacingCanvas.font.stringWidth("打开声音") + 15, markerY, 10, 10, 0, 360);
        g.setColor(16777215);
        for (int i = 0; i < soundMenuItems.length; ++i) {
            if (i == selectedIndex) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            if (i == 2) {
                g.drawRect(RacingCanvas.screenWidth / 4 - 1, y + RacingCanvas.fontHeight * (i + 4) - 1, RacingCanvas.screenWidth / 2 + 1, RacingCanvas.fontHeight + 4 + 1);
                g.setColor(0);
                g.fillRect(RacingCanvas.screenWidth / 4, y + RacingCanvas.fontHeight * (i + 4), RacingCanvas.screenWidth / 2, RacingCanvas.fontHeight + 4);
                g.setColor(16777215);
                // A number of "-1" leaves the box empty.
                if (savedPhone.equals("-1")) continue;
                g.drawString(savedPhone, RacingCanvas.screenWidth / 2, y + RacingCanvas.fontHeight * (i + 4) + 2, 17);
                continue;
            }
            if (i > 2) {
                g.drawString(soundMenuItems[i], RacingCanvas.screenWidth / 2, y + RacingCanvas.fontHeight * (i + 5), 17);
                continue;
            }
            g.drawString(soundMenuItems[i], RacingCanvas.screenWidth / 2, y + RacingCanvas.fontHeight * i, 17);
        }
        g.setColor(16777215);
        g.drawString("输入手机号", RacingCanvas.screenWidth / 2, y + RacingCanvas.fontHeight * 5, 17);
        drawSoftKeys(g, okButtonImage, exitButtonImage, false);
        switch (submitState) {
            case 1: {
                RacingCanvas.drawStatusMessage(g, "正在连接，请稍候");
                return;
            }
            case 2: {
                RacingCanvas.drawStatusMessage(g, "提交成功");
                return;
            }
            case 3: {
                RacingCanvas.drawStatusMessage(g, "提交失败");
                return;
            }
            case 4: {
                g.setColor(16777215);
                g.fillRect(0, (RacingCanvas.screenHeight >> 1) - RacingCanvas.fontHeight - 5, RacingCanvas.screenWidth, RacingCanvas.fontHeight + 10);
                g.setColor(0);
                g.drawString("请输入正确的手机号", RacingCanvas.screenWidth >> 1, (RacingCanvas.screenHeight >> 1) - RacingCanvas.fontHeight, 17);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws text in a 50-pixel black band centred vertically on the screen.
     */
    private static void drawStatusMessage(Graphics g, String text) {
        g.setColor(0);
        g.fillRect(0, RacingCanvas.screenHeight - 50 >> 1, RacingCanvas.screenWidth, 50);
        g.setFont(RacingCanvas.font);
        g.setColor(16777215);
        g.drawString(text, RacingCanvas.screenWidth >> 1, RacingCanvas.screenHeight - RacingCanvas.fontHeight >> 1, 17);
    }

    /**
     * True once GameData.playerName holds three characters in the range '0' to 'z'; other
     * characters are skipped. "a b1" counts a, b and 1 and returns true; "ab" returns false.
     */
    private static boolean hasEnoughLetters() {
        int count = 0;
        for (int i = 0; i < GameData.playerName.length(); ++i) {
            if (GameData.playerName.charAt(i) < '0' || GameData.playerName.charAt(i) > 'z' || ++count != 3) continue;
            return true;
        }
        return false;
    }

    /**
     * Draws the nickname box (the current name or nothing), the submit row three lines lower, and
     * the warning band while nicknameState is 1.
     */
    private void drawNicknameInput(Graphics g) {
        g.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        g.setColor(16777215);
        g.drawString("请输入昵称", RacingCanvas.screenWidth / 2, RacingCanvas.screenHeight / 2 - RacingCanvas.fontHeight, 17);
        for (int i = 0; i < nicknameItems.length; ++i) {
            if (i == selectedIndex) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            if (i == 0) {
                g.drawRect(RacingCanvas.screenWidth / 4 - 1, RacingCanvas.screenHeight / 2 + RacingCanvas.fontHeight * i - 1, RacingCanvas.screenWidth / 2 + 1, RacingCanvas.fontHeight + 4 + 1);
                g.setColor(102);
                g.fillRect(RacingCanvas.screenWidth / 4, RacingCanvas.screenHeight / 2 + RacingCanvas.fontHeight * i, RacingCanvas.screenWidth / 2, RacingCanvas.fontHeight + 4);
                g.setColor(16777215);
                if (GameData.playerName.equals("")) continue;
                g.drawString(GameData.playerName, RacingCanvas.screenWidth / 2, RacingCanvas.screenHeight / 2 + RacingCanvas.fontHeight * i + 2, 17);
                continue;
            }
            g.drawString(nicknameItems[i], RacingCanvas.screenWidth / 2, RacingCanvas.screenHeight / 2 + RacingCanvas.fontHeight * 3, 17);
        }
        if (nicknameState == 1) {
            g.setColor(16777215);
            g.fillRect(0, (RacingCanvas.screenHeight >> 1) - RacingCanvas.fontHeight - 5, RacingCanvas.screenWidth, RacingCanvas.fontHeight + 10);
            g.setColor(0);
            g.drawString("请输入3位数字或字母昵称", RacingCanvas.screenWidth >> 1, (RacingCanvas.screenHeight >> 1) - RacingCanvas.fontHeight, 17);
        }
        drawSoftKeys(g, okButtonImage, exitButtonImage, false);
    }

    /**
     * Rebuilds ScoreStore.totalScore as the sum of time left, trackTimeLimits[i + 1] - times[i],
     * over tracks with a best time, then inserts it into the local top five under the player's
     * name and saves.
     */
    private static void submitScore(int[] times) {
        ScoreStore.totalScore = 0;
        for (int i = 0; i < times.length; ++i) {
            if (bestTimes[i] == -1) continue;
            ScoreStore.totalScore += MissionData.trackTimeLimits[i + 1] - times[i];
        }
        int newScore = ScoreStore.totalScore;
        String newName = GameData.playerName;
        // insert into the local top five, shifting lower entries down
        for (int i = 0; i < 5; ++i) {
            // Ties go below the existing entry: scores 500, 400, 300, 200, 100 with a new 400
            // insert at index 2, and 100 drops off.
            if (newScore <= GameData.scores[i]) continue;
            for (int k = 4; k > i; --k) {
                GameData.names[k] = GameData.names[k - 1];
                GameData.scores[k] = GameData.scores[k - 1];
            }
            GameData.names[i] = newName;
            GameData.scores[i] = newScore;
            break;
        }
        ScoreStore.saveScores();
    }

    /**
     * Right-aligns a millisecond time at x as MM:SS:hh, placing each part by measuring the
     * template to its right. Example 83456 gives minutes 1, seconds 23, hundredths 45, drawn as
     * 01:23:45; more than 59 minutes shows 59 in the minutes field only.
     */
    private static void drawTime(Graphics g, int time, int x, int y) {
        int hundredths = time % 1000 / 10;
        int seconds = time / 1000 % 60;
        int minutes = time / 1000 / 60;
        if (minutes > 59) {
            g.drawString("59", x - RacingCanvas.font.stringWidth(":00:00"), y, 24);
        } else if (minutes > 9) {
            g.drawString(String.valueOf(minutes), x - RacingCanvas.font.stringWidth(":00:00"), y, 24);
        } else {
            g.drawString("0", x - RacingCanvas.font.stringWidth("0:00:00"), y, 24);
            g.drawString(String.valueOf(minutes), x - RacingCanvas.font.stringWidth(":00:00"), y, 24);
        }
        g.drawString(":", x - RacingCanvas.font.stringWidth("00:00"), y, 24);
        if (seconds > 9) {
            g.drawString(String.valueOf(seconds), x - RacingCanvas.font.stringWidth(":00"), y, 24);
        } else {
            g.drawString("0", x - RacingCanvas.font.stringWidth("0:00"), y, 24);
            g.drawString(String.valueOf(seconds), x - RacingCanvas.font.stringWidth(":00"), y, 24);
        }
        g.drawString(":", x - RacingCanvas.font.stringWidth("00"), y, 24);
        if (hundredths > 9) {
            g.drawString(String.valueOf(hundredths), x, y, 24);
            return;
        }
        g.drawString("0", x - RacingCanvas.font.stringWidth("0"), y, 24);
        g.drawString(String.valueOf(hundredths), x, y, 24);
    }
}
