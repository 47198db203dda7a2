package app.race2;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the game loop (update, then paint through render, once a tick) and keeps the key latch.
 * A key sets its bits when pressed and clears them when released; a press released before a
 * whole tick has seen it keeps its bits until the end of that tick, so a short tap is still seen.
 * Directions are 0x1000 up, 0x2000 down, 0x4000 left and 0x8000 right, from the arrows or the
 * digits 2, 8, 4 and 6; fire is 0x10000, the soft keys 0x400000 and 0x800000, clear 0x200000, and
 * digit N also sets 1 << N.
 */
public abstract class GameCanvasBase extends FullCanvas implements Runnable {

    public static MIDlet midlet;

    private static final int TICK = 50;
    private static volatile boolean running = true;
    private static int keyStates;
    private static int freshKeys;
    private static int seenKeys;
    private static int releasedKeys;

    protected GameCanvasBase(MIDlet m) {
        midlet = m;
    }

    protected abstract void update();

    protected abstract void render(Graphics g);

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (GameCanvasBase.class) {
                seenKeys = freshKeys;
                freshKeys = 0;
            }
            update();
            repaint();
            serviceRepaints();
            synchronized (GameCanvasBase.class) {
                keyStates &= ~(releasedKeys & ~freshKeys);
                releasedKeys &= freshKeys;
            }
            long rest = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        render(g);
    }

    private int keyBits(int keyCode) {
        switch (keyCode) {
            case -6:
                return 0x400000;
            case -7:
                return 0x800000;
            case -8:
                return 0x200000;
            case Canvas.KEY_NUM2:
                return 0x1000 | 1 << 2;
            case Canvas.KEY_NUM8:
                return 0x2000 | 1 << 8;
            case Canvas.KEY_NUM4:
                return 0x4000 | 1 << 4;
            case Canvas.KEY_NUM6:
                return 0x8000 | 1 << 6;
            case Canvas.KEY_NUM5:
                return 0x10000 | 1 << 5;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << keyCode - Canvas.KEY_NUM0;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 0x1000;
            case DOWN:
                return 0x2000;
            case LEFT:
                return 0x4000;
            case RIGHT:
                return 0x8000;
            case FIRE:
                return 0x10000;
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (GameCanvasBase.class) {
            keyStates |= bits;
            freshKeys |= bits;
            releasedKeys &= ~bits;
        }
    }

    protected final void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (GameCanvasBase.class) {
            int held = freshKeys | seenKeys;
            releasedKeys |= bits & held;
            keyStates &= ~(bits & ~held);
        }
    }

    /**
     * The keys held now, as game bits. Reading does not change them.
     */
    public static int pollKeys() {
        return keyStates;
    }

    public static synchronized void consumeKeys() {
        keyStates = 0;
    }

    public static synchronized void consumeKeys(int mask) {
        keyStates &= ~mask;
    }

    /**
     * Stops the loop without ending the MIDlet.
     */
    public static void stop() {
        running = false;
    }

    public static void destroy() {
        running = false;
        midlet.notifyDestroyed();
    }
}
