// Stands in for the 3D renderer's texture cache; it is not the real one.
package engine.util;

public final class TextureCache {
}
