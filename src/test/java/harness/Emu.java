package harness;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

import main.MainMidlet;

/**
 * Starts the game through MainMidlet in MicroEmulator's headless host, in this JVM (one start per
 * JVM), with memory RMS and the project's JAD; sends phone key codes and reads the canvas state.
 */
public final class Emu {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Starts the game; gateway, when not null, replaces the JAD's Score-Gateway-URL. */
    public static void start(String gateway) throws Exception {
        String jad = new String(Files.readAllBytes(new File("src/main/jad/racing.jad").toPath()), "UTF-8");
        if (gateway != null) {
            jad = jad.replaceAll("Score-Gateway-URL: .*", "Score-Gateway-URL: " + gateway);
        }
        File file = File.createTempFile("racing", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes("UTF-8"));
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--device", "device/device240x320.xml",
                "main.MainMidlet", "--propertiesjad", file.getPath()});
        waitFor(() -> MainMidlet.canvas != null, 10000);
    }

    /** Starts the game and plays the intro to the main menu, answering the sound prompt with "off". */
    public static void startToMainMenu() throws Exception {
        start(null);
        waitUntil("splashPhase", 1, 10000);
        key(SOFT2);
        waitUntil("screenId", 6, 30000);
        key('7');
        waitFor(() -> menu(1), 10000);
    }

    /** True while the menus run the given menuMode. */
    public static boolean menu(int mode) {
        return num("screenId") == 1 && num("subState") == 1 && num("menuMode") == mode;
    }

    /** Moves a menu cursor down to the row and confirms it. */
    public static void pick(String cursor, int row) throws InterruptedException {
        for (int i = 0; num(cursor) != row; i++) {
            if (i == 20) {
                throw new AssertionError("cursor stuck");
            }
            key(DOWN);
        }
        key(FIRE);
    }

    /** Presses and releases a key, holding it for two ticks of the game loop. */
    public static void key(int code) throws InterruptedException {
        press(code);
        Thread.sleep(120);
        release(code);
        Thread.sleep(120);
    }

    public static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    public static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Reads a field of the canvas (private ones too) as an int or object. */
    public static Object get(String name) {
        try {
            Field field = MainMidlet.canvas.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(MainMidlet.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Waits until a canvas field holds the value. */
    public static void waitUntil(String name, int value, long millis) throws InterruptedException {
        waitFor(() -> num(name) == value, millis);
    }
}
