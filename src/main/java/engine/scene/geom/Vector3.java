package engine.scene.geom;

import engine.math.FixedMath;

/**
 * A vector of 20-bit fixed-point values. y is up; the ground plane is x/z.
 */
public final class Vector3 {

    public long x, y, z;

    public Vector3() {
    }

    public Vector3(long x, long y, long z) {
        set(x, y, z);
    }

    public void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void copy(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    public void add(Vector3 v) {
        set(this.x + v.x, this.y + v.y, this.z + v.z);
    }

    public void subtract(Vector3 v) {
        set(this.x - v.x, this.y - v.y, this.z - v.z);
    }

    public void scale(long f) {
        set(this.x * f >> 20, this.y * f >> 20, this.z * f >> 20);
    }

    public long dot(Vector3 v) {
        return this.x * v.x + this.y * v.y + this.z * v.z >> 20;
    }

    /** Scales to length 1 << 20; a zero vector stays zero. */
    public void normalize() {
        long length = (long) Math.sqrt((double) this.x * this.x + (double) this.y * this.y + (double) this.z * this.z);
        if (length != 0) {
            set((this.x << 20) / length, (this.y << 20) / length, (this.z << 20) / length);
        }
    }

    /** Turns x/z about y. A positive angle turns toward the left perpendicular (z, 0, -x). */
    public void rotate(long angle) {
        long c = FixedMath.cos(angle);
        long s = FixedMath.sin(angle);
        set(this.x * c + this.z * s >> 20, this.y, this.z * c - this.x * s >> 20);
    }
}
