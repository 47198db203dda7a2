package app.canvas;

import app.race2.GameCanvasBase;

/**
 * The race's view of the key latch kept by GameCanvasBase.
 */
public final class KeyInput {

    /**
     * Clears the given bits, so that a press acts only once.
     */
    public static void release(int mask) {
        GameCanvasBase.consumeKeys(mask);
    }
}
