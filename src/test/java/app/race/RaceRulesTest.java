package app.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.race2.RacingCanvas;
import engine.io.ResourceLoader;
import engine.scene.entity.Vehicle;
import engine.util.ConfigReader;
import harness.Emu;
import main.MainMidlet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import racing.car.Car;
import racing.track.Track;

/**
 * The race rules, on a real RaceScene: a two-lap race on track 1 with three opponents. Frames run
 * with Car.playing off where a test moves cars itself; a vehicle stepped after the cars then sets
 * their positions, so the lap and collision passes see exactly that move.
 */
public class RaceRulesTest {

    private static Graphics g;
    private RaceScene race;
    private Car[] cars;
    private long lap;
    private Runnable move;
    private PauseMenu session;

    @BeforeClass
    public static void boot() throws Exception {
        Emu.start(null);
        CarManager.loadCars();
        g = Image.createImage(240, 320).getGraphics();
    }

    @Before
    public void startRace() throws Exception {
        RacingCanvas.firstRun = false;
        RaceScene.raceMode = 2;
        RaceScene.lastSlot = 0;
        this.session = new PauseMenu(ResourceLoader.loadBytes("/s1.level"), new ConfigReader("/s1.cfg"),
                new String[]{"/c1.cfg", "/c1.cfg", "/c1.cfg", "/c1.cfg"}, new int[]{2, 0, 1, 5, 0, 2, 5, 0, 3, 5, 0});
        this.race = new RaceScene(MainMidlet.canvas);
        this.race.start(MainMidlet.canvas, this.session, 240, 320, 0);
        this.cars = (Car[]) field("cars");
        this.lap = ((Track) field("track")).lapLength;
        Vehicle[] active = (Vehicle[]) field("activeSprites");
        active[this.cars.length] = new Vehicle() {
            public void update(long dt) {
                if (move != null) {
                    move.run();
                }
                move = null;
            }
        };
        Field last = RaceScene.class.getDeclaredField("lastActive");
        last.setAccessible(true);
        last.setInt(this.race, this.cars.length);
        while (!Car.playing) {
            this.race.render(g, 0);
        }
    }

    private Object field(String name) throws Exception {
        Field f = RaceScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(this.race);
    }

    /** One frame in which the car goes from one track position to another, both in track units. */
    private void drive(final Car car, final long from, final long to) {
        Car.playing = false;
        this.move = new Runnable() {
            public void run() {
                car.previousPosition = (from << 20) % lap;
                car.trackPosition = (to << 20) % lap;
            }
        };
        this.race.render(g, 0);
    }

    @Test
    public void lapsCountForwardCrossingsOnly() {
        Car player = this.race.player;
        long end = (this.lap >> 20) - 50;
        drive(player, end, end + 80);
        assertEquals(2, player.currentLap);
        // Backing out over the line disarms it, so driving forward over it again only re-arms.
        drive(player, end + 80, end);
        drive(player, end, end + 80);
        assertEquals(2, player.currentLap);
        drive(player, 30, 7000);
        drive(player, 7000, 9000);
        drive(player, end, end + 80);
        assertEquals(3, player.currentLap);
        assertTrue(player.finished);
    }

    @Test
    public void finishOrderSortsByTime() {
        long end = (this.lap >> 20) - 50;
        this.cars[2].currentLap = 2;
        drive(this.cars[2], end, end + 80);
        assertTrue(this.cars[2].finished);
        for (int i = 0; i < 5; i++) {
            this.race.render(g, 0);
        }
        this.race.player.currentLap = 2;
        drive(this.race.player, end, end + 80);
        int[][] standings = this.session.standings;
        assertEquals(2, standings[0][0]);
        assertEquals(0, standings[1][0]);
        for (int i = 1; i < standings.length; i++) {
            assertTrue(standings[i - 1][1] <= standings[i][1]);
        }
    }

