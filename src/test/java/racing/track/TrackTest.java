/*
 * Loads the four level files and checks Track's geometry. Positions and projections onto the track
 * must invert each other, positions must repeat every lapLength, and the curve table must agree
 * with the way the road turns.
 */
package racing.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.io.ResourceLoader;
import engine.scene.geom.Vector3;
import engine.scene.map.data.TrackData;
import org.junit.Test;

public class TrackTest {

    /**
     * Reads /sN.level from the classpath into a fresh Track.
     */
    private static Track load(int n) {
        Track track = new Track();
        track.load(ResourceLoader.loadBytes("/s" + n + ".level"), null, null, false);
        return track;
    }

    /** positionAt and projectOnTrack/lateralOffset invert each other, and positions wrap by the lap. */
    @Test
    public void positionsRoundTripAndWrap() {
        for (int n = 1; n <= 4; n++) {
            Track track = load(n);
            long lap = track.lapLength;
            // About 98 positions per lap, each tried at lateral offsets from -width/2*20 to
            // width/2*20 in quarter-width steps.
            for (long s = 0; s < lap; s += lap / 97) {
                for (long lateral = -track.width / 2 * 20; lateral <= track.width / 2 * 20; lateral += track.width / 4 * 20) {
                    Vector3 p = track.positionAt(s, -lateral, 0);
                    long x = p.x;
                    long z = p.z;
                    long back = track.projectOnTrack(x, z, 0);
                    // The gap is measured both ways round the lap, so a position just past 0
                    // counts as near one just short of lapLength.
                    long gap = Math.min(Math.abs(back - s), lap - Math.abs(back - s));
                    assertTrue("track " + n + " at " + (s >> 20), gap < 60L << 20);
                    int seg = track.segmentAt(s, 0);
                    long side = Track.lateralOffset(x, z, track.leftEdge(seg), track.rightEdge(seg), track.leftEdge(seg + 1), track.rightEdge(seg + 1));
                    // positionAt takes the lateral offset with the opposite sign to the one
                    // lateralOffset returns, hence the -lateral above.
                    assertEquals((double) lateral, (double) side, 1 << 20);
                    // Moving a whole lap forward or back must land on the same point, within 1 <<
                    // 10.
                    Vector3 q = track.positionAt(s + lap, -lateral, seg);
                    assertEquals((double) x, (double) q.x, 1 << 10);
                    assertEquals((double) z, (double) q.z, 1 << 10);
                    q = track.positionAt(s - lap, -lateral, 0);
                    assertEquals((double) x, (double) q.x, 1 << 10);
                }
            }
        }
    }

    /** Each curve turns the heading toward the side its sign gives: a positive start turns left. */
    @Test
    public void curvesMatchTheGeometry() {
        for (int n = 1; n <= 4; n++) {
            Track track = load(n);
            int[] curves = TrackData.curves;
            boolean left = false;
            boolean right = false;
            for (int c = 0; c < curves.length; c += 2) {
                // The cast comes before the shift because an int shifted left by 20 overflows for
                // any value above 2047.
                long from = (long) Math.abs(curves[c]) << 20;
                long to = (long) curves[c + 1] << 20;
                // Samples the heading one unit inside each end of the curve.
                Vector3 a = track.normalAt(track.segmentAt(from + (1L << 20), 0));
                long ax = a.x;
                long az = a.z;
                Vector3 b = track.normalAt(track.segmentAt(to - (1L << 20), 0));
                // Positive when b lies to the left of a; the left of (x, z) is (z, -x).
                long cross = ax * b.z - az * b.x;
                assertTrue("track " + n + " curve " + c / 2, curves[c] > 0 ? cross < 0 : cross > 0);
                left |= curves[c] > 0;
                right |= curves[c] < 0;
                // Curve starts increase, and each curve begins after the previous one ends.
                assertTrue(c == 0 || Math.abs(curves[c]) > curves[c - 1]);
            }
            assertTrue(left && right);
        }
    }
}
