package engine.scene.entity;

import engine.scene.geom.Vector3;

/**
 * Something that moves in the race world. RaceScene steps every registered vehicle once a frame.
 */
public abstract class Vehicle {

    /** The world position. */
    public Vector3 position = new Vector3();
    /** The unit heading in x/z. */
    public Vector3 direction = new Vector3();
    /** The index in RaceScene's list of stepped vehicles, or -1 while not registered. */
    public int slot = -1;

    /** Moves the vehicle on by dt fixed-point seconds. */
    public abstract void update(long dt);

    public final void step(long dt) {
        update(dt);
    }
}
