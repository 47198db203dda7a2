// Stands in for the 3D renderer's texture slots; it is not the real one.
package engine.scene.render;

import javax.microedition.lcdui.Image;

public final class TextureSlot {

    public static int loadingId = -1;
    public Image[] images;

    public static void clear() {
    }
}
