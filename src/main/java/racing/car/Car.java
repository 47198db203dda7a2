/*
 * Simulates one race car per instance and draws it. `gameMode` 0 is the keyboard-driven car, which
 * reads `carConfig.keyState` and draws with sprites; `gameMode` 1 is a computer car, which picks
 * actions from `aiWeights` by its gap to `race.player` and gets a `CarRenderer`. Each frame
 * `update` steers, runs `applySpeed`, advances along the lap through `computeTrackAdvance`, clamps
 * to the track edge and places the car with `track.positionAt`; `updateSprites`, `updateCamera`
 * and `render` then read that state. Speeds and positions are fixed point with 20 fractional bits,
 * and lateral and lap positions use 20 times the scale of `track.width`. The static fields
 * `playing`, `cameraFrame`, `cameraMatrix`, `carTexture`, `tableX`, `aiWeights` and the slow-down
 * timers are shared by every car.
 */
package racing.car;

import app.canvas.KeyInput;
import app.race2.RacingCanvas;
import engine.util.CarSprite;
import engine.util.ConfigReader;
import engine.math.FixedMath;
import engine.scene.entity.Vehicle;
import engine.scene.geom.Vector2;
import engine.scene.geom.Vector3;
import engine.scene.map.data.TrackData;
import engine.scene.render.Camera;
import engine.scene.render.CarRenderer;
import engine.scene.render.CarTexture;
import engine.scene.render.TextureSlot;
import app.race.CarManager;
import app.race.ConfigLoader;
import app.race.Particles;
import app.race.PauseMenu;
import app.race.RaceScene;
import racing.track.Track;

import javax.microedition.lcdui.Graphics;

/**
 * `position` and `direction` come from `Vehicle`, and `update` rewrites both on each playing
 * frame.
 */
public final class Car extends Vehicle {

    /**
     * When a finished computer car comes to a stop this is cleared, and it is set again once the
     * player's remaining race distance falls below `track.visibleDistance`.
     */
    public boolean active = true;
    /**
     * Shared by every car, and every constructor resets it to false. No car moves or takes input
     * until it is set true again.
     */
    public static boolean playing = false;
    private Track track;
    /**
     * Only its `keyState` is read, and only in mode 0.
     */
    private CarState carConfig = null;

    private RaceScene race = RaceScene.instance;

    public int rank, raceClock, sliceZ, trackLayer;

    /**
     * When set, `getRaceDistance` counts one more completed lap.
     */
    public boolean lapArmed;
    public boolean finished = false;
    public int gameMode = 0;

    private int shiftCounter = 0;
    private int maxGear = 6;
    private int currentGear = 1;

    public int overtakeCount = 0;
    public int checkpoint = 0;
    public int nitroCount = 0;
    public int boostTime = 0;

    public Car leftNeighbour;
    public Car rightNeighbour;
    /**
     * `forwardSpeed` must be above this to start a turn, and dropping below it ends a turn in
     * progress.
     */
    private long crashSpeed = 38739057L;
    public int currentLap = 0;

    /**
     * Distance along the lap, held in [0, `lapLength`) by the wrap in `update`. `getRaceDistance`
     * divides it by 20 to get track units.
     */
    public long trackPosition = 0;
    public long previousPosition = 0;

    /**
     * Sideways distance from the centre line, clamped to ±`track.width` / 2 * 20. It is passed
     * negated to `track.positionAt`.
     */
    public long lateralOffset = 0;
    public long previousLateralOffset = 0;

    /**
     * Fixed point, where 1 << 20 is 1.0.
     */
    public long forwardSpeed = 0;

    /**
     * Holds the result of `track.pointAhead`, from which `carTransform` is taken.
     */
    private Vector3 carPosition = new Vector3(0, 0, -1 << 20);


    /**
     * Relaxation rate of `steerOffset` toward zero, applied three times over. `dispTick` below
     * does the same job for `tractionOffset`.
     */
    private long tractionTick;
    private long dispTick;

    public boolean braking = false;
    /**
     * Speed cap used by `gripLimit`. Actions 3 and 4 change it, and the timers in mode-1 `update`
     * restore it from `baseMaxSpeed`.
     */
    public long maxSpeed;

    private long baseMaxSpeed;
    /**
     * Speed gained per 1.0 of `deltaTime`. The constructor copies it into `currentDrag`, which
     * `applySpeed` adds.
     */
    public long accelerationRate;
    /**
     * The fuel a car starts with, and the ceiling that fuel recharges up to.
     */
    public long maxForwardSpeed;
    /**
     * Multiplies `nitroLimit`, `driftLimit` and `steerLimit` once, at construction.
     */
    private long grip;
    private long currentDrag;
    /**
     * Each nitro press costs `ConfigLoader.nitroLoss`.
     */
    public long fuel;
    /**
     * Used as the gain per time instead of `currentDrag` while nitro is on, and as the
     * deceleration while speed is above the cap.
     */
    private long brakeDrag;
    private long nitroTimer = 0;
    private long nitroLimit = 0x80000;
    private long driftLimit = (long) (0.20f * 0x100000);
    private long steerLimit = (long) (0.10f * 0x100000);
    private int sliceIndexA = 0;
    /**
     * 0 on a straight, or -1/+1 on a curve with the sign opposite to the curve sample. It selects
     * the step tables and the sunboard animation.
     */
    private int steerSide = 0;

    private int steerCount = 0;
    private long driftSpeed = 40 << 20;
    /**
     * Angle whose cosine bounds how far the mode-0 heading may rotate toward the sideways
     * direction.
     */
    private long driftBase = 1098066L;

    public boolean sparkActive = false;
    private boolean skidMark = false;
    public boolean drifting = false;

    public int state = 0;

    private CarSprite carSprite;
    private CarSprite nitroSprite;
    public CarSprite sparkSprite;
    private CarSprite tyreMarkSprite;
    private CarSprite shadowSprite;
    private CarSprite brakeSprite;
    private CarSprite dustSprite;
    private CarSprite sunboardSprite;
    public long lapDistance;
    public int cameraPhase;

    /**
     * Written by `updateCamera`: 1.0 at rest, rising with speed.
     */
    public long cameraDistance = 0x100000;

    /**
     * Smoothed horizontal heading of the camera. It is static, so all cars share one.
     */
    public static Vector2 cameraFrame = new Vector2(0, -0x100000);
    /**
     * World position of the camera, rebuilt on each `updateCamera` call.
     */
    public static Vector3 cameraMatrix = new Vector3(0, 0, -0x100000);

    private Vector2 positionVector = new Vector2();

