// Stands in for the 3D renderer's opponent car model; it is not the real one. SceneRenderer draws
// opponents as boxes instead.
package engine.scene.render;

import engine.scene.geom.Vector3;
import racing.track.Track;

public final class CarRenderer {

    public CarRenderer(CarTexture texture, long trackPosition, Camera camera, Vector3 position, Track track) {
    }
}
