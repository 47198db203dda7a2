package engine.math;

import java.util.Random;

public final class MathUtil {

    private static final Random generator = new Random();

    /**
     * A uniform int from 0 to n inclusive, so random(5) can give 5. n must not be negative.
     */
    public static int random(int n) {
        return generator.nextInt(n + 1);
    }
}
