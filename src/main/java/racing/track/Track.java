package racing.track;

import engine.math.FixedMath;
import engine.scene.geom.Vector3;
import engine.scene.map.data.TrackData;
import engine.util.ConfigReader;
import engine.world.scene.SceneRenderer;

/**
 * The race track: a closed centre line of straight segments and the road around it. Track
 * positions run along the centre line in track units (20 times world units), from the start line
 * at 0 up to lapLength; lateral positions use the same scale. World positions and width are in
 * world units. All values are 20-bit fixed point.
 *
 * A level file is a config text with width (world units), window and visibleDistance (track
 * units), snow (1 = falling snow), and the centre line as pieces driven from the start line at
 * (0, 0) heading -z: piece i runs length[i] world units while turning turn[i] degrees, positive to
 * the left, negative to the right, 0 for a straight. Turning pieces are cut into segments of at
 * most 8 world units, and each one is a curve in TrackData.curves.
 */
public final class Track {

    /** The lap position of the start line, the first point of the centre line. */
    public long trackLength;
    public long lapLength;
    /** How far past the start line a crossing still counts as one, in track units. */
    public long window;
    public long width;
    public long visibleDistance;
    /** Snow falls on this track. */
    public boolean hasCheckpoints;

    private int count;
    /** start[i] is the track position of segment i; start[count] is lapLength. */
    private long[] start;
    private Vector3[] centre, forward, left, right;
    private final Vector3 point = new Vector3();

    public void load(byte[] levelBytes, SceneRenderer renderer, ConfigReader levelConfig, boolean flag) {
        ConfigReader level = new ConfigReader(levelBytes);
        this.width = level.getLong("width");
        this.window = level.getLong("window");
        this.visibleDistance = level.getLong("visibleDistance");
        this.hasCheckpoints = level.getInt("snow") == 1;
        int[] lengths = level.getIntArray("length");
        int[] turns = level.getIntArray("turn");
        int curveCount = 0;
        this.count = 0;
        for (int p = 0; p < lengths.length; p++) {
            this.count += steps(lengths[p], turns[p]);
            curveCount += turns[p] != 0 ? 1 : 0;
        }
        this.centre = new Vector3[this.count];
        long angle = 0, x = 0, z = 0;
        int i = 0;
        for (int p = 0; p < lengths.length; p++) {
            int k = steps(lengths[p], turns[p]);
            long turn = turns[p] * 3294199L / 180;
            long step = ((long) lengths[p] << 20) / k;
            // Each segment takes the heading halfway through its share of the turn.
            for (int j = 0; j < k; j++) {
                this.centre[i++] = new Vector3(x, 0, z);
                long a = angle + turn * (2 * j + 1) / (2 * k);
                x -= FixedMath.sin(a) * step >> 20;
                z -= FixedMath.cos(a) * step >> 20;
            }
            angle += turn;
        }
        // The last segment closes the loop back to the start line.
        this.start = new long[this.count + 1];
        this.forward = new Vector3[this.count];
        this.left = new Vector3[this.count];
        this.right = new Vector3[this.count];
        for (i = 0; i < this.count; i++) {
            Vector3 a = this.centre[i];
            Vector3 b = this.centre[(i + 1) % this.count];
            Vector3 f = this.forward[i] = new Vector3(b.x - a.x, 0, b.z - a.z);
            f.normalize();
            long hx = f.z * (this.width / 2) >> 20;
            long hz = -f.x * (this.width / 2) >> 20;
            this.left[i] = new Vector3(a.x + hx, 0, a.z + hz);
            this.right[i] = new Vector3(a.x - hx, 0, a.z - hz);
            this.start[i + 1] = this.start[i] + 20 * (long) Math.sqrt((double) (b.x - a.x) * (b.x - a.x) + (double) (b.z - a.z) * (b.z - a.z));
        }
        this.lapLength = this.start[this.count];
        this.trackLength = 0;
        int[] curves = new int[2 * curveCount];
        int c = 0;
        i = 0;
        for (int p = 0; p < lengths.length; p++) {
            int k = steps(lengths[p], turns[p]);
            if (turns[p] != 0) {
                curves[c++] = (int) (this.start[i] >> 20) * (turns[p] > 0 ? 1 : -1);
                curves[c++] = (int) (this.start[i + k] >> 20);
            }
            i += k;
        }
        TrackData.curves = curveCount == 0 ? null : curves;
    }

    private static int steps(int length, int turn) {
        return turn == 0 ? 1 : length / 8 + 1;
    }

    private long wrap(long s) {
        s %= this.lapLength;
        return s < 0 ? s + this.lapLength : s;
    }

    /** The segment holding track position s, searched forward from the segment hint. */
    public int segmentAt(long s, int hint) {
        s = wrap(s);
        int i = hint;
        while (s < this.start[i] || s >= this.start[i + 1]) {
            i = (i + 1) % this.count;
        }
        return i;
    }

    /**
     * The world point at track position s, lateral to the left of the centre line. The vector is
     * shared by every call, so copy it.
     */
    public Vector3 positionAt(long s, long lateral, int hint) {
        int i = segmentAt(s, hint);
        long along = (wrap(s) - this.start[i]) / 20;
        long side = lateral / 20;
        Vector3 c = this.centre[i];
        Vector3 f = this.forward[i];
        this.point.set(c.x + (f.x * along + f.z * side >> 20), 0, c.z + (f.z * along - f.x * side >> 20));
        return this.point;
    }

    /** The track position of the centre-line point nearest to the world point (x, z). */
    public long projectOnTrack(long x, long z, int hint) {
        long best = Long.MAX_VALUE;
        long result = 0;
        for (int i = 0; i < this.count; i++) {
            Vector3 f = this.forward[i];
            long dx = x - this.centre[i].x;
            long dz = z - this.centre[i].z;
            long along = Math.max(0, Math.min(dx * f.x + dz * f.z >> 20, (this.start[i + 1] - this.start[i]) / 20));
            // Shifted down 10 bits so the squares stay inside a long.
            long ox = dx - (f.x * along >> 20) >> 10;
            long oz = dz - (f.z * along >> 20) >> 10;
            if (ox * ox + oz * oz < best) {
                best = ox * ox + oz * oz;
                result = this.start[i] + 20 * along;
            }
        }
        return wrap(result);
    }

    /** The vector from the centre line at s to the centre line ahead further on; shared, so copy it. */
    public Vector3 pointAhead(long s, int seg, long ahead) {
        Vector3 p = positionAt(s + ahead, 0, seg);
        long x = p.x;
        long z = p.z;
        positionAt(s, 0, seg);
        this.point.set(x - this.point.x, 0, z - this.point.z);
        return this.point;
    }

    public Vector3 leftEdge(int seg) {
        return this.left[seg % this.count];
    }

    public Vector3 rightEdge(int seg) {
        return this.right[seg % this.count];
    }

    /** The unit forward direction of a segment. */
    public Vector3 normalAt(int seg) {
        return this.forward[seg];
    }

    /**
     * The lateral position of (x, z) on the segment whose start edge runs from l0 to r0: the
     * distance from the middle of that edge toward r0, in track units (positive to the right).
     */
    public static long lateralOffset(long x, long z, Vector3 l0, Vector3 r0, Vector3 l1, Vector3 r1) {
        long ax = r0.x - l0.x;
        long az = r0.z - l0.z;
        long edge = (long) Math.sqrt((double) ax * ax + (double) az * az);
        return 20 * ((x - (l0.x + r0.x) / 2) * ax + (z - (l0.z + r0.z) / 2) * az) / edge;
    }
}
