package racing.car;

/**
 * What RaceScene hands the player's Car each frame.
 */
public final class CarState {

    /** The key bitmask polled this frame. */
    public int keyState;
}
