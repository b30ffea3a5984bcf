/*
 * Immutable 2D point stamped with a time, which compares two points by their straight-line speed.
 */
package geo;

public class GeoPoint {
    public final float y;

    public final float x;

    public final long timestamp;

    public GeoPoint(float x, float y, long timestamp) {
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
    }

    private float distanceTo(GeoPoint other) {
        return (float) Math.sqrt(Math.pow(this.x - other.x, 2) + Math.pow(this.y - other.y, 2));
    }

    /**
     * Example: going from (3,4,t=10) to (0,0,t=5) gives 5/5 = 1. If other is the later point the
     * result is negative, and equal timestamps give Infinity or NaN from float division rather
     * than an exception.
     */
    public float speedTo(GeoPoint other) {
        // distance per unit of the timestamps
        return distanceTo(other) / (this.timestamp - other.timestamp);
    }
}
