// Stands in for the 3D scene renderer; it is not the real one. It draws a plain view through the
// stand-in Camera: sky, ground, the road ahead as a band, opponents as boxes and the player with
// its own sprites.
package engine.world.scene;

import app.race.RaceScene;
import app.race2.RacingCanvas;
import engine.scene.geom.Vector3;
import engine.scene.render.Camera;
import engine.util.ConfigReader;
import engine.world.render.RenderState;
import javax.microedition.lcdui.Graphics;
import racing.car.Car;
import racing.track.Track;

public final class SceneRenderer extends RenderState {

    public static SceneRenderer shared;
    public static boolean onSky;
    private Track track;
    private Car[] cars;
    private Car player;
    private final Vector3 a = new Vector3();
    private final Vector3 b = new Vector3();
    private final int[] edges = new int[4];

    public SceneRenderer() {
        shared = this;
        viewHeight = RacingCanvas.screenHeight;
    }

    public void load(Track track, Car[] cars, ConfigReader levelConfig, RaceScene race) {
        this.track = track;
        this.cars = cars;
        this.player = race.player;
    }

    public void unload() {
        this.track = null;
        this.cars = null;
        this.player = null;
    }

    public void draw(Graphics g) {
        int w = RacingCanvas.screenWidth;
        g.setColor(onSky ? 0x70a0e0 : 0x203050);
        g.fillRect(0, 0, w, viewHeight / 3);
        g.setColor(0x408030);
        g.fillRect(0, viewHeight / 3, w, viewHeight - viewHeight / 3);
        // The road from just ahead of the camera, in slices of 25 world units.
        g.setColor(0x707070);
        long half = this.track.width / 2 * 20;
        boolean wasNear = false;
        for (int k = -7; k < 24; k++) {
            long s = this.player.trackPosition + (k * 500L << 20);
            boolean near = project(this.a, this.track.positionAt(s, half, this.player.trackLayer))
                    & project(this.b, this.track.positionAt(s, -half, this.player.trackLayer));
            int ax = Camera.screenX(this.a);
            int ay = Camera.screenY(this.a);
            int bx = Camera.screenX(this.b);
            int by = Camera.screenY(this.b);
            if (near && wasNear) {
                g.fillTriangle(this.edges[0], this.edges[1], this.edges[2], this.edges[3], ax, ay);
                g.fillTriangle(this.edges[2], this.edges[3], ax, ay, bx, by);
            }
            this.edges[0] = ax;
            this.edges[1] = ay;
            this.edges[2] = bx;
            this.edges[3] = by;
            wasNear = near;
        }
        g.setColor(0xd02020);
        for (int i = 0; i < this.cars.length; i++) {
            if (this.cars[i] != this.player && this.cars[i].active && project(this.a, this.cars[i].position)) {
                int size = (int) (this.cars[i].bodyWidth / 20 * 640 / this.a.z);
                g.fillRect(Camera.screenX(this.a) - size / 2, Camera.screenY(this.a) - size / 2, size, size / 2);
            }
        }
        this.player.render(g, Camera.instance);
    }

    /** Puts the world point into camera space in v; true when it lies ahead of the camera. */
    private boolean project(Vector3 v, Vector3 world) {
        v.copy(world);
        Camera.instance.view.transform(v);
        return v.z > 10L << 20;
    }
}
