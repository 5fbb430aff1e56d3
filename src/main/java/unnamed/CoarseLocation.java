/*
 * Stores a position rounded to tenths of a degree as two shorts, which must stay within ±900 and
 * ±1800. fromDegrees checks that the degrees are finite and in range, rounds them, and then goes
 * through the constructor's own range check.
 */
package unnamed;

public final class CoarseLocation {
    public final short latTenths;
    public final short lonTenths;

    public CoarseLocation(short latTenths, short lonTenths) {
        if (Math.abs(latTenths) > 900 || Math.abs(lonTenths) > 1800)
            throw new IllegalArgumentException("Alan geçersiz");
        this.latTenths = latTenths;
        this.lonTenths = lonTenths;
    }

    public static CoarseLocation fromDegrees(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
            throw new IllegalArgumentException("Konum geçersiz");
        // For example, 41.0082 and 28.9784 become 410 and 290. Math.round rounds halves upward, so
        // -0.05 degrees gives 0.
        return new CoarseLocation((short) Math.round(latitude * 10), (short) Math.round(longitude * 10));
    }
}
