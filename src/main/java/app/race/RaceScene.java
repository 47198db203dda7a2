/*
 * Runs one race from loading to the end decision, keeping positions, speeds and distances in
 * 20-bit fixed point. The call order is the constructor, then start once, then render once per
 * frame until exitRequested becomes true, then release. start reads the track, the race parameters
 * and the AI tables from the level record, builds the cars through placeCars and loads the HUD
 * images, reporting progress to the canvas as it goes. render times the frame, steps every
 * registered vehicle, resolves contacts between pairs of cars, counts laps and passes, and draws
 * the scene and HUD. It also runs the pre-race splash or story dialog and decides whether the
 * player won. The static fields are shared with other screens and choose the mode, the story slot
 * and the dialog stage.
 */
package app.race;

import app.race2.RacingCanvas;
import racing.track.Track;
import engine.scene.entity.Vehicle;
import engine.scene.render.CarTexture;
import engine.world.render.RenderState;
import engine.scene.render.TextureSlot;
import engine.world.math.CarPacer;
import engine.scene.geom.Vector3;
import engine.world.scene.SceneRenderer;
import engine.util.CarSprite;
import engine.util.ConfigReader;
import engine.util.TextureCache;
import engine.io.ResourceLoader;
import racing.car.Car;
import racing.car.CarState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScene {
    /**
     * Only the value 1 is tested; with 1, start may tie the story dialog to playerSlot.
     */
    public static int gameType;
    /**
     * Modes 0 to 3 choose the lap count, the car count, the AI config file and the win rule; in
     * mode 3 the player's raceClock counts down from the time limit.
     */
    public static int raceMode;
    public static int playerSlot;
    public Car player;
    public SceneRenderer renderer;
    public boolean exitRequested;
    public static boolean playerWon;
    /**
     * Every racer in slot order, where slot 0 is the player after placeCars; null after release.
     */
    private Car[] cars;
    /**
     * One CarState is shared by all cars; render writes the steering input into it before stepping
     * the vehicles.
     */
    private CarState carState;
    /**
     * firstActive and lastActive bound the occupied part of activeSprites; starting at 0 and -1
     * gives an empty range, so the step loop in render does nothing until a vehicle is registered.
     */
    private int firstActive;
    private int lastActive;
    /**
     * Milliseconds since the race logic started, summed from the averaged step time; it stops
     * growing once the player has finished.
     */
    private int raceTime;
    /**
     * -1 means no story dialog goes with this race; any other value is the dialog scene that start
     * loads and release clears.
     */
    public static int savedSlot = -1;
    /**
     * Dialog stage read by render: 0 means no dialog is running, 1 plays the dialog, and 2 makes
     * render request an exit.
     */
    public static int stage;
    private CarSprite splash;
    private byte loadStep;
    public static int lastSlot;
    private Track track;
    /**
     * Level record handed to start; it supplies the track bytes, configs and race parameters and
     * receives the standings, the lap count and the lap times.
     */
    private PauseMenu levelData;
    private String[] carNames;
    /**
     * Registry of vehicles stepped each frame; a vehicle's slot field holds its index here, or -1
     * when it is not registered. The array doubles when full.
     */
    private Vehicle[] activeSprites;
    private int activeCount;
    /**
     * Lowest index where the next free-slot search starts; registering moves it past the new entry
     * and unregistering moves it back down.
     */
    private int nextFree;
    public static RaceScene instance;
    private Image nitroEmptyImage;
    private Image nitroFillImage;
    private Image meterImage;
    private Image rankImage;
    private Image tableImage;
    private Image circleImage;
    private Image slashImage;
    private Image pointImage;
    private Image pauseButtonImage;
    private Image enemyCarSignImage;
    private Image playerCarSignImage;
    private Image roadSignImage;
    private Image trunImage;
    /**
     * Ten digit images each: numImages for the race clock, hnumImages for rank and lap, xnumImages
     * for totals and the speed readout.
     */
    private Image[] numImages, hnumImages, xnumImages;
    /**
     * Set to 0 in start and placeCars, matching the slot where placeCars creates the player.
     */
    private int playerIndex;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Ensures the estimate and sort of final standings run once, on the first frame after the
     * player finishes.
     */
    private boolean resultsComputed;
    /**
     * 0 until the first frame, which makes the first delta zero.
     */
    private long lastFrameTime;
    /**
     * Starts at 3 and is kept between 1 and 6: raised after fast frames and lowered after slow
     * ones.
     */
    private int frameBudget;
    private boolean loaded;

    public int carCount;
    public int lapsTotal;
    private int timeLimit;
    /**
     * Track position copied from the track in start; placeCars spawns from it, and lap windows are
     * measured forward from it.
     */
    public long trackLength;

    /**
     * Wrapping accumulator of step units that stays below one unit of 1 << 20 after each frame.
     */
    private long trackPosition;
    /**
     * Sized to carCount and filled by addFinishedCar; render compacts it as entries are removed.
     */
    private Car[] finishedCars;
    private int finishedCount;
    private long frameCount;
    private long frameTimeSum;
    private long averageFrameTime;
    /**
     * Race logic in render runs only while this is at or below zero; the splash ending sets it to
     * 0. The initial 4194304 equals 4 << 20.
     */
    private long countdown;
    /**
     * Length of the red boost segment on the nitro bar; render shrinks it every frame and resets
     * it to 0 once it is used up, and release clears it.
     */
    public static long boostTimer = 0L;
    private int flashCounter;
    private long fps;
    /**
     * While this is 1 or -1 and cars are playing, render blinks the turn image for about 30
     * frames, then sets it back to 0.
     */
    public static int flashState;
    private int resultFlashTimer;
    public static int flashCount;
    /**
     * Two values per opponent taken from the race parameters; the first of each pair becomes that
     * opponent's speed level in placeCars.
     */
    private int[] trackPoints;

    public RaceScene(RacingCanvas parent) {
        int[] defaults = {1, 2, 3, 4};
        this.carNames = null;
        this.player = null;
        this.cars = null;
        this.carState = new CarState();
        this.activeCount = 0;
        this.firstActive = 0;
        // lastActive one below firstActive marks the registry range as empty.
        this.lastActive = firstActive - 1;
        this.nextFree = 0;
        this.activeSprites = null;
        this.trackLength = 0L;
        this.lastFrameTime = 0L;
        this.frameBudget = 3;
        this.loaded = false;
        this.countdown = 4194304L;
        this.flashCounter = 0;
        this.fps = 0L;
        this.resultFlashTimer = 0;
        this.nitroEmptyImage = null;
        this.nitroFillImage = null;
        this.meterImage = null;
        this.rankImage = null;
        this.tableImage = null;
        this.circleImage = null;
        this.slashImage = null;
        this.pointImage = null;
        this.pauseButtonImage = null;
        this.enemyCarSignImage = null;
        this.playerCarSignImage = null;
        this.roadSignImage = null;
        this.trunImage = null;
        this.numImages = null;
        this.hnumImages = null;
        this.xnumImages = null;
        this.loadStep = 0;
        // The static instance lets other code reach the running scene; release sets it back to
        // null.
        instance = this;
        this.splash = new CarSprite("/start.sprite", "/start.png");
    }

    /**
     * Must run before render, since render and release use the cars, images and track it creates;
     * screenHeight is the height minus the last argument. The AI tables have to be loaded before
     * placeCars, because opponent speeds are read from Car.tableY.
     */
    public final void start(RacingCanvas canvas, PauseMenu data, int width, int height, int angle) {
        RaceScene.screenWidth = width;
        RaceScene.screenHeight = height - angle;
        ConfigLoader.loadConfig();
        // On the first run the race is forced into mode 3 with the dialog box on, and a story slot
        // follows playerSlot only for gameType 1.
        if (RacingCanvas.firstRun) {
            RaceScene.raceMode = 3;
            DialogBox.active = true;
            if (RaceScene.gameType == 1) {
                RaceScene.savedSlot = RaceScene.playerSlot;
            } else {
                RaceScene.savedSlot = -1;
            }
        } else {
            DialogBox.active = false;
            // On later runs the story dialog is replayed only when the last played slot is the
            // player's current slot.
            if (RaceScene.gameType == 1 && RaceScene.lastSlot == RaceScene.playerSlot) {
                RaceScene.savedSlot = RaceScene.lastSlot;
            } else {
                RaceScene.savedSlot = -1;
            }
        }
        this.activeSprites = new Vehicle[16];
        this.renderer = new SceneRenderer();
        RenderState a1;
        // The shared renderer state becomes current and gets a fresh texture table and cache, so
        // nothing from an earlier race stays bound.
        RenderState.current = a1 = SceneRenderer.shared;
        RenderState.textures = new CarTexture[255];
        CarTexture.clear();
        TextureSlot.clear();
        RenderState.textureCache = new TextureCache();
        System.gc();
        canvas.setProgress(20);
        this.levelData = data;
        // The track bytes are taken out of the level record and its reference is cleared, so only
        // the track loader still holds the buffer.
        byte[] tex = data.data;
        data.data = null;
        track = new Track();
        track.load(tex, renderer, data.config, false);
        trackLength = track.trackLength;
        canvas.setProgress(30);
        carNames = data.carConfigs;
        int[] carData = data.raceParams;
        // raceParams holds the lap count, the time limit, then three ints per opponent. For
        // opponent k the triple starts at index 2 + 3k: the first value goes to standings column 0
        // and the next two to trackPoints. With length 11 this gives 3 opponents.
        this.carCount = (carData.length - 2) / 3;
        this.trackPoints = new int[2 * carCount];
        for (int car = 0; car < carCount; car++) {
            this.trackPoints[car << 1] = carData[car * 3 + 1 + 2];
            this.trackPoints[(car << 1) + 1] = carData[car * 3 + 2 + 2];
        }
        // Adds the player to the opponent count.
        this.carCount++;
        this.playerIndex = 0;
        if (this.playerIndex >= this.carCount) {
            this.playerIndex = this.carCount - 1;
        }
        // One row per car: column 0 is an identifier taken from the race parameters (0 for the
        // player) and column 1 will hold the finishing time or distance.
        this.levelData.standings = new int[this.carCount][2];
        int dataIndex = 0;
        for (int slot = 0; slot < this.carCount; slot++) {
            this.levelData.standings[slot] = new int[2];
            this.levelData.standings[slot][1] = 0;
            if (slot == this.playerIndex) {
                this.levelData.standings[slot][0] = 0;
            } else {
                this.levelData.standings[slot][0] = carData[dataIndex * 3 + 2];
                dataIndex++;
            }
        }
        // The lap count from the parameters is replaced for modes 0, 1 and 3, so only mode 2 keeps
        // it.
        this.lapsTotal = carData[0];
        if (raceMode == 1) {
            this.lapsTotal = 4;
        } else if (raceMode == 0) {
            this.lapsTotal = 2;
        } else if (raceMode == 3) {
            this.lapsTotal = 2;
        }
        this.timeLimit = carData[1];
        // Mode 3 takes its limit from the mission table: entry 0 on the first run, entry lastSlot
        // + 1 otherwise.
        if (RaceScene.raceMode == 3) {
            if (RacingCanvas.firstRun) {
                timeLimit = MissionData.trackTimeLimits[0];
            } else {
                timeLimit = MissionData.trackTimeLimits[RaceScene.lastSlot + 1];
            }
        }
        this.levelData.lapCount = this.lapsTotal;
        int slot = RaceScene.lastSlot;
        ConfigReader config = null;
        // The first run always reads AI file 8, later runs read the file for lastSlot, and mode 0
        // uses the chase variant.
        if (RacingCanvas.firstRun) {
            if (RaceScene.raceMode == 0) {
                config = new ConfigReader("/cap_car_ai8_chase.cfg");
            } else {
                config = new ConfigReader("/cap_car_ai8.cfg");
            }
        } else if (RaceScene.raceMode == 0) {
            config = new ConfigReader(new StringBuffer().append("/cap_car_ai").append(slot).append("_chase.cfg").toString());
        } else {
            config = new ConfigReader(new StringBuffer().append("/cap_car_ai").append(slot).append(".cfg").toString());
        }
        // Four weight arrays named ai0 to ai3 are read into the static AI table that release
        // clears.
        for (int aiIndex = 0; aiIndex < 4; aiIndex++) {
            Car.aiWeights[aiIndex] = config.getIntArray(new StringBuffer().append("ai").append(aiIndex).toString());
        }
        // getIntArray is indexed later in the code. tableY[i - 1] is the starting speed of opponent i
        // as a percentage of the player's max speed.
        Car.tableX = config.getIntArray("propertys_scale");
        Car.tableY = config.getIntArray("start_speed_scale");
        // The number of cars to build is set by mode here; placeCars creates exactly this many.
        switch (raceMode) {
            case 0 -> this.carCount = 6;
            case 1 -> this.carCount = 6;
            case 2 -> this.carCount = 4;
            case 3 -> this.carCount = 5;
        }
        placeCars(trackLength);
        // The camera starts at the player's spawn pose, so the first frame is not interpolated
        // from an old race.
        Car.cameraMatrix.copy(player.position);
        Car.cameraFrame.set(player.direction.x, player.direction.z);
        canvas.setProgress(40);
        // computeFrameDelta divides by this value, so the config must give a nonzero fps.
        fps = new ConfigReader(ResourceLoader.loadBytes("/driver.cfg")).getInt("basic.fps");
        canvas.setProgress(50);
        nitroEmptyImage = RacingCanvas.loadImage("gameUI/nitro_empty.png");
        nitroFillImage = RacingCanvas.loadImage("gameUI/nitro_fill.png");
        meterImage = RacingCanvas.loadImage("gameUI/meter.png");
        rankImage = RacingCanvas.loadImage("gameUI/rank.png");
        tableImage = RacingCanvas.loadImage("gameUI/table.png");
        circleImage = RacingCanvas.loadImage("gameUI/circle.png");
        slashImage = RacingCanvas.loadImage("gameUI/slash.png");
        pointImage = RacingCanvas.loadImage("gameUI/point.png");
        canvas.setProgress(60);
        pauseButtonImage = RacingCanvas.loadImage("gameUI/pauseButton.png");
        enemyCarSignImage = RacingCanvas.loadImage("gameUI/enemyCarSign.png");
        playerCarSignImage = RacingCanvas.loadImage("gameUI/playerCarSign.png");
        roadSignImage = RacingCanvas.loadImage("gameUI/roadSign.png");
        trunImage = RacingCanvas.loadImage("gameUI/trun.png");
        flashState = 0;
        resultFlashTimer = 0;
        RacingCanvas.loadImage("gameUI/cars.png");
        canvas.setProgress(70);
        numImages = new Image[10];
        for (int a = 0; a < 10; a++) {
            numImages[a] = RacingCanvas.loadImage(new StringBuffer().append("gameUI/num").append(a).append(".png").toString());
        }
        hnumImages = new Image[10];
        for (int a = 0; a < 10; a++) {
            hnumImages[a] = RacingCanvas.loadImage(new StringBuffer().append("gameUI/hnum").append(a).append(".png").toString());
        }
        xnumImages = new Image[10];
        for (int a = 0; a < 10; a++) {
            xnumImages[a] = RacingCanvas.loadImage(new StringBuffer().append("gameUI/xnum").append(a).append(".png").toString());
        }
        canvas.setProgress(80);
        data.config.getInt("ondn");
        SceneRenderer.onSky = data.config.getInt("onsky") == 1;
        canvas.setProgress(90);
        // Runs after placeCars because the renderer takes the finished cars array.
        SceneRenderer.shared.load(track, cars, data.config, this);
        if (track.hasCheckpoints) {
            Particles.init(200, 0);
        }
        canvas.setProgress(100);
        if (track.hasCheckpoints) {
            Particles.init(200, 0);
        }
        // When a story slot is set, the dialog is loaded now and stage 1 makes render play it
        // before the splash.
        if (RaceScene.savedSlot != -1) {
            DialogScene.loadScene(RaceScene.savedSlot);
            RaceScene.stage = 1;
            DialogScene.loadState = 0;
        }
        TipsBox.init();
        if (DialogBox.active) {
            DialogBox.init();
        }
        // loaded false makes render run the dialog or splash phase before race logic starts.
        loaded = false;
        System.gc();
        canvas.setProgress(110);
    }

    /**
     * Builds carCount cars with slot 0 as the player, spawns each on the track, faces it along the
     * segment normal, links it into a neighbour chain and registers it for stepping. It then sets
     * the starting speeds and leaves Car.playing false until the splash ends.
     */
    private void placeCars(long trackOffset) {
        if (carCount == 1) {
            // A lone car starts 1677721600 (1600 << 20) back along the lap; adding lapLength
            // before the remainder keeps the result non-negative when that shift is at most one
            // lap past the offset.
            trackOffset = (trackOffset - 1677721600L + track.lapLength) % track.lapLength;
        }
        long basePos = trackOffset;
        // Seeds the shared render time with the starting position.
        RenderState.time = trackOffset;
        cars = new Car[carCount];
        finishedCars = new Car[carCount];
        int nextOpponent = 0;
        playerIndex = 0;
        for (int slot = 0; slot < cars.length; slot++) {
            if (slot == playerIndex) {
                player = new Car(track, levelData, carNames[0], carState, levelData.config, 0, RacingCanvas.playerCarIndex);
                cars[slot] = player;
            } else {
                Car car = new Car(track, levelData, carNames[nextOpponent + 1], carState, levelData.config, 1, RacingCanvas.opponentCarIndex);
                cars[slot] = car;
                cars[slot].setSpeedLevel(trackPoints[nextOpponent << 1]);
                nextOpponent++;
            }
            new CarPacer();
            // Time trial spreads the cars evenly over one lap; other modes stagger them behind each other.
            if (raceMode == 3) {
                trackOffset = basePos + track.lapLength * slot / 5L;
            } else {
                // The added step grows with the slot, so the offsets behind the start are
                // cumulative: 0, 1, 3, 6 times 400 << 20 for slots 0 to 3.
                trackOffset += 419430400L * slot;
            }
            // Even slots take the positive quarter-width offset and odd slots the negative one, so
            // the grid alternates sides; positionAt receives the negated value.
            if (slot % 2 == 0) {
                cars[slot].targetLateral = track.width / 4L * 20L;
            } else {
                cars[slot].targetLateral = -(track.width / 4L) * 20L;
            }
            Vector3 spawnPos = track.positionAt(trackOffset, -cars[slot].targetLateral, 0);
            cars[slot].resetDirection();
            cars[slot].position.copy(spawnPos);
            // Projecting the snapped spawn back onto the track gives its distance; trackPosition,
            // distanceDriven and previousPosition all start equal, so the first frame sees no
            // movement.
            long dist = track.projectOnTrack(cars[slot].position.x, cars[slot].position.z, 0);
            cars[slot].trackPosition = dist;
            cars[slot].distanceDriven = dist;
            cars[slot].previousPosition = dist;
            // The segment index at the spawn supplies both the edges for the lateral offset and
            // the normal for the heading.
            int warp = track.segmentAt(dist, 0);
            // lateralOffset is set from the segment edges here. The collision pass compares it as a
            // position across the road.
            cars[slot].lateralOffset = Track.lateralOffset(cars[slot].position.x, cars[slot].position.z, track.leftEdge(warp), track.rightEdge(warp), track.leftEdge(warp + 1), track.rightEdge(warp + 1));
            Vector3 normal = track.normalAt(warp);
            Vehicle veh;
            (veh = cars[slot]).direction.set((cars[slot]).position.x + normal.x, (cars[slot]).position.y, (cars[slot]).position.z + normal.z);
            veh.direction.subtract(veh.position);
            veh.direction.normalize();
            // resetDirection runs before the new heading is built and saveDirection after it, so
            // the saved heading is the spawn heading.
            cars[slot].saveDirection();
            // The player in slot 0 starts last: with 6 cars the player has rank 6 and slot 5 has
            // rank 1.
            cars[slot].rank = carCount - slot;
            cars[slot].currentLap = 1;
            // A car that spawns within the window just past the start line starts armed, so its
            // next forward crossing a lap later counts.
            cars[slot].lapArmed = withinWindow(cars[slot].trackPosition, trackLength);
            // Links the cars into a chain in slot order, which sortByProgress later reorders as
            // ranks swap.
            if (slot > 0) {
                cars[slot].leftNeighbour = cars[slot - 1];
                cars[slot - 1].rightNeighbour = cars[slot];
            }
            Vehicle s = cars[slot];
            // Only unregistered vehicles are added. A full registry of 16 grows to 32, and the
            // search from nextFree takes the first empty entry.
            if (s.slot < 0) {
                if (activeCount == activeSprites.length) {
                    Vehicle[] larger = new Vehicle[activeSprites.length << 1];
                    System.arraycopy(activeSprites, 0, larger, 0, activeSprites.length);
                    activeSprites = larger;
                }
                for (int i = nextFree; i < activeSprites.length; i++) {
                    if (activeSprites[i] == null) {
                        s.slot = i;
                        activeSprites[i] = s;
                        activeCount++;
                        nextFree = i + 1;
                        if (i > lastActive) {
                            lastActive = i;
                        } else if (i < firstActive) {
                            firstActive = i;
                        }
                        break;
                    }
                }
            }
            // In mode 3 the player's clock starts at the time limit and counts down.
            if (raceMode == 3) {
                player.raceClock = timeLimit;
            }
        }
        if (raceMode == 3) {
            for (int i = 1; i < cars.length; i++) {
                // Opponent i starts at i fifths of the player's top speed; for example slot 2 gets
                // 40 percent.
                cars[i].forwardSpeed = player.maxSpeed * i / 5L;
            }
        } else {
            for (int i = 1; i < cars.length; i++) {
                cars[i].forwardSpeed = player.maxSpeed * Car.tableY[i - 1] / 100L;
            }
        }
        Car.playing = false;
    }

    /**
     * Measures how far pos lies ahead of ref around the lap and reports whether that is under
     * track.window. With lapLength 1000, window 50 and ref 980, pos 10 gives (10 - 980 + 1000) %
     * 1000 = 30, so true, while pos 960 gives 980, so false. Adding lapLength keeps the remainder
     * non-negative when both values lie in [0, lapLength).
     */
    private boolean withinWindow(long pos, long ref) {
        long gap;
        if ((gap = (pos - ref + track.lapLength) % track.lapLength) < track.window) {
            return true;
        }
        return false;
    }

    /**
     * Undoes start and placeCars: it unloads the renderer and splash, drops the HUD images, clears
     * the dialog statics when a story slot was used, resets the dialog and tips boxes, unregisters
     * every car and clears the static AI tables and instance. It dereferences player, so it must
     * follow start.
     */
    public final void release() {
        SceneRenderer.shared.unload();
        if (splash != null) {
            splash.release();
            splash = null;
        }
        this.track = null;
        this.levelData = null;
        this.track = null;
        this.player.release();
        this.nitroEmptyImage = null;
        this.nitroFillImage = null;
        this.meterImage = null;
        this.rankImage = null;
        this.tableImage = null;
        this.circleImage = null;
        this.slashImage = null;
        this.pointImage = null;
        this.enemyCarSignImage = null;
        this.playerCarSignImage = null;
        this.roadSignImage = null;
        this.trunImage = null;
        this.pauseButtonImage = null;
        for (int a = 0; a < 10; a++) {
            numImages[a] = null;
        }
        numImages = null;
        for (int a = 0; a < 10; a++) {
            hnumImages[a] = null;
        }
        hnumImages = null;
        for (int a = 0; a < 10; a++) {
            xnumImages[a] = null;
        }
        xnumImages = null;
        // Dialog data exists only when a story slot was set, so it is cleared only in that case.
        if (RaceScene.savedSlot != -1) {
            DialogScene.dialogBox = null;
            if (DialogScene.girlImages != null) {
                for (int i = 0; i < DialogScene.girlCount; i++) {
                    if (DialogScene.girlImages[i] != null) {
                        DialogScene.girlImages[i] = null;
                    }
                }
                DialogScene.girlImages = null;
            }
            DialogScene.currentLines = null;
            for (int i = 0; i < DialogScene.lines.length; i++) {
                DialogScene.lines[i] = null;
            }
            DialogScene.lines = null;
            for (int i = 0; i < DialogScene.replies.length; i++) {
                DialogScene.replies[i] = null;
            }
            DialogScene.replies = null;
            for (int i = 0; i < DialogScene.lateLines.length; i++) {
                DialogScene.lateLines[i] = null;
            }
            DialogScene.lateLines = null;
            DialogScene.manImage = null;
            DialogScene.summary = null;
            DialogScene.scrollOffset = 0;
            DialogScene.phase = 0;
            DialogScene.currentSpeakers = null;
            DialogScene.lateSpeakers = null;
            DialogScene.replySpeakers = null;
            DialogScene.summaryY = RacingCanvas.screenHeight;
        }
        // Stage goes back to 0 so the next race starts without a running dialog.
        RaceScene.stage = 0;
        DialogBox.reset();
        TipsBox.reset();

        if (this.cars != null) {
            for (int slot = 0; slot < this.cars.length; slot++) {
                Vehicle veh;
                // Mirrors registration in placeCars: the entry is emptied, the range shrinks when
                // the slot was at an end, nextFree moves down to the freed slot, and the vehicle
                // is marked unregistered with -1.
                if ((veh = this.cars[slot]).slot >= 0) {
                    this.activeSprites[veh.slot] = null;
                    if (veh.slot == this.lastActive) {
                        this.lastActive--;
                    } else if (veh.slot == this.firstActive) {
                        this.firstActive++;
                    }
                    if (veh.slot < this.nextFree) {
                        this.nextFree = veh.slot;
                    }
                    this.activeCount--;
                    veh.slot = -1;
                }
                this.cars[slot] = null;
            }
        }
        this.player = null;
        this.cars = null;
        this.finishedCars = null;
        // The static AI tables are cleared here and reloaded by the next start.
        for (int a = 0; a < 4; a++) {
            Car.aiWeights[a] = null;
        }
        Car.tableX = null;
        Car.tableY = null;
        if (this.activeSprites != null) {
            for (int a = 0; a < this.activeSprites.length; a++) {
                this.activeSprites[a] = null;
            }
        }
        this.activeSprites = null;
        this.renderer = null;
        instance = null;
        this.levelData = null;
        CarSprite.clear();
        // boostTimer is static, so it is reset here or the next race would show the old boost.
        boostTimer = 0L;
        System.gc();
    }

    /**
     * Returns this frame's milliseconds clamped to [target / 2, target], where target = 1000 / fps
     * - 6. With fps 25 the target is 34 and the minimum 17: a 10 ms frame sleeps 7 ms, returns 17
     * and raises frameBudget because 10 < 25; a 50 ms frame exceeds 42, lowers frameBudget and
     * returns 34. The first call measures 0 and so sleeps the minimum.
     */
    private long computeFrameDelta() {
        long now = System.currentTimeMillis();
        if (this.lastFrameTime == 0L) {
            this.lastFrameTime = now;
        }
        long elapsed = now - this.lastFrameTime;
        this.lastFrameTime = now;
        long target = 1000L / this.fps - 6;
        long minimum = target / 2;
        if (elapsed < target) {
            if (elapsed < target * 3L / 4L && this.frameBudget < 6) {
                this.frameBudget++;
            }
            if (elapsed < minimum) {
                try {
                    // An interrupted sleep is ignored and the minimum is still returned.
                    Thread.sleep(minimum - elapsed);
                } catch (Exception e) {
                }
                elapsed = minimum;
            }
        }
        if (elapsed > target) {
            if (elapsed > target * 5L / 4L && this.frameBudget > 1) {
                this.frameBudget--;
            }
            elapsed = target;
        }
        return elapsed;
    }

    /**
     * One frame in a fixed order: timing, ranks, stepping, contacts, pass tracking, camera, clocks
     * and laps, drawing the scene and HUD, the pre-race phase, then the end-of-race decision.
     * steerAngle reaches the cars through the shared CarState.
     */
    public final void render(Graphics g, int steerAngle) {
        long elapsed = computeFrameDelta();
        long stepTime;
        // The step uses the running average of every accepted delta rather than this frame's
        // delta; deltas outside 0 to 1000 ms leave the average unchanged.
        if (elapsed > 0L && elapsed < 1000L) {
            this.frameTimeSum += elapsed;
            this.frameCount += 1L;
            this.averageFrameTime = this.frameTimeSum / this.frameCount;
            stepTime = this.averageFrameTime;
        } else {
            stepTime = this.averageFrameTime;
        }
        // Milliseconds converted to 20-bit fixed-point seconds.
        long speedUnits = stepTime * 1048576L / 1000L;
        this.trackPosition += speedUnits;
        if (this.trackPosition > 1048576L) {
            this.trackPosition -= 1048576L;
        }
        // Ranks are refreshed before any car moves this frame.
        sortByProgress();
        this.carState.keyState = steerAngle;
        Vehicle v;
        // Only vehicles registered in the active range are stepped, and empty entries are skipped.
        for (int slot = this.firstActive; slot <= this.lastActive; slot++) {
            if ((v = this.activeSprites[slot]) != null) {
                v.step(speedUnits);
            }
        }
        // Each unordered pair is tested once. A pair is checked only when both cars are active and
        // each one is the player or has state 0.
        for (int a = 0; a < this.cars.length; a++) {
            for (int b = a + 1; b < this.cars.length; b++) {
                Car carA = this.cars[a];
                Car carB;
                if (((carB = this.cars[b]) != null) && 
                    carA != null && 
                    carB.active && 
                    carA.active && 
                    (carB == this.player || carB.state == 0) && 
                    (carA == this.player || carA.state == 0)) {
                    // Half-extents along and across the track. While the player's frameIndex is
                    // beyond 2 in either direction, its half-width grows by half: 10 becomes 15.
                    long lenB = (carB.bodyEdge + carB.bodyLength) / 2L;
                    long widB = carB.bodyWidth / 2L;
                    long lenA = (carA.bodyEdge + carA.bodyLength) / 2L;
                    long widA = carA.bodyWidth / 2L;
                    if (carB == this.player) {
                        if (Math.abs(carB.frameIndex) > 2)
                            widB += widB / 2;
                    } else if (carA == this.player && Math.abs(carA.frameIndex) > 2)
                        widA += widA / 2;
                    long distZ;
                    // The gap along the track is taken the short way round: with lapLength 1000,
                    // positions 990 and 10 give 980, which becomes 20.
                    if ((distZ = Math.abs(carA.trackPosition - carB.trackPosition)) > this.track.lapLength / 2L) {
                        distZ = this.track.lapLength - distZ;
                    }
                    long distX = Math.abs(carA.lateralOffset - carB.lateralOffset);
                    // The cars touch only when they overlap along and across the track at once.
                    if (distZ - (lenB + lenA) < 0L && distX - (widB + widA) < 0L) {
                        // The previous frame's gaps show which axis the overlap came from: if the
                        // cars were already overlapping along the track, this is side contact
                        // handled by resolveCollision.
                        long prevDistZ = Math.abs(carA.previousPosition - carB.previousPosition);
                        if (prevDistZ > this.track.lapLength / 2L) {
                            prevDistZ = this.track.lapLength - prevDistZ;
                        }
                        long prevDistX = Math.abs(carA.previousLateralOffset - carB.previousLateralOffset);
                        long prevLenGap = prevDistZ - (lenB + lenA);
                        long prevWidGap = prevDistX - (widB + widA);
                        // Overlap along the track was new this frame: exchange speeds and push the front car ahead.
                        if (prevLenGap >= 0L) {
                            long speed = carA.forwardSpeed;
                            carA.forwardSpeed = carB.forwardSpeed;
                            carB.forwardSpeed = speed;
                            // B is ahead when the forward gap from A to B is under half a lap. The
                            // car ahead is pushed by the overlap: with half-lengths summing to 30
                            // and distZ 20 it moves 10.
                            if ((carB.trackPosition - carA.trackPosition + this.track.lapLength) % this.track.lapLength < this.track.lapLength / 2L) {
                                carB.trackPosition += lenB + lenA - distZ;
                            } else {
                                carA.trackPosition += lenB + lenA - distZ;
                            }
                        } else {
                            resolveCollision(carA, carB);
                        }
                        // The sideways push applies only when the cars were apart across the track
                        // last frame; the car with the larger lateral offset is moved further out
                        // by the overlap.
                        if (prevWidGap >= 0L) {
                            if (carB.lateralOffset > carA.lateralOffset) {
                                carB.lateralOffset += widB + widA - distX;
                            } else {
                                carA.lateralOffset += widB + widA - distX;
                            }
                        }
                        // World positions are rebuilt from the corrected track coordinates, with
                        // the lateral offset negated as in placeCars.
                        carA.position.copy(this.track.positionAt(carA.trackPosition, -carA.lateralOffset, carA.trackLayer));
                        carB.position.copy(this.track.positionAt(carB.trackPosition, -carB.lateralOffset, carB.trackLayer));
                    }
                }
            }
        }
        // Shift binds looser than plus, so this is (bodyEdge + bodyLength) * 2. That is four
        // times the half-length used in the collision pass, and it is the margin the player must
        // gain on a passed car before the pass counts.
        long playerPos = this.player.bodyEdge + this.player.bodyLength << 1;
        // finishedCars holds opponents the player has overtaken. A car that gets back ahead is
        // dropped. A car the player clears by the margin is dropped and counted in overtakeCount.
        // The gap is taken around the lap like the collision pass, so a pass stays counted
        // across the start line; a gap over half a lap means the car is ahead.
        for (int i = 0; i < this.finishedCount; i++) {
            long gap = (this.player.trackPosition - this.finishedCars[i].trackPosition + this.track.lapLength) % this.track.lapLength;
            if (gap > this.track.lapLength / 2L) {
                this.finishedCars[i] = null;
                // Removal shifts later entries left and decrements i, so the entry that moves into
                // this index is tested next.
                for (int j = i; j + 1 < this.finishedCount; j++) {
                    this.finishedCars[j] = this.finishedCars[j + 1];
                }
                this.finishedCount--;
                i--;
                continue;
            }
            if (gap > playerPos) {
                this.finishedCars[i] = null;
                for (int j = i; j + 1 < this.finishedCount; j++) {
                    this.finishedCars[j] = this.finishedCars[j + 1];
                }
                this.finishedCount--;
                // Counts a completed pass for the player.
                this.player.overtakeCount++;
                i--;
            }
        }

        // Sprites and camera follow the player after this frame's contacts have moved it.
        this.player.updateSprites();
        this.player.updateCamera();
        // In mode 3 the race ends for the player when the clock reaches zero.
        if (this.raceMode == 3 && this.player.raceClock <= 0) {
            this.player.finished = true;
        }
        if (this.countdown <= 0L) {
            if (!this.player.finished) {
                this.raceTime = (int)(this.raceTime + stepTime);
            }

            // Per-car clocks and laps advance only after the countdown has ended.
            for (int i = 0; i < this.carCount; i++) {
                if (this.cars[i] != null) {
                    // A finished car still advances currentLap on forward crossings, without the
                    // arming check.
                    if (this.cars[i].finished) {
                        boolean inWindow = this.withinWindow(this.cars[i].trackPosition, this.cars[i].previousPosition);
                        boolean lapWindow = this.withinWindow(this.cars[i].trackPosition, this.trackLength);
                        boolean prevLapWindow = this.withinWindow(this.cars[i].previousPosition, this.trackLength);
                        if (!prevLapWindow && lapWindow && inWindow) {
                            this.cars[i].currentLap++;
                        }
                    } else {
                        // In mode 3 the player's raceClock counts down in ms and is clamped at 0.
                        // Every other car counts its time up.
                        if (this.raceMode == 3 && this.cars[i] == this.player) {
                            this.cars[i].raceClock = (int)(this.cars[i].raceClock - stepTime);
                            if (this.cars[i].raceClock <= 0) {
                                this.cars[i].raceClock = 0;
                            }
                        } else {
                            this.cars[i].raceClock = (int)(this.cars[i].raceClock + stepTime);
                        }

                        // inWindow means the car moved forward a short way since last frame;
                        // lapWindow and prevLapWindow tell whether the current and previous
                        // positions lie just past the start line.
                        boolean inWindow = this.withinWindow(this.cars[i].trackPosition, this.cars[i].previousPosition);
                        boolean lapWindow = this.withinWindow(this.cars[i].trackPosition, this.trackLength);
                        boolean prevLapWindow = this.withinWindow(this.cars[i].previousPosition, this.trackLength);
                        // The lapArmed flag arms lap counting. Leaving the start window backwards
                        // (the previous position was inside, the new one is outside, and the car
                        // did not move a short way forward) disarms it. Reversing over the line
                        // and driving forward again therefore cannot add a lap.
                        if (prevLapWindow && !lapWindow && !inWindow) {
                            this.cars[i].lapArmed = false;
                        }

                        boolean wasArmed = false;
                        // A forward crossing counts only if the car was already armed, and every
                        // crossing arms it. A car that spawns behind the line starts unarmed, so
                        // its first crossing only arms it and currentLap stays 1 until the next
                        // one.
                        if (!prevLapWindow && lapWindow && inWindow) {
                            if (this.cars[i].lapArmed) {
                                wasArmed = true;
                            }
                            this.cars[i].lapArmed = true;
                        }

                        if (wasArmed) {
                            if (i == this.playerIndex) {
                                // lapTimes[currentLap - 1] takes the race time at each counted
                                // crossing. It needs at least lapsTotal entries.
                                this.levelData.lapTimes[this.cars[i].currentLap - 1] = this.raceTime;
                            }
                            this.cars[i].currentLap++;
                            if (this.raceMode != 3 && this.cars[i] == this.player && this.player.currentLap < this.lapsTotal + 1) {
                                // Announces the new lap number for the player outside mode 3; the
                                // crossing that finishes the race shows nothing.
                                TipsBox.show(new StringBuffer().append("第").append(TipsBox.digitNames[this.player.currentLap]).append("圈").toString());
                            }

                            // checkpoint keeps the smallest raceClock seen at a counted crossing. A
                            // value of 0 means none has been recorded yet.
                            if (this.cars[i].checkpoint == 0) {
                                this.cars[i].checkpoint = this.cars[i].raceClock;
                            } else {
                                this.cars[i].checkpoint =
                                    (this.cars[i].checkpoint < this.cars[i].raceClock)
                                        ? this.cars[i].checkpoint
                                        : this.cars[i].raceClock;
                            }
                        }

                        // For example, with 2 laps currentLap runs 1, 2, 3, and the car finishes on
                        // reaching 3.
                        if (this.lapsTotal > 0) {
                            if (this.cars[i].currentLap >= this.lapsTotal + 1) {
                                this.sortByProgress();
                                this.cars[i].finished = true;
                                this.levelData.standings[i][1] = this.raceTime;
                            }
                        } else if (this.raceTime > this.timeLimit) {
                            this.sortByProgress();
                            this.cars[i].finished = true;
                            long progress = this.getCarProgress(i);
                            if (progress < 0L) {
                                progress = 0L;
                            }

                            this.levelData.standings[i][1] = (int)(progress >> 20);
                        }
                    }
                }
            }

            // On the first frame after the player finishes, the other cars get estimated results
            // and the standings are sorted, once.
            if (this.player.finished) {
                if (!this.resultsComputed) {
                    this.assignFinishTimes();
                    this.sortFinishOrder();
                    this.resultsComputed = true;
                }
                this.player.nitroOn = false;
            }
        }
        Graphics g2 = g;
        RaceScene self = this;
        SceneRenderer.shared.draw(g);
        // With nitro on, the graphics are shifted back by the shake offsets and the offsets are
        // zeroed before the HUD is drawn.
        if (self.player.nitroOn) {
            g.translate(-RacingCanvas.shakeX, -RacingCanvas.shakeY);
            RacingCanvas.shakeX = 0;
            RacingCanvas.shakeY = 0;
        }
        // The nitro bar is anchored bottom-left (anchor 36). The fill image is clipped to fuel /
        // maxForwardSpeed of its width minus 3, so with width 60 and half fuel the clip is 28 px.
        g2.setColor(0xFFFF00);
        int nitroY = RacingCanvas.screenHeight - 5;
        int nitroH = self.nitroFillImage.getHeight();
        int nitroW = self.nitroFillImage.getWidth();
        g2.drawImage(self.nitroEmptyImage, 5, nitroY, 36);
        g2.setClip(8, nitroY - self.nitroFillImage.getHeight(), (int)((nitroW - 3) * self.player.fuel / self.player.maxForwardSpeed), nitroH);
        g2.drawImage(self.nitroFillImage, 5, nitroY, 36);
        g2.setClip(0, 0, screenWidth, screenHeight);
        // The red boost segment starts where the fill ends. When fuel plus boost passes
        // (maxForwardSpeed - 8) << 20 (shift binds looser than minus), it is trimmed by 8 << 20,
        // and it shrinks by 2 << 20 every frame until it is reset to 0.
        if (boostTimer > 0L) {
            if (self.player.fuel + boostTimer > self.player.maxForwardSpeed - 8L << 20) {
                boostTimer -= 8388608L;
            }
            int boostX = 8 + (int)((nitroW - 3) * self.player.fuel / self.player.maxForwardSpeed);
            int boostY = nitroY - self.nitroFillImage.getHeight() + 2;
            int boostW = (int)((nitroW - 3) * boostTimer / self.player.maxForwardSpeed);
            int boostH = self.nitroFillImage.getHeight() - 4;
            g2.setColor(0xFF0000);
            g2.setClip(boostX, boostY, boostW, boostH);
            g2.fillRect(8, boostY, nitroW - 3 - nitroW / 10, boostH);
            g2.fillTriangle(5 + nitroW - nitroW / 10 - 2, boostY, 5 + nitroW - nitroW / 10 - 2, boostY + boostH, 5 + nitroW - 2, boostY);
            g2.setClip(0, 0, screenWidth, screenHeight);
            boostTimer -= 2097152L;
        } else {
            boostTimer = 0L;
        }
        int meterX = screenWidth - self.meterImage.getWidth() - 1;
        int meterY = screenHeight - self.meterImage.getHeight() - 2;
        // The speed readout is forwardSpeed * 324 / 100 in whole units; 50 << 20 gives 162, drawn
        // as the digits 1, 6, 2 with leading zeros shown.
        int speedKmh = (int)(self.player.forwardSpeed * 36L * 9L / 100L >> 20);
        g2.drawImage(self.meterImage, meterX, meterY, 20);
        int h100 = speedKmh / 100;
        int h10 = speedKmh % 100 / 10;
        int h1 = speedKmh % 100 % 10;
        meterX = meterX + 7;
        int digitY = meterY + (self.meterImage.getHeight() << 1) / 3 - 2;
        // The three digits start one digit width to the right of the shifted meter x and sit two
        // thirds of the way down the meter image.
        g2.drawImage(self.xnumImages[h100], meterX + self.xnumImages[0].getWidth(), digitY, 20);
        g2.drawImage(self.xnumImages[h10], meterX + (self.xnumImages[0].getWidth() << 1), digitY, 20);
        g2.drawImage(self.xnumImages[h1], meterX + self.xnumImages[0].getWidth() * 3, digitY, 20);
        int pauseY = screenHeight - self.pauseButtonImage.getHeight();
        g2.drawImage(self.pauseButtonImage, 0, pauseY, 20);
        // Outside mode 3 the HUD shows rank over car count at the top left, with the rank digit
        // right-aligned to x 20, and lap over lap count near the right edge.
        if (raceMode != 3) {
            int cx = 0;
            g2.drawImage(self.slashImage, 20, 7, 20);
            g2.drawImage(self.xnumImages[self.carCount], 28, 7, 20);
            g2.drawImage(self.rankImage, 23, 17, 20);
            cx = 20 - self.hnumImages[self.player.rank].getWidth();
            g2.drawImage(self.hnumImages[self.player.rank], cx, 11, 20);
            cx = RacingCanvas.screenWidth - RacingCanvas.screenWidth / 10;
            g2.drawImage(self.slashImage, cx, 7, 20);
            cx += 8;
            g2.drawImage(self.xnumImages[self.lapsTotal], cx, 7, 20);
            cx -= 5;
            g2.drawImage(self.circleImage, cx, 17, 20);
            cx = cx - 3 - self.hnumImages[self.player.currentLap].getWidth();
            // After the finish currentLap is lapsTotal + 1, so the display caps at lapsTotal.
            int lap = self.player.currentLap;
            if (self.player.finished && lap > self.lapsTotal) {
                lap = self.player.currentLap - 1;
            }
            g2.drawImage(self.hnumImages[lap], cx, 11, 20);
            drawHud(g);
        } else if (self.player.raceClock < 10000) {
            // Under ten seconds left the track map blinks.
            if (flashCounter % 8 > 3) {
                drawHud(g);
            }
            flashCounter++;
            if (flashCounter == 8) {
                flashCounter = 0;
            }
        } else {
            drawHud(g);
        }
        // The race clock is drawn as minutes, seconds and hundredths: 83456 ms gives 1, 23 and 45.
        // The start x centres six digits, three points and the table image.
        int ms = this.player.raceClock % 1000 / 10;
        int sec = this.player.raceClock / 1000 % 60;
        int min = this.player.raceClock / 1000 / 60;
        int tx = (screenWidth - this.numImages[0].getWidth() * 6 - this.pointImage.getWidth() * 3 - this.tableImage.getWidth()) / 2;
        g.drawImage(this.tableImage, tx, 12, 20);
        tx = tx + this.tableImage.getWidth();
        int ty = 12 + (this.tableImage.getHeight() - this.numImages[0].getHeight()) / 2;
        if (min > 9) {
            g.drawImage(this.numImages[min / 10], tx, ty, 20);
        }
        // Width for the tens-of-minutes digit is always reserved, even when that digit is not
        // drawn.
        tx = tx + this.numImages[min / 10].getWidth();
        g.drawImage(this.numImages[min % 10], tx, ty, 20);
        tx = tx + this.numImages[min % 10].getWidth();
        g.drawImage(this.pointImage, tx, ty, 20);
        tx = tx + this.pointImage.getWidth();
        g.drawImage(this.numImages[sec / 10], tx, ty, 20);
        tx = tx + this.numImages[sec / 10].getWidth();
        g.drawImage(this.numImages[sec % 10], tx, ty, 20);
        tx = tx + this.numImages[sec % 10].getWidth();
        // Two point images separate the seconds from the hundredths.
        g.drawImage(this.pointImage, tx, ty, 20);
        tx = tx + this.pointImage.getWidth();
        g.drawImage(this.pointImage, tx, ty, 20);
        tx = tx + this.pointImage.getWidth();
        g.drawImage(this.numImages[ms / 10], tx, ty, 20);
        tx = tx + this.numImages[ms / 10].getWidth();
        g.drawImage(this.numImages[ms % 10], tx, ty, 20);
        TipsBox.update();
        TipsBox.paint(g);
        if (Particles.running) {
            Particles.paint(g);
        }
        // The turn image blinks while frames count 6 to 9 of each ten; flashState 1 draws it
        // directly, and -1 draws it through CarSprite with transform argument 2. After the counter
        // passes 30 the state returns to 0, and the next frame resets the counter.
        if (Car.playing) {
            if (flashState == 1) {
                resultFlashTimer++;
                if (resultFlashTimer % 10 > 5) {
                    g.drawImage(self.trunImage, 120, RenderState.viewHeight >> 1, 3);
                }
                if (resultFlashTimer > 30) {
                    flashState = 0;
                }
            } else if (flashState == -1) {
                resultFlashTimer++;
                if (resultFlashTimer % 10 > 5) {
                    CarSprite.drawImage(g, self.trunImage, 0, 0, self.trunImage.getWidth(), self.trunImage.getHeight(), 2, 120, RenderState.viewHeight >> 1, 3);
                }
                if (resultFlashTimer > 30) {
                    flashState = 0;
                }
            } else {
                resultFlashTimer = 0;
            }
        }
        // The dialog box is advanced by the same step units as the cars, and only while racing
        // with the player unfinished.
        if (DialogBox.active && Car.playing && !self.player.finished) {
            DialogBox.update(stepTime * 1048576L / 1000L);
            DialogBox.paint(g2);
        }
        int sw = RacingCanvas.screenWidth;
        int sh = RacingCanvas.screenHeight;
        // Before loading completes, stage 1 plays the story dialog; otherwise the splash plays,
        // and its end zeroes the countdown and sets Car.playing, which starts race logic.
        if (!loaded) {
            if (RaceScene.stage == 1) {
                DialogScene.updateState();
                DialogScene.paint(g);
            } else {
                RaceScene.stage = 0;
                splash.draw(g, sw / 2, sh / 2);
                if (splash.isFinished()) {
                    loaded = true;
                    countdown = 0L;
                    Car.playing = true;
                    System.gc();
                }
            }
        }
        // The result is decided only after the finished player has stopped. Mode 0 needs first
        // place, mode 1 never wins, mode 2 wins only with a single car, and mode 3 wins with time
        // left on the clock.
        if (player.finished) {
            flashState = 0;
            resultFlashTimer = 0;
            if (player.forwardSpeed == 0L) {
                switch (raceMode) {
                    case 0 -> {
                        if (player.rank == 1) {
                            playerWon = true;
                        } else {
                            playerWon = false;
                        }
                    }
                    case 1 -> {
                        playerWon = false;
                    }
                    case 2 -> {
                        if (carCount == 1) {
                            playerWon = true;
                        } else {
                            playerWon = false;
                        }
                    }
                    case 3 -> {
                        if (player.raceClock > 0) {
                            playerWon = true;
                        } else {
                            playerWon = false;
                        }
                    }
                }
                // With a story slot, stage 0 picks the reply lines on a win or the late lines on a
                // loss, advances playerSlot up to 5 and saves on a win, then moves to stage 1;
                // stage 1 plays the dialog and stage 2 requests the exit. Without a story slot the
                // exit is requested at once.
                if (RaceScene.savedSlot != -1) {
                    if (RaceScene.stage == 0) {
                        DialogScene.loadState = 1;
                        if (playerWon) {
                            DialogScene.currentLines = DialogScene.replies;
                            DialogScene.currentSpeakers = DialogScene.replySpeakers;
                            if (RaceScene.playerSlot < 5) {
                                RaceScene.playerSlot++;
                            }
                            SaveManager.saveRecords();
                        } else {
                            DialogScene.currentLines = DialogScene.lateLines;
                            DialogScene.currentSpeakers = DialogScene.lateSpeakers;
                        }
                        RaceScene.stage = 1;
                    } else if (RaceScene.stage == 1) {
                        DialogScene.updateState();
                        DialogScene.paint(g);
                    } else if (RaceScene.stage == 2) {
                        exitRequested = true;
                        RaceScene.stage = 0;
                    }
                } else {
                    exitRequested = true;
                }
            }
        }
    }

    private long getCarProgress(int index) {
        return cars[index].getRaceDistance();
    }

    /**
     * Gives every unfinished opponent an estimated result and marks it finished. In a lap race the
     * distance left, lapsTotal * lapLength / 20 minus its progress, is divided by a speed term and
     * scaled to ms: 2000 left at speed term 100 adds 20000 ms to raceTime. In a timed race the
     * distance it would cover in the remaining time is added to its progress. The speed term must
     * be nonzero.
     */
    private void assignFinishTimes() {
        for (int i = 0; i < carCount; i++) {
            if (i != playerIndex && !cars[i].finished) {
                if (lapsTotal > 0) {
                    long progress = getCarProgress(i);
                    progress = progress < 0L ? 0L : progress;
                    long remaining = lapsTotal * track.lapLength / 20L;
                    progress = remaining - progress;
                    progress = progress * 1000L / (cars[i].maxSpeed / 2L * cars[i].accelerationRate >> 20);
                    levelData.standings[i][1] = raceTime + (int) progress;
                } else {
                    long progress = getCarProgress(i);
                    progress = progress < 0L ? 0L : progress;
                    long remaining = timeLimit - raceTime;
                    long distance = (cars[i].maxSpeed / 2L * cars[i].accelerationRate >> 20) * remaining / 1000L;
                    levelData.standings[i][1] = (int) (progress + distance >> 20);
                }
                cars[i].finished = true;
            }
        }
    }

    /**
     * Exchange sort of the standings rows on column 1: ascending times for lap races, descending
     * distances for timed ones. Rows [0, 5000] and [3, 4000] in a lap race are swapped. The
     * player's row is followed through the swaps and its final index is returned.
     */
    private int sortFinishOrder() {
        int playerPos = playerIndex;
        for (int a = 0; a < carCount; a++) {
            for (int b = a + 1; b < carCount; b++) {
                boolean swap = false;
                if (lapsTotal > 0) {
                    swap = levelData.standings[a][1] > levelData.standings[b][1];
                } else {
                    swap = levelData.standings[a][1] < levelData.standings[b][1];
                }
                if (swap) {
                    int ta = levelData.standings[a][0];
                    int tt = levelData.standings[a][1];
                    levelData.standings[a][0] = levelData.standings[b][0];
                    levelData.standings[a][1] = levelData.standings[b][1];
                    levelData.standings[b][0] = ta;
                    levelData.standings[b][1] = tt;
                    if (a == playerPos) {
                        playerPos = b;
                    } else if (b == playerPos) {
                        playerPos = a;
                    }
                }
            }
        }
        return playerPos;
    }

    /**
     * For every pair of unfinished cars, ranks are swapped when they disagree with race distance.
     * When the player moves ahead of a car, that car is recorded through addFinishedCar. The two
     * cars also trade places in the neighbour chain.
     */
    private void sortByProgress() {
        for (int a = 0; a < carCount; a++) {
            for (int b = a + 1; b < carCount; b++) {
                if (!cars[a].finished && !cars[b].finished) {
                    boolean swap = false;
                    long posA = getCarProgress(a);
                    long posB = getCarProgress(b);
                    // Ranks are swapped, not the array. The car with more progress takes
                    // the lower rank number, and finished cars keep their rank.
                    if (posA < posB) {
                        swap = cars[a].rank < cars[b].rank;
                    } else if (posA > posB) {
                        swap = cars[a].rank > cars[b].rank;
                    }
                    if (swap) {
                        if (cars[a] == player && posA > posB) {
                            addFinishedCar(cars[b]);
                        } else if (cars[b] == player && posA < posB) {
                            addFinishedCar(cars[a]);
                        }
                        int t = cars[a].rank;
                        cars[a].rank = cars[b].rank;
                        cars[b].rank = t;
                        int i = b;
                        int j = a;
                        RaceScene r = this;
                        Car la = r.cars[j].leftNeighbour;
                        Car ra = r.cars[j].rightNeighbour;
                        Car lb = r.cars[i].leftNeighbour;
                        Car rb = r.cars[i].rightNeighbour;
                        // Adjacent cars need their own cases, because the general exchange would
                        // link a car to itself; here b is directly left of a.
                        if (la == r.cars[i]) {
                            r.cars[j].leftNeighbour = lb;
                            if (lb != null) {
                                lb.rightNeighbour = r.cars[j];
                            }
                            r.cars[j].rightNeighbour = r.cars[i];
                            r.cars[i].leftNeighbour = r.cars[j];
                            r.cars[i].rightNeighbour = ra;
                            if (ra != null) {
                                ra.leftNeighbour = r.cars[i];
                            }
                        } else if (ra == r.cars[i]) {
                            r.cars[j].leftNeighbour = r.cars[i];
                            r.cars[j].rightNeighbour = rb;
                            if (rb != null) {
                                rb.leftNeighbour = r.cars[j];
                            }
                            r.cars[i].leftNeighbour = la;
                            if (la != null) {
                                la.rightNeighbour = r.cars[i];
                            }
                            r.cars[i].rightNeighbour = r.cars[j];
                        } else {
                            r.cars[j].leftNeighbour = lb;
                            if (lb != null) {
                                lb.rightNeighbour = r.cars[j];
                            }
                            r.cars[j].rightNeighbour = rb;
                            if (rb != null) {
                                rb.leftNeighbour = r.cars[j];
                            }
                            r.cars[i].leftNeighbour = la;
                            if (la != null) {
                                la.rightNeighbour = r.cars[i];
                            }
                            r.cars[i].rightNeighbour = ra;
                            if (ra != null) {
                                ra.leftNeighbour = r.cars[i];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends at finishedCount; render later removes entries and compacts the array.
     */
    private void addFinishedCar(Car car) {
        finishedCars[finishedCount] = car;
        finishedCount++;
    }

    /**
     * Side contact: both headings are reset, the car with the larger lateral offset gets
     * steerState 1 and the other -1. Sparks show on the first car of the pair with gameMode 0,
     * using frame 0 when it is on the larger-offset side and frame 1 otherwise.
     */
    private static void resolveCollision(Car carA, Car carB) {
        carA.resetDirection();
        carB.resetDirection();
        if (carA.lateralOffset > carB.lateralOffset) {
            if (carA.gameMode == 0) {
                carA.sparkActive = true;
                carA.sparkSprite.setFrame(0);
            } else if (carB.gameMode == 0) {
                carB.sparkActive = true;
                carB.sparkSprite.setFrame(1);
            }
            carA.steerState = 1;
            carB.steerState = -1;
        } else {
            if (carA.gameMode == 0) {
                carA.sparkActive = true;
                carA.sparkSprite.setFrame(1);
            } else if (carB.gameMode == 0) {
                carB.sparkActive = true;
                carB.sparkSprite.setFrame(0);
            }
            carA.steerState = -1;
            carB.steerState = 1;
        }
    }

    /**
     * The progress map is a vertical road sign at x 12, a quarter of the way down the screen. The
     * player marker is drawn to its right (anchor 6, VCENTER with LEFT) and opponents to its left
     * (anchor 10, VCENTER with RIGHT). Markers that would rise above the sign are clamped to its
     * top.
     */
    private void drawHud(Graphics g) {
        int radarX = 12;
        int radarY = RacingCanvas.screenHeight >> 2;
        int barH = roadSignImage.getHeight();
        g.drawImage(roadSignImage, radarX, radarY, 20);
        // The marker rises from the bottom in proportion to the distance over the whole race. For
        // example, with barH 100 at halfway it sits 50 px up. A timed race without laps (lapsTotal
        // 0) is scaled to one lap.
        int playerY = (int)(barH * player.distanceDriven / (track.lapLength * Math.max(lapsTotal, 1)));
        int sy = 0;
        int markerX = radarX + roadSignImage.getWidth();
        if ((sy = radarY + barH - playerY - 1) < radarY) {
            sy = radarY;
        }
        g.drawImage(playerCarSignImage, markerX, sy, 6);

        // Opponents are shown only outside mode 3, and a car whose marker would lie past the full
        // bar is not drawn.
        if (raceMode != 3) {
            for (int i = 0; i < cars.length; i++) {
                int trackLen = (int)(barH * cars[i].distanceDriven / (track.lapLength * Math.max(lapsTotal, 1)));
                if (cars[i] == player) {
                    continue;
                }

                if (trackLen > barH) {
                    continue;
                }

                int cy = 0;
                if ((cy = radarY + barH - trackLen - 1) < radarY) {
                    cy = radarY;
                }

                g.drawImage(enemyCarSignImage, radarX, cy, 10);
            }
        }
    }
}