    public long bodyWidth;
    public long bodyLength;
    public long bodyEdge;
    /**
     * `tdl`/`tdc` drive steering on straights and curves, and `dsl`/`dsc` drive `tractionOffset`.
     * Entry k is used while |offset| is in [k / 10, (k + 1) / 10).
     */
    private long[] trackLeftSteps = null;
    private long[] trackRightSteps = null;
    private long[] dragLeftSteps = null;
    private long[] dragRightSteps = null;
    /**
     * Static scratch vectors, shared by all cars, that hold values only within a single call.
     */
    private static Vector3 tmpVector = new Vector3();
    private static Vector3 tmpVector2 = new Vector3();
    private static Vector2 tmpVector3 = new Vector2();

    public long distanceDriven;
    public boolean nitroOn = false;

    /**
     * Written by `setSpeedLevel`. 1 << 20 stands for 100 percent.
     */
    public long speedFactor = 1 << 20;

    /**
     * Percentages that `setSpeedLevel` picks from. Levels 0 to 10 map to the first eleven entries.
     */
    private static final int[] gripLevels = new int[]{50, 55, 60, 65, 72, 76, 80, 84, 88, 92, 96, 97, 98, 99, 100};
    private Vector3 cameraOffset = new Vector3();
    private int carType;
    public CarRenderer renderer;
    /**
     * Static, so all mode-1 cars draw with the one texture the first of them loads. `release`
     * clears it.
     */
    private static CarTexture carTexture;
    /**
     * Lean frame, 0 up to about half the table length. `updateSprites` may leave it negated.
     */
    public int frameIndex = 0;

    public boolean turning = false;

    /**
     * Eased toward the `dsl`/`dsc` table value by the fraction (20 - `tractionTimer`) / 20 per
     * frame.
     */
    private long smoothedDrag = 0;
    /**
     * Signed steering table value. When positive, it adds the offset of 4 to the sprite
     * animations.
     */
    private long dragForce = 0;
    /**
     * Normalized x/z track heading. Only mode-0 `update` refreshes it, so a mode-1 car keeps its
     * initial value.
     */
    private Vector2 carTransform = new Vector2(0, -0x100000);
    /**
     * Hint index carried between frames so `findSegment` only looks one or two samples ahead.
     * `sliceIndexA` does the same for the look-ahead search.
     */
    private int sliceIndexB = 0;

    /**
     * In `updateLateral`, 0 eases the car toward `targetLateral` and ±1 runs a fixed side step.
     * Hitting the track edge resets it to 0.
     */
    public int steerState = 0;
    private int steerTicks = 0;
    /**
     * `trackTransform` is the frame-start position, compared after moving to tell whether the car
     * actually changed place.
     */
    private Vector3 savedTransform = new Vector3(0, 0, -0x100000);
    private Vector3 trackTransform = new Vector3();
    /**
     * -1, 0 or +1 from the left/right keys, and the row driver for the steering tables.
     */
    public int steerInput = 0;
    /**
     * Steering table value / 20, signed by steer side. It rotates the heading and reduces speed on
     * curves.
     */
    private long lateralForce = 0;
    /**
     * Curve side a turn started on, used to restore `steerOffset` when the turn ends.
     */
    private int steerDirection = 0;

    /**
     * Signed steering amount. `(|steerOffset| * 10) >> 20` gives the table index, so each 0.1
     * moves one entry.
     */
    private long steerOffset = 0;
    private long tractionOffset = 0;
    /**
     * Frame counter that slows `smoothedDrag`. It only counts down, one step per frame, toward 0.
     */
    private int tractionTimer = 0;

    private boolean tractionEnabled = true;
    /**
     * One row per gap zone (0 overlap, 1 ahead, 2 behind, 3 far), with six action weights in each
     * row. A weight of 1000 always fires.
     */
    public static int[][] aiWeights = new int[4][];
    /**
     * Percent multipliers for mode-1 stats at indices 0, 1, 2 and 5. They must be assigned before
     * any mode-1 car is built.
     */
    public static int[] tableX = null;
    public static int[] tableY = null;

    /**
     * Lateral goal that `updateLateral` eases mode-1 cars toward. Action 2 sets it.
     */
    public long targetLateral;
    private long overtakeDistance;

    /**
     * Action 3 lowers `maxSpeed` by this much, for `slowDownDuration` of time accumulated in the
     * static `slowDownTimer`.
     */
    private static long slowDownAmount = 18 << 20;
    private static int slowDownDuration = 5 << 20;
    private static int slowDownTimer = 0;
    private boolean slowedDown = false;
    private static int speedMatchDuration = 2 << 20;
    private static int speedMatchTimer = 0;
    private boolean speedMatched = false;
    /**
     * While turning, left/right set this instead of `steerInput`, and it pushes `lateralOffset`
     * directly.
     */
    private int steerHold = 0;

