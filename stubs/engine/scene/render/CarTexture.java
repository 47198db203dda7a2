// Stands in for the 3D renderer's car textures; it is not the real one. Nothing is loaded.
package engine.scene.render;

public final class CarTexture {

    public Object imageData, frameData, moduleData, animationData;
    public TextureSlot[] slots;

    public CarTexture(String name) {
    }

    public static void clear() {
    }
}
