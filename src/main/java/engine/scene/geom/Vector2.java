/*
 * Holds a mutable pair that each operation overwrites in place through set.
 */
package engine.scene.geom;

/**
 * A vector of 20-bit fixed-point values.
 */
public final class Vector2 {

    public long x, y;

    public Vector2() {
    }

    public Vector2(long x, long y) {
        set(x, y);
    }

    public void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public void copy(Vector2 v) {
        set(v.x, v.y);
    }

    public void add(Vector2 v) {
        set(this.x + v.x, this.y + v.y);
    }

    public void subtract(Vector2 v) {
        set(this.x - v.x, this.y - v.y);
    }

    /**
     * Multiplies as fixed point: x = 3 << 20 scaled by f = 1 << 19 (0.5) gives 3 << 19, which is
     * 1.5.
     */
    public void scale(long f) {
        set(this.x * f >> 20, this.y * f >> 20);
    }

    /** Scales to length 1 << 20; a zero vector stays zero. */
    public void normalize() {
        // The squares are taken in double so that large coordinates cannot overflow a long.
        long length = (long) Math.sqrt((double) this.x * this.x + (double) this.y * this.y);
        if (length != 0) {
            set((this.x << 20) / length, (this.y << 20) / length);
        }
    }
}