    /**
     * Reads per-car values from the config named by `photosSpeedKey`. Both branches below then
     * replace the `mv` and `acc` results with values from `CarManager` tables.
     */
    public Car(final Track track, PauseMenu pauseMenu, final String photosSpeedKey,
               final CarState carConfig, final ConfigReader performanceReader, final int gameMode, final int carType) {
        // Building any car stops every car until `playing` is set again.
        playing = false;
        this.gameMode = gameMode;
        this.carType = carType;
        this.track = track;
        this.carConfig = carConfig;

        ConfigReader cfg = new ConfigReader(photosSpeedKey);

        this.maxSpeed = (cfg.getLong("mv") * 10) / 36;
        this.accelerationRate = cfg.getLong("acc");
        this.tractionTick = cfg.getLong("tretk");
        this.dispTick = cfg.getLong("disptk");
        this.trackLeftSteps = cfg.getLongArray("tdl");
        this.trackRightSteps = cfg.getLongArray("tdc");
        this.dragLeftSteps = cfg.getLongArray("dsl");
        this.dragRightSteps = cfg.getLongArray("dsc");

        this.driftSpeed = cfg.getLong("drift_speed");
        // -911 is taken as absent, and the default 40 << 20 applies.
        if (this.driftSpeed == -911L) {
            this.driftSpeed = 40 << 20;
        }
        cfg.getLong("disK");

        this.maxGear = cfg.getInt("gearLevel");
        if (this.maxGear == -911) {
            this.maxGear = 6;
        }

        int carName = cfg.getInt("CarName");

        String carSpriteName = cfg.getString("CarSprite");
        String carImagePath = cfg.getString("CarImage");

        // Only the keyboard car loads sprites. `render` and `updateSprites` use them, so those
        // calls need a mode-0 car.
        if (this.gameMode == 0) {
            carSprite = new CarSprite("/" + carSpriteName, carImagePath, CarManager.carInfos[RacingCanvas.playerCarIndex].paintIndex);

            shadowSprite = new CarSprite("/shadow.sprite", "/shadow.png");
            nitroSprite = new CarSprite("/nitro.sprite", "/nitro.png");
            tyreMarkSprite = new CarSprite("/tyremark.sprite", "/tyremark.png");
            dustSprite = new CarSprite("/dust.sprite", "/dust.png");
            sparkSprite = new CarSprite("/spark.sprite", "/spark.png");
            brakeSprite = new CarSprite("/brake.sprite", "/brake.png");
            sunboardSprite = new CarSprite("/sunboard.sprite", "/sunboard.png");
        } else {
            // Only the first computer car loads the shared texture, and later ones reuse it.
            if (carTexture == null) {
                // `loadingId` marks which car's texture slots are loading. It goes back to -1 once
                // loading ends.
                TextureSlot.loadingId = carName;

                // pick a texture that differs from this car's own type
                int index;
                do {
                    index = Particles.randomRange(0, 3, 1);
                    index = Math.abs(index);
                } while (index == this.carType);

                if (index == 0) {
                    carTexture = new CarTexture("car");
                } else {
                    carTexture = new CarTexture("car" + index);
                }
                TextureSlot.loadingId = -1;
            }

            // `trackPosition` is still 0 here, so the renderer starts from the lap start.
            renderer = new CarRenderer(carTexture, this.trackPosition, Camera.instance, this.position, this.track);
        }

        // Width, length and edge sizes from the config. `bodyWidth` sets gap checks, side steps
        // and `overtakeDistance`.
        this.bodyWidth = cfg.getLong("bw");
        this.bodyLength = cfg.getLong("bh");
        this.bodyEdge = cfg.getLong("be");

        int ct = carType;
        if (this.gameMode == 0) {
            // Integer steps in order: a `stats[0]` of 200 gives 20000 / 36 = 555, then 555 / 9 =
            // 61, so `maxSpeed` is 61 << 20.
            this.maxSpeed = ((CarManager.carInfos[ct].stats[0] * 100 / 36) / 9) << 20;
            this.accelerationRate = (CarManager.carInfos[ct].stats[1] << 20) / 10;
            // The stat value is the divisor, so a larger acceleration stat yields a smaller
            // `accelerationRate`.
            this.accelerationRate = 30541989543936L / this.accelerationRate;
            this.maxForwardSpeed = CarManager.carInfos[ct].stats[2] << 20;
            this.grip = CarManager.carInfos[ct].stats[5] << 20;
            this.brakeDrag = ((CarManager.carInfos[ct].stats[1] - 10) << 20) / 10;
            this.brakeDrag = 30541989543936L / this.brakeDrag;
        } else {
            this.maxSpeed = ((CarManager.propertyTable[ct][0] * 100 / 36) / 9) << 20;
            this.accelerationRate = (CarManager.propertyTable[ct][1] << 20) / 10;
            this.accelerationRate = 30541989543936L / this.accelerationRate;
            this.maxForwardSpeed = CarManager.propertyTable[ct][2] << 20;
            this.grip = CarManager.propertyTable[ct][5] << 20;
            this.brakeDrag = ((CarManager.propertyTable[ct][1] - 10) << 20) / 10;
            this.brakeDrag = 30541989543936L / this.brakeDrag;

            // Percent scaling. A `tableX[0]` of 120 raises `maxSpeed` by a fifth, and 100 leaves
            // it as it is.
            this.maxSpeed = this.maxSpeed * (long) tableX[0] / 100;
            this.accelerationRate = this.accelerationRate * (long) tableX[1] / 100;
            this.maxForwardSpeed = this.maxForwardSpeed * (long) tableX[2] / 100;
            this.grip = this.grip * (long) tableX[5] / 100;
            this.brakeDrag = this.brakeDrag * (long) tableX[1] / 100;
        }

        // Kept so the action 3 and action 4 timers can restore the cap.
        baseMaxSpeed = maxSpeed;
        this.fuel = this.maxForwardSpeed;
        this.currentDrag = this.accelerationRate;

        // A bodyWidth of 40 << 20 gives an overtake offset of 50 << 20.
        this.overtakeDistance = this.bodyWidth * 5 / 4;

        // `grip` is fixed point, so a `grip` of 2 << 20 doubles each limit and 1 << 20 leaves them
        // unchanged.
        this.nitroLimit = (this.nitroLimit * this.grip) >> 20;
        this.driftLimit = (this.driftLimit * this.grip) >> 20;
        this.steerLimit = (this.steerLimit * this.grip) >> 20;
    }

