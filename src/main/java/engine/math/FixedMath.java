package engine.math;

/**
 * Trigonometry in 20-bit fixed point: angles in radians (1 << 20 is 1.0) of any sign, results in
 * [-1 << 20, 1 << 20].
 */
public final class FixedMath {

    public static long cos(long angle) {
        return (long) (Math.cos(angle / 1048576.0) * 1048576.0);
    }

    public static long sin(long angle) {
        return (long) (Math.sin(angle / 1048576.0) * 1048576.0);
    }
}
