// Stands in for the 3D renderer's camera: the drawing side (instance, view, transform, screenX,
// screenY) is a plain projection, not the real one. viewDistance is real: the AI opponents use it.
package engine.scene.render;

import app.race2.RacingCanvas;
import engine.scene.geom.Vector3;
import engine.world.render.RenderState;
import racing.car.Car;

public final class Camera {

    /** How far ahead or behind the player, in track units, an opponent counts as near. */
    public static long viewDistance = 4000L << 20;
    public static Camera instance = new Camera();
    public Camera view = this;
    private static final int FOCAL = 640;

    /** Turns a world point into camera space (x right, y up, z ahead) behind the player. */
    public void transform(Vector3 v) {
        long dx = v.x - Car.cameraMatrix.x;
        long dz = v.z - Car.cameraMatrix.z;
        long hx = Car.cameraFrame.x;
        long hz = Car.cameraFrame.y;
        v.set(dz * hx - dx * hz >> 20, v.y - Car.cameraMatrix.y, dx * hx + dz * hz >> 20);
    }

    public static int screenX(Vector3 v) {
        return RacingCanvas.screenWidth / 2 + (int) (v.x * FOCAL / Math.max(v.z, 1 << 20));
    }

    public static int screenY(Vector3 v) {
        return RenderState.viewHeight / 3 - (int) (v.y * FOCAL / Math.max(v.z, 1 << 20));
    }
}