    public final void update(final long deltaTime) {

        // Snapshots the previous values before any movement, so readers can compare frames.
        previousPosition = trackPosition;
        previousLateralOffset = lateralOffset;
        trackTransform.copy(position);
        savedTransform.copy(direction);

        switch (this.gameMode) {
            case 0: {
                int photosState = this.carConfig.keyState;

                if (playing) {
                    if (this.finished) {
                        braking = true;
                        // Gear grows linearly with speed. With `maxGear` 6 at half of `maxSpeed`,
                        // 6 * 0.5 + 1 gives gear 4, clamped to 1..`maxGear`.
                        currentGear = (int) ((maxGear * forwardSpeed) / maxSpeed) + 1;
                        currentGear = Math.max(currentGear, 1);
                        currentGear = Math.min(currentGear, maxGear);
                    } else {

                        steerSide = 0;

                        int[] dis = TrackData.curves;

                        // The high 16 bits carry the marker and the low 16 bits the next search
                        // hint.
                        int tmp = Car.findSegment(trackPosition, dis, sliceIndexB);
                        sliceIndexB = tmp & 0xffff;
                        int val = tmp >> 16;

                        // Marker 4095 leaves `steerSide` at 0. Marker 1 means the position lies
                        // past the hinted sample, and the sign of that sample gives the side.
                        if (val != 0xFFF) {
                            steerSide = dis[sliceIndexB] > 0 ? -1 : +1;
                        }

                        if (this.state == 0) {
                            // Bit 0x2000 holds the brake. Braking also releases the nitro key.
                            if ((photosState & 0x2000) != 0) {
                                KeyInput.release(0x1000);
                                this.braking = true;
                            } else {
                                KeyInput.release(0x2000);
                                this.braking = false;
                            }

                            if ((photosState & 0x1000) != 0) {
                                // Nitro fires only with at least nitroLoss of fuel and only when
                                // not already on. Releasing the key makes one press spend one
                                // charge.
                                if (fuel >= ConfigLoader.nitroLoss && !nitroOn && !finished && playing) {
                                    nitroOn = true;
                                    fuel -= ConfigLoader.nitroLoss;
                                    RaceScene.boostTimer = ConfigLoader.nitroLoss;
                                    nitroCount += 1;
                                }
                                KeyInput.release(0x1000);
                            }

                            if ((photosState & 0x4000) != 0) {
                                // While turning, left and right only feed steerHold, which pushes
                                // lateral offset. Otherwise they set steerInput for the steering
                                // table.
                                if (turning) {
                                    steerHold = -1;
                                } else {
                                    steerInput = -1;
                                }
                            } else if ((photosState & 0x8000) != 0) {
                                if (turning) {
                                    steerHold = 1;
                                } else {
                                    steerInput = 1;
                                }
                            } else {
                                // With neither side key down, steering input and the hold push
                                // both stop, and all four steering keys are released.
                                steerHold = 0;
                                steerInput = 0;
                                KeyInput.release(0x4000);
                                KeyInput.release(0x8000);
                                KeyInput.release(2);
                                KeyInput.release(8);
                            }

                            // Bits 2 and 8 start a turn only on a curve to the matching side,
                            // above `crashSpeed`, and only when not turning already.
                            if ((photosState & 2) != 0) {

                                if (steerSide == -1 && forwardSpeed > crashSpeed && !turning) {
                                    turning = true;
                                    steerDirection = -1;
                                }
                                KeyInput.release(2);
                            } else if ((photosState & 8) != 0) {

                                if (steerSide == 1 && forwardSpeed > crashSpeed && !turning) {
                                    turning = true;
                                    steerDirection = 1;
                                }
                                KeyInput.release(8);
                            }
                        }

                        // The local copy shadows the field for the table steps below.
                        int steerInput = this.steerInput;
                        long dt = deltaTime;

                        // Straights use `tdl` and curves use `tdc`.
                        long[] steerTable = (steerSide == 0) ? trackLeftSteps : trackRightSteps;

                        // With no input, or input against the current offset, the offset decays by
                        // 3 * `tractionTick` * dt toward zero without crossing it.
                        if (steerOffset * steerInput < 0 || steerInput == 0) {
                            if (steerOffset > 0) {
                                steerOffset -= (dt * tractionTick * 3) >> 20;
                                steerOffset = Math.max(steerOffset, 0l);
                            }
                            if (steerOffset < 0) {
                                steerOffset += (dt * tractionTick * 3) >> 20;
                                steerOffset = Math.min(steerOffset, 0l);
                            }
                        }

                        int tableSize = steerTable.length;
                        long maxOffset;

                        // Past (size - 3) / 10 growth drops from 2 * dt to dt / 10, twenty times
                        // slower. The hard clamp is size / 10.
                        if (steerInput == -1 || steerInput == 1) {
                            maxOffset = (tableSize - 3) * 0x100000l / 10;
                            if (steerOffset > maxOffset && steerInput == 1) {
                                steerOffset += (steerInput * dt) / 10;
                            } else if (steerOffset < -maxOffset && steerInput == -1) {
                                steerOffset += (steerInput * dt) / 10;
                            } else {
                                steerOffset += (steerInput * dt * 2);
                            }

                            maxOffset = (tableSize) * 0x100000l / 10;
                            steerOffset = Math.max(steerOffset, -maxOffset);
                            steerOffset = Math.min(steerOffset, maxOffset);
                        }

                        // For example, an offset of 0.35 gives index 3, limited to the last table
                        // entry.
                        int dragIndex = (int) ((Math.abs(steerOffset) * 10) >> 20);
                        dragIndex = Math.min(dragIndex, tableSize - 1);

                        // Any non-zero offset shows at least the first lean entry.
                        if (steerOffset != 0 && dragIndex == 0) {
                            dragIndex = 1;
                        }

                        // Reaching the last two entries starts a turn only when steering into the
                        // curve above `crashSpeed`. Otherwise the index is held at size - 3.
                        if (!turning) {
                            if (dragIndex >= tableSize - 2) {
                                if (steerSide * steerInput > 0 && forwardSpeed > crashSpeed) {
                                    turning = true;
                                    steerOffset = 0;
                                    steerDirection = steerSide;
                                    steerDirection = steerSide;
                                } else {
                                    dragIndex = tableSize - 3;
                                }
                            }
                        }

                        // Pairs of indices share a frame: 1–2 give 1, 3–4 give 2, 5–6 give 3.
                        if (dragIndex == 0) {
                            frameIndex = dragIndex;
                        } else {
                            frameIndex = (dragIndex + 1) / 2;
                        }

                        dragForce = (steerOffset > 0) ? steerTable[dragIndex] : -steerTable[dragIndex];
                        lateralForce = 0;
                        lateralForce = (steerOffset > 0) ? steerTable[dragIndex] : -steerTable[dragIndex];
                        lateralForce = lateralForce / 20;

                        // A turn adds the curve side's last table entry and fixes the lean frame
                        // at its largest value.
                        if (turning) {
                            lateralForce += (steerSide * steerTable[steerTable.length - 1]) / 20;
                            frameIndex = (steerTable.length - 1) / 2;
                            dragForce = steerSide * steerTable[steerTable.length - 1];

                            long lateralLimit = track.width / 2L * 20L;

                            // A turn ends when speed falls under `crashSpeed`, the curve ends, or
                            // the car reaches the edge. `steerOffset` then resumes at the
                            // second-to-last entry on the turn's side.
                            if (forwardSpeed < crashSpeed || steerSide == 0 || Math.abs(lateralOffset) >= lateralLimit) {

                                turning = false;
                                steerOffset = steerDirection * (tableSize - 2) * 0x100000l / 10;
                                dragForce = steerDirection * steerTable[steerTable.length - 1];
                                steerDirection = 0;
                            }
                        }

                        steerInput = this.steerInput;
                        dt = deltaTime;

                        // The second table pair drives `tractionOffset` and `smoothedDrag`, chosen
                        // in the same straight-or-curve way.
                        steerTable = (steerSide == 0) ? dragLeftSteps : dragRightSteps;

                        int angle = 0;

                        if (angle < 0) {
                            tractionTimer = 20;
                        }

                        tractionTimer = Math.max(0, tractionTimer - 1);

                        // With no input, `tractionOffset` relaxes by `dispTick` * dt toward zero.
                        if (steerInput == 0) {
                            if (tractionOffset > 0) {
                                tractionOffset -= (dt * dispTick) >> 20;
                                tractionOffset = Math.max(tractionOffset, 0l);
                            }
                            if (tractionOffset < 0) {
                                tractionOffset += (dt * dispTick) >> 20;
                                tractionOffset = Math.min(tractionOffset, 0l);
                            }
                        }

                        // Clamped to (length - 1) / 10, so the index computed next stays inside
                        // the table.
                        if (steerInput != 0) {
                            tractionOffset += steerInput * dt;
                            long tractionLimit = (steerTable.length - 1) * 0x100000l / 10;
                            tractionOffset = Math.max(tractionOffset, -tractionLimit);
                            tractionOffset = Math.min(tractionOffset, tractionLimit);
                        }

                        dragIndex = (int) ((Math.abs(tractionOffset) * 10) >> 20);
                        long targetDrag = (tractionOffset > 0) ? steerTable[dragIndex] : -steerTable[dragIndex];

                        int frame = 20 - tractionTimer;

                        // With `tractionTimer` at 0, the frame is 20 and `smoothedDrag` takes
                        // `targetDrag` in one step.
                        smoothedDrag += ((targetDrag - smoothedDrag) * frame) / 20;
                    }
                }

                if (playing) {
                    switch (state) {
                        case 0: {
                            // Speed is updated first because computeTrackAdvance uses the new
                            // forwardSpeed for this frame's distance.
                            applySpeed(deltaTime);
                            long advance = computeTrackAdvance(deltaTime);

                            if (!turning) {
                                // Perpendicular to the track heading on the ground plane.
                                tmpVector.set(carTransform.y, 0L, -carTransform.x);
                                tmpVector.normalize();

                                // This dot product is the sideways part of the car's heading.
                                long alignment = this.direction.dot(tmpVector);

                                // A car angled across the track drifts sideways at 20 * speed *
                                // that sideways part. A car on the track heading does not drift.
                                lateralOffset += -((20 * ((forwardSpeed * alignment >> 20) * deltaTime >> 20)));
                            } else {
                                // During a turn, the hold push is twice the curve-side push, and
                                // the curve pushes the car toward its outside.
                                lateralOffset += steerHold * 167772160L * deltaTime >> 20;
                                lateralOffset += -steerSide * 83886080L * deltaTime >> 20;
                            }

                            updateLateral();

                            // Adding `lapLength` before the modulo keeps the result non-negative.
                            // With a lap of 1000, 990 + 20 wraps to 10 and 5 - 10 wraps to 995.
                            trackPosition = (trackPosition + advance + track.lapLength) % track.lapLength;
                            distanceDriven += advance;

                            final long dt = deltaTime;
                            long lateralLimit = track.width / 2L * 20L;

                            // Off the edge: leave the side-step run, lose speed, face along the
                            // track and snap to the edge.
                            if (Math.abs(lateralOffset) > lateralLimit) {
                                steerTicks = 0;
                                steerState = 0;

                                long drag = currentDrag;
                                if (nitroOn) {
                                    drag = brakeDrag;
                                }
                                drag = (drag * dt) >> 20;

                                // Four speed bands. Faster cars lose more on top of `drag`, and
                                // below the lowest band the speed is left alone.
                                if (forwardSpeed > 64662186L) {
                                    forwardSpeed -= (drag + 0 + (3000) * dt / 36 / 9);
                                } else if (forwardSpeed > 48467512L) {
                                    forwardSpeed -= (drag + 0 + (2000) * dt / 36 / 9);
                                } else if (forwardSpeed > 32272839L) {
                                    forwardSpeed -= (drag + 0 + (1000) * dt / 36 / 9);
                                } else if (forwardSpeed > 12932437L) {
                                    forwardSpeed -= (drag + 0 + (500) * dt / 36 / 9);
                                }

                                this.direction.set(carTransform.x, 0L, carTransform.y);

                                // The dust animation shows which edge was hit. `render` draws the
                                // dust once and clears `skidMark`.
                                if (lateralOffset > 0) {
                                    skidMark = true;
                                    if (gameMode == 0) {
                                        dustSprite.setAnimation(1);
                                    }
                                    lateralOffset = lateralLimit;
                                } else {
                                    skidMark = true;
                                    if (gameMode == 0) {
                                        dustSprite.setAnimation(0);
                                    }
                                    lateralOffset = -lateralLimit;
                                }
                            }

                            // `lateralOffset` is negated for `positionAt`.
                            this.position.copy(track.positionAt(trackPosition, -lateralOffset, trackLayer));

                            if (turning) {
                                resetDirection();
                            } else {
                                if (gameMode == 0) {
                                    // The heading changes only when the car actually moved this
                                    // frame.
                                    if (position.x != trackTransform.x
                                            || position.z != trackTransform.z) {
                                        tmpVector.set(carTransform.y, 0L, -carTransform.x);
                                        tmpVector.normalize();

                                        tmpVector2.copy(direction);
                                        tmpVector2.rotate(-lateralForce);

                                        long _direction = tmpVector2.dot(tmpVector);

                                        // The rotation by `lateralForce` is kept only while the
                                        // sideways heading stays within cos(`driftBase`) on the
                                        // steered side. Otherwise the old heading stays.
                                        if (_direction > FixedMath.cos(driftBase) && -lateralForce > 0
                                                || _direction < -FixedMath.cos(driftBase) && -lateralForce < 0) {
                                        } else {
                                            this.direction.copy(tmpVector2);
                                        }

                                        this.direction.normalize();
                                    }
                                } else {
                                    this.direction.set(carTransform.x, 0, carTransform.y);
                                }
                            }

                            // The track heading is taken from the point 200 << 20 ahead, which
                            // `computeTrackAdvance` and the drift above use next frame.
                            if (gameMode == 0) {
                                trackLayer = track.segmentAt(trackPosition, trackLayer);
                                carPosition.copy(track.pointAhead(trackPosition, trackLayer, 200 << 20));
                                carTransform.set(carPosition.x, carPosition.z);
                                carTransform.normalize();
                            }

                            updateBoost(deltaTime);
                            break;
                        }
                    }
                }

                // Looks `lapLength` / 18 ahead for the next curve. This runs every mode-0 frame,
                // playing or not.
                int[] dis = TrackData.curves;

                int tmp = Car.findSegment(trackPosition + (track.lapLength / 18), dis, sliceIndexA);
                sliceIndexA = tmp & 0xffff;
                int val = tmp >> 16;

                int flash = 0;

                if (val != 0xFFF) {
                    flash = dis[sliceIndexA] > 0 ? -1 : +1;
                }

                // A new curve side is signalled only when no flash is pending, and `flashCount`
                // stops the same side from signalling again.
                if (RaceScene.flashState == 0 && RaceScene.flashCount != flash) {
                    RaceScene.flashState = flash;
                    RaceScene.flashCount = flash;
                }

                break;
            }

            case 1: {
                if (playing) {
                    // A finished computer car brakes to a stop, then stops being updated or drawn
                    // by leaving state 0.
                    if (this.finished) {
                        braking = true;
                        if (forwardSpeed == 0) {
                            state = 4;
                            active = false;
                        }
                    }

                    switch (state) {
                        case 0: {
                            applySpeed(deltaTime);

                            Car playerCar = race.player;
                            long gap = trackPosition - playerCar.trackPosition;
                            long halfWidth = (playerCar.bodyWidth + bodyWidth) / 2;

                            // Zones: overlapping the player by half the summed widths, ahead
                            // within the view distance, behind within it, or anywhere else. Each
                            // zone picks an `aiWeights` row.
                            if (Math.abs(gap) <= halfWidth) {
                                chooseAction(0);
                            } else if (gap > halfWidth && gap < Camera.viewDistance) {
                                chooseAction(1);
                            } else if (gap < -halfWidth && gap > -Camera.viewDistance) {
                                chooseAction(2);
                            } else {
                                chooseAction(3);
                            }

                            // slowDownTimer is static, so every AI car with slowedDown set
                            // advances the same counter. Once it reaches slowDownDuration (5.0),
                            // the speed cut from action 3 ends.
                            if (slowedDown && (slowDownTimer = (int) (slowDownTimer + deltaTime)) >= slowDownDuration) {
                                slowDownTimer = 0;
                                maxSpeed = baseMaxSpeed;
                                slowedDown = false;
                            }

                            if (RaceScene.raceMode == 0) {
                                // Action 4 follows the same pattern with the shorter 2.0 limit,
                                // and only in raceMode 0.
                                if (speedMatched && (speedMatchTimer = (int) (speedMatchTimer + deltaTime)) >= speedMatchDuration) {
                                    speedMatchTimer = 0;
                                    maxSpeed = baseMaxSpeed;
                                    speedMatched = false;
                                }
                            }

                            updateBoost(deltaTime);

                            // A mode-1 car never refreshes `carTransform`, and `resetDirection`
                            // keeps its heading on it, so the advance is 20 * speed * dt.
                            long advance = computeTrackAdvance(deltaTime);
                            trackPosition = (trackPosition + advance + track.lapLength) % track.lapLength;
                            distanceDriven += advance;

                            updateLateral();

                            final long dt = deltaTime;
                            long lateralLimit = track.width / 2L * 20L;

                            if (Math.abs(lateralOffset) > lateralLimit) {
                                steerTicks = 0;
                                steerState = 0;

                                long drag = currentDrag;
                                if (nitroOn) {
                                    drag = brakeDrag;
                                }
                                drag = (drag * dt) >> 20;

                                if (forwardSpeed > 64662186L) {
                                    forwardSpeed -= (drag + 0 + (3000) * dt / 36 / 9);
                                } else if (forwardSpeed > 48467512L) {
                                    forwardSpeed -= (drag + 0 + (2000) * dt / 36 / 9);
                                } else if (forwardSpeed > 32272839L) {
                                    forwardSpeed -= (drag + 0 + (1000) * dt / 36 / 9);
                                } else if (forwardSpeed > 12932437L) {
                                    forwardSpeed -= (drag + 0 + (500) * dt / 36 / 9);
                                }

                                this.direction.set(carTransform.x, 0L, carTransform.y);

                                if (lateralOffset > 0) {
                                    skidMark = true;
                                    if (gameMode == 0) {
                                        dustSprite.setAnimation(1);
                                    }
                                    lateralOffset = lateralLimit;
                                } else {
                                    skidMark = true;
                                    if (gameMode == 0) {
                                        dustSprite.setAnimation(0);
                                    }
                                    lateralOffset = -lateralLimit;
                                }
                            }

                            trackLayer = track.segmentAt(trackPosition, trackLayer);
                            this.position.copy(track.positionAt(trackPosition, -lateralOffset, trackLayer));

                            // The heading follows the actual movement between frames, then
                            // `resetDirection` sets it back to `carTransform`.
                            if (position.x != trackTransform.x || position.z != trackTransform.z) {
                                this.direction.copy(position);
                                this.direction.subtract(trackTransform);
                                this.direction.normalize();
                            }

                            resetDirection();
                            break;
                        }
                    }
                }

                // A car parked by finishing wakes up once the player is within
                // `track.visibleDistance` of the race end.
                if (race.lapsTotal * track.lapLength - race.player.distanceDriven < track.visibleDistance) {
                    active = true;
                }
                break;
            }
        }
    }