    /**
     * A new overlap along the track swaps the two speeds and pushes the front car clear, also
     * when the two cars touch across the start line.
     */
    @Test
    public void collisionSwapsSpeedsAndPushesTheFrontCar() {
        final Car back = this.race.player;
        final Car front = this.cars[2];
        long[] places = {20000L << 20, this.lap - (50L << 20)};
        for (int i = 0; i < places.length; i++) {
            final long at = places[i];
            Car.playing = false;
            this.move = new Runnable() {
                public void run() {
                    back.previousPosition = at - (100L << 20);
                    back.trackPosition = at;
                    front.previousPosition = front.trackPosition = (at + (110L << 20)) % lap;
                    back.previousLateralOffset = back.lateralOffset = front.previousLateralOffset = front.lateralOffset = 300L << 20;
                    back.forwardSpeed = 10L << 20;
                    front.forwardSpeed = 30L << 20;
                }
            };
            this.race.render(g, 0);
            assertEquals(30L << 20, back.forwardSpeed);
            assertEquals(10L << 20, front.forwardSpeed);
            assertEquals(at, back.trackPosition);
            long length = (front.bodyEdge + front.bodyLength + back.bodyEdge + back.bodyLength) / 2;
            assertEquals((at + length) % this.lap, front.trackPosition % this.lap);
        }
    }

    /** Nitro costs nitro_loss of fuel, fires only with that much, and fuel refills up to the cap. */
    @Test
    public void nitroCostsFuelAndFuelRefills() {
        Car player = this.race.player;
        long cap = player.maxForwardSpeed;
        player.fuel = cap;
        this.race.render(g, 0x1000);
        assertTrue(player.nitroOn);
        assertEquals(1, player.nitroCount);
        assertTrue(player.fuel >= cap - ConfigLoader.nitroLoss && player.fuel < cap - ConfigLoader.nitroLoss + ConfigLoader.nitroRecoveryFull / 10);
        long fuel = player.fuel;
        this.race.render(g, 0x1000);
        assertEquals(1, player.nitroCount);
        assertTrue(player.fuel > fuel);
        player.nitroOn = false;
        player.fuel = ConfigLoader.nitroLoss - (1L << 20);
        this.race.render(g, 0x1000);
        assertFalse(player.nitroOn);
        assertEquals(1, player.nitroCount);
        player.fuel = cap - 1;
        this.race.render(g, 0);
        assertEquals(cap, player.fuel);
    }
    /** A nitro cancelled by the brake leaves no used time behind: the next one lasts in full. */
    @Test
    public void nitroAfterBrakingLastsTheFullTime() {
        Car player = this.race.player;
        int[] frames = new int[2];
        for (int run = 0; run < 3; run++) {
            player.fuel = player.maxForwardSpeed;
            this.race.render(g, 0x1000);
            int n = 0;
            for (; player.nitroOn && (run > 0 || n < 20); n++) {
                this.race.render(g, 0);
            }
            if (run == 0) {
                this.race.render(g, 0x2000);
                assertFalse(player.nitroOn);
            } else {
                frames[run - 1] = n;
            }
        }
        assertTrue(frames[0] + 2 >= frames[1]);
    }

    /** The overtake move keeps to the road: with the player at the left edge there is no room. */
    @Test
    public void overtakeTargetStaysOnTheRoad() throws Exception {
        Car player = this.race.player;
        Car ai = this.cars[2];
        long edge = ((Track) field("track")).width / 2L * 20L;
        Method overtake = Car.class.getDeclaredMethod("applyAction", int.class, Car.class);
        overtake.setAccessible(true);
        player.lateralOffset = -edge;
        ai.lateralOffset = ai.targetLateral = -edge / 2;
        overtake.invoke(ai, 2, player);
        assertEquals(-edge / 2, ai.targetLateral);
        player.lateralOffset = 0;
        overtake.invoke(ai, 2, player);
        assertTrue(ai.targetLateral < 0 && ai.targetLateral > -edge);
    }

    /** A timed race without laps draws its map and ends on the time limit. */
    @Test
    public void timedRaceWithoutLapsEndsOnTime() {
        this.session = new PauseMenu(ResourceLoader.loadBytes("/s1.level"), new ConfigReader("/s1.cfg"),
                new String[]{"/c1.cfg", "/c1.cfg", "/c1.cfg", "/c1.cfg"}, new int[]{0, 2000, 1, 5, 0, 2, 5, 0, 3, 5, 0});
        this.race = new RaceScene(MainMidlet.canvas);
        this.race.start(MainMidlet.canvas, this.session, 240, 320, 0);
        while (!this.race.player.finished) {
            this.race.render(g, 0);
        }
        assertEquals(0, this.race.lapsTotal);
    }
}
