package engine.scene.map.data;

/**
 * The curves of the loaded track, filled by Track.load: an ascending list [start0, end0, start1,
 * end1, ...] of track positions in (trackPosition >> 20) units. A positive start is a left-hand
 * curve and a negative start a right-hand one. null means a track without curves.
 */
public final class TrackData {

    public static int[] curves;
}