    /**
     * Projects the car's world position into view and screen space, then stacks the sprites at
     * that point.
     */
    public final void render(final Graphics g, final Camera camera) {
        cameraOffset.copy(position);

        camera.view.transform(cameraOffset);

        int xOff = Camera.screenX(cameraOffset);
        int yOff = Camera.screenY(cameraOffset);

        // Lifts every sprite 15 pixels above the projected point.
        yOff -= 15;

        switch (state) {
            case 0:
                // The shadow is drawn first, so the car covers it.
                shadowSprite.draw(g, xOff, yOff);

                // Animations 4 and 8 are the two largest straight frames with the +4 offset, and
                // only those show tyre marks.
                if (carSprite.getAnimation() == 4 || carSprite.getAnimation() == 8) {
                    tyreMarkSprite.draw(g, xOff, yOff);
                }

                carSprite.draw(g, xOff, yOff);

                if (nitroOn && !braking) {
                    nitroSprite.draw(g, xOff, yOff);
                }

                if (skidMark) {
                    dustSprite.draw(g, xOff, yOff);
                    skidMark = false;
                }

                // The spark plays once, then rewinds and clears sparkActive.
                if (sparkActive) {
                    sparkSprite.draw(g, xOff, yOff);

                    if (sparkSprite.isFinished()) {
                        sparkSprite.setFrame(0);
                        sparkActive = false;
                    }
                }

                // The brake light shows only while braking and still moving.
                if (braking && forwardSpeed > 0) {
                    brakeSprite.draw(g, xOff, yOff);
                }

                // The sunboard is drawn last, on top of all the other sprites.
                sunboardSprite.draw(g, xOff, yOff);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                break;
        }
    }

