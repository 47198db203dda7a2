// Stands in for a part of the 3D renderer that RaceScene creates and drops; it is not the real one.
package engine.world.math;

public final class CarPacer {
}
