// Stands in for the 3D renderer's shared state; it is not the real one.
package engine.world.render;

import engine.scene.render.CarTexture;
import engine.util.TextureCache;

public class RenderState {

    public static RenderState current;
    public static CarTexture[] textures;
    public static TextureCache textureCache;
    public static long time;
    /** The height of the 3D view in pixels, here the whole screen. The HUD places images by it. */
    public static int viewHeight;
}