    public final void updateCamera() {
        if (this.gameMode != 0) {
            return;
        }

        // Shadows the field. 1 << 18 is 0.25, both the smoothing fraction and the speed term.
        final int cameraDistance = 1 << 18;

        tmpVector3.set(direction.x, direction.z);

        // Moves the frame a quarter of the way toward the car heading and renormalizes. From (0,
        // -1) toward (1, 0) it becomes (0.25, -0.75) before normalizing.
        positionVector.copy(tmpVector3);
        positionVector.subtract(cameraFrame);
        positionVector.scale(cameraDistance);
        cameraFrame.add(positionVector);
        cameraFrame.normalize();

        cameraMatrix.set(cameraFrame.x, 0, cameraFrame.y);
        long rotationAngle = 208217234;
        // 1.0 at rest, rising to 1.25 at `gripLimit` speed, so the camera pulls back as the car
        // goes faster.
        long dd = (1 << 20) + (((cameraDistance) * Math.abs(forwardSpeed)) / gripLimit());

        this.cameraDistance = dd;

        // Puts the camera behind the car, opposite to the smoothed heading and scaled by `dd`,
        // then raises it.
        cameraMatrix.scale(-(rotationAngle * dd) >> 20);
        cameraMatrix.add(position);
        cameraMatrix.y += 880 << 16;

        // Projects the camera onto the track so the view knows its lap distance and segment.
        lapDistance = track.projectOnTrack(cameraMatrix.x, cameraMatrix.z, cameraPhase);
        cameraPhase = track.segmentAt(lapDistance, cameraPhase);
    }

    private long computeTrackAdvance(final long deltaTime) {
        tmpVector.set(carTransform.x, 0, carTransform.y);
        tmpVector.normalize();
        // The absolute value means a car facing backward still advances forward. A heading 60
        // degrees off the track gives half the distance.
        long alignment = Math.abs(direction.dot(tmpVector));
        long step = (((forwardSpeed * alignment) >> 20) * deltaTime) >> 20;

        // ×20 matches the lap scale that `trackPosition` uses.
        return 20 * step;
    }

    private long gripLimit() {
        // Nitro lifts the cap by 12 << 20 while it is on.
        long gripLimit = maxSpeed;
        if (this.nitroOn) {
            gripLimit += 12 << 20;
        }
        return gripLimit;
    }

    /**
     * In mode 0, nitro shakes the screen. Nitro ends after ConfigLoader.nitroTime of
     * accumulated time. Fuel recharges only in mode 0: at nitroRecoveryDrift while turning, at
     * nitroRecoveryFull otherwise, capped at maxForwardSpeed.
     */
    private void updateBoost(final long deltaTime) {
        if (nitroOn) {
            if (this.gameMode == 0) {
                if (!RacingCanvas.shaking) {
                    // When `lastSlot` is 2, a fixed small offset set replaces
                    // `ConfigLoader.shakeNitro`. The offsets are set only when the screen is not
                    // shaking already.
                    if (RaceScene.lastSlot == 2) {
                        int[] offsets = new int[]{0, 0, 0, 3};
                        RacingCanvas.setShakeOffsets(offsets);
                    } else {
                        RacingCanvas.setShakeOffsets(ConfigLoader.shakeNitro);
                    }
                }
            }

            // Computer cars get nitro from action 0 without spending fuel, and it still ends by
            // this timer.
            nitroTimer += deltaTime;
            if (nitroTimer >= ConfigLoader.nitroTime) {
                clearNitro();
            }
        }

        if (this.gameMode == 0) {
            if (turning) {
                // Counts 1000 per 1.0 of `deltaTime` spent turning.
                boostTime += 1000 * deltaTime >> 20;
                fuel += (ConfigLoader.nitroRecoveryDrift * deltaTime) >> 20;
                fuel = Math.min(maxForwardSpeed, fuel);
            } else {
                fuel += (ConfigLoader.nitroRecoveryFull * deltaTime) >> 20;
                fuel = Math.min(maxForwardSpeed, fuel);
            }
        }
    }

    /**
     * Called whenever nitro ends, including by braking in `applySpeed`.
     */
    private void clearNitro() {
        nitroOn = false;
        nitroTimer = 0;
        if (gameMode == 0) {
            RacingCanvas.shaking = false;
        }
    }

    public final void setSpeedLevel(final int level) {
        int l = level;

        // Negative levels use the 50 percent entry.
        if (level < 0) {
            l = 0;
        }

        if (l > 10) {
            l = 14;
        }

        // Level 5 gives 76 percent: (76 << 20) / 100 = 796917.
        speedFactor = (gripLevels[l] << 20) / 100;
    }

    public final void updateSprites() {
        int photosState = braking ? 1 : 0;
        int carSpriteType = 0;

        if (this.dragForce > 0) {
            carSpriteType = 4;
        }

        if (finished) {
            frameIndex = 4;
            photosState = 0;
            carSpriteType = 0;
        }

        // Lean frame, plus 9 while braking, plus 4 on the positive steering side. Frame 2, braking
        // and positive gives animation 15.
        carSprite.setAnimation(frameIndex + 9 * photosState + carSpriteType);

        // The nitro and brake sheets step by 9 per car type rather than by brake state.
        nitroSprite.setAnimation(frameIndex + carSpriteType + 9 * carType);
        brakeSprite.setAnimation(frameIndex + carSpriteType + 9 * carType);

        // While turning, the sunboard uses 9 or 10 by curve side instead of the lean frame.
        if (this.turning && steerSide == -1) {
            sunboardSprite.setAnimation(9);
        } else if (this.turning && steerSide == 1) {
            sunboardSprite.setAnimation(10);
        } else {
            sunboardSprite.setAnimation(frameIndex + carSpriteType);
        }

        shadowSprite.setAnimation(frameIndex + carSpriteType);
        tyreMarkSprite.setAnimation(frameIndex + carSpriteType);

        // The sign carries the lean side for readers after this call. `update` assigns a fresh
        // non-negative frame on the next steering pass.
        frameIndex = lateralForce > 0 ? frameIndex : -frameIndex;
    }

    // Result packs a marker in the high 16 bits (4095 = none) and the sample index in the low 16 bits.
    private static int findSegment(final long offset, final int[] samples, final int startIndex) {
        if (samples == null) {
            return 0x0FFFFFFF;
        }

        int nextIndex;
        int angle = 4095;
        int currentIndex = 0;

        nextIndex = (startIndex + 1) % samples.length;
        int secondIndex = (startIndex + 2) % samples.length;

        // Still inside the hinted sample, so no marker and the hint is kept.
        if ((offset >> 20) <= Math.abs(samples[startIndex])) {
            angle = 4095;
            currentIndex = startIndex;
        } else if ((offset >> 20) <= Math.abs(samples[nextIndex])) {
            angle = 1;
            currentIndex = startIndex;
        } else if ((offset >> 20) <= Math.abs(samples[secondIndex])) {
            angle = 4095;
            currentIndex = secondIndex;
        }

        return (angle << 16) | currentIndex;
    }

    private void applySpeed(final long deltaTime) {
        if (playing) {
            // Braking removes 1.0 per call (2.0 once finished), independent of `deltaTime`, and
            // cancels nitro.
            if (braking) {
                long brake = 1;
                if (finished) {
                    brake = 2;
                }
                forwardSpeed = Math.max(0, forwardSpeed - (brake << 20));
                clearNitro();
            } else {
                // A negative speed starts again from 0.
                long currentSpeed = Math.max(forwardSpeed, 0);

                long dt = deltaTime;
                long speed = currentSpeed;

                long drag = this.currentDrag;
                if (this.nitroOn) {
                    drag = this.brakeDrag;
                }
                drag = (drag * dt) >> 20;

                long baseGrip = this.gripLimit();
                long result;

                // Above the cap, speed falls by `brakeDrag` * dt but stops at the cap. With a cap
                // of 60.0, a speed of 60.4 and a step of 1.0, the result is 60.0.
                if (speed > baseGrip) {
                    if (speed < baseGrip + ((this.brakeDrag * dt) >> 20)) {
                        result = baseGrip;
                    } else {
                        result = speed - ((this.brakeDrag * dt) >> 20);
                    }
                } else if (speed + drag > baseGrip) {
                    result = baseGrip;
                } else {
                    result = speed + drag;
                }

                // On a curve without turning, speed is scaled by cos(`lateralForce` / 7), so
                // steering harder costs more speed.
                if (!this.turning) {
                    if (this.steerSide != 0) {
                        long term = this.lateralForce / 7;
                        long grip = FixedMath.cos(term);
                        result = (grip * result) >> 20;
                    }
                }

                currentSpeed = result;
                this.forwardSpeed = currentSpeed;
            }
        }
    }

    /**
     * Points the heading along the current track heading.
     */
    public final void resetDirection() {
        this.direction.set(carTransform.x, 0, carTransform.y);
        this.direction.normalize();
    }

    /**
     * In mode 1 only, steerState 0 eases the lateral position toward targetLateral by bodyWidth /
     * 20 per call without overshoot. steerState ±1 instead applies 11 steps of bodyWidth / 20,
     * 0.55 of the width in all, and then returns to 0.
     */
    private void updateLateral() {
        // In mode 0 with `steerState` 0, lateral motion comes only from `update`.
        if (steerState == 0) {
            if (this.gameMode == 1) {
                if (lateralOffset <= targetLateral) {
                    if (lateralOffset < targetLateral) {
                        // With a `bodyWidth` of 40 << 20 each step is 2 << 20, so the 50 << 20
                        // overtake target takes 25 calls.
                        if (lateralOffset + (bodyWidth / 20) < targetLateral) {
                            lateralOffset += bodyWidth / 20;
                        } else {
                            lateralOffset = targetLateral;
                        }
                    }
                } else {
                    if (lateralOffset - (bodyWidth / 20) > targetLateral) {
                        lateralOffset -= bodyWidth / 20;
                    } else {
                        lateralOffset = targetLateral;
                    }
                }
            }
        } else if (steerState == 1) {
            lateralOffset += (bodyWidth / 20);
            steerTicks++;
            if (steerTicks > 10) {
                steerTicks = 0;
                steerState = 0;
            }
        } else if (steerState == -1) {
            lateralOffset -= (bodyWidth / 20);
            steerTicks++;
            if (steerTicks > 10) {
                steerTicks = 0;
                steerState = 0;
            }
        }
    }

    /**
     * Copies the same value `update` saves at the start of each frame.
     */
    public final void saveDirection() {
        savedTransform.copy(direction);
    }

    /**
     * Distance is counted from race.trackLength, wrapped into one lap and divided by 20 into track
     * units. Armed cars use currentLap - 1 instead of currentLap - 2, counting one lap more.
     */
    public final long getRaceDistance() {
        if (this.lapArmed) {
            // With a lap of 1000, `trackLength` 200, position 100 and lap 3 not armed: (1000 +
            // 900) / 20 = 95. Armed gives (2000 + 900) / 20 = 145.
            return ((this.currentLap - 1) * track.lapLength + (this.trackPosition - race.trackLength + track.lapLength) % track.lapLength) / 20;
        }

        return ((this.currentLap - 2) * track.lapLength + (this.trackPosition - race.trackLength + track.lapLength) % track.lapLength) / 20;
    }

    /**
     * Drops the sprites, renderer and texture. Each `null` check lets a mode-1 car, which has no
     * sprites, call this too.
     */
    public final void release() {

        if (carSprite != null) {
            carSprite.release();
            carSprite = null;
        }
        if (tyreMarkSprite != null) {
            tyreMarkSprite.release();
            tyreMarkSprite = null;
        }
        if (nitroSprite != null) {
            nitroSprite.release();
            nitroSprite = null;
        }
        if (dustSprite != null) {
            dustSprite.release();
            dustSprite = null;
        }
        if (sparkSprite != null) {
            sparkSprite.release();
            sparkSprite = null;
        }
        if (brakeSprite != null) {
            brakeSprite.release();
            brakeSprite = null;
        }
        if (sunboardSprite != null) {
            sunboardSprite.release();
            sunboardSprite = null;
        }
        if (shadowSprite != null) {
            shadowSprite.release();
            shadowSprite = null;
        }

        renderer = null;

        // `carTexture` is static, so this clears the texture for every computer car. The next one
        // constructed loads a new one.
        if (Car.carTexture != null) {
            carTexture.imageData = null;
            carTexture.frameData = null;
            carTexture.moduleData = null;
            if (carTexture.slots != null) {
                int i = 0;
                for (; i < carTexture.slots.length; i++) {
                    TextureSlot slot = carTexture.slots[i];
                    if (slot.images != null) {
                        int j = 0;
                        for (; j < slot.images.length; j++) {
                            slot.images[j] = null;
                        }
                    }
                }
            }

            carTexture.animationData = null;
            Car.carTexture = null;
        }
    }

    /**
     * Tries all six actions in order, so several can fire in one call. A weight of 1000 always
     * fires; otherwise a draw from 0 to 1000 fires only when it lies strictly between 0 and the
     * weight, so a weight of 0 never fires.
     */
    private void chooseAction(final int index) {
        Car playerCar = race.player;

        for (int action = 0; action < 6; action++) {
            if (aiWeights[index][action] == 1000) {
                applyAction(action, playerCar);
            } else {
                // Each action below 1000 gets its own draw.
                int randomValue = Particles.randomRange(0, 1000, 0);

                if (randomValue <= 0 || randomValue >= aiWeights[index][action]) {
                    continue;
                }

                applyAction(action, playerCar);
            }
        }
    }

    private void applyAction(final int action, final Car playerCar) {
        Car car = this;
        switch (action) {
            // Turns nitro on without checking or spending fuel.
            case 0:
                car.nitroOn = true;
                break;
            case 1:
                break;
            case 2: {
                long targetLateral;

                // Edge on the same ×20 lateral scale as `lateralOffset`.
                long boundary = car.track.width / 2L * 20L;

                // If the car is already on the player's positive side within overtakeDistance and
                // there is room before the edge, it targets that side. Otherwise it targets the
                // opposite side, again only with room before that edge.
                if (car.lateralOffset > playerCar.lateralOffset
                        && car.lateralOffset < playerCar.lateralOffset + playerCar.overtakeDistance
                        && playerCar.lateralOffset + playerCar.overtakeDistance < boundary) {

                    // Player at 0 with `overtakeDistance` 50 and edge 500: a car at 20 aims for
                    // 50, while a car at -20 falls to the branch below and aims for -50. If
                    // neither side has room, `targetLateral` stays as it was.
                    targetLateral = playerCar.lateralOffset + playerCar.overtakeDistance;
                    car.targetLateral = targetLateral;
                } else if (playerCar.lateralOffset - playerCar.overtakeDistance > -boundary) {

                    targetLateral = playerCar.lateralOffset - playerCar.overtakeDistance;
                    car.targetLateral = targetLateral;
                }
                break;
            }
            case 3:
                // The cut applies once until the timer in `update` restores `baseMaxSpeed`. The
                // cap never goes below 0.
                if (!car.slowedDown) {
                    if (car.maxSpeed - slowDownAmount > 0) {
                        car.maxSpeed -= slowDownAmount;
                    } else {
                        car.maxSpeed = 0;
                    }
                    car.slowedDown = true;
                }
                break;
            case 4:
                if (RaceScene.raceMode == 0) {
                    // Only a slower car is lifted, taking both the player's speed and a cap equal
                    // to it until the speed-match timer ends.
                    if (car.forwardSpeed < playerCar.forwardSpeed) {
                        car.maxSpeed = playerCar.forwardSpeed;
                        car.forwardSpeed = playerCar.forwardSpeed;
                        car.speedMatched = true;
                    }
                }
                break;
            case 5:
                break;
        }
    }
}
