/*
 * Rough distance of a directly visible Bluetooth peer, derived by MainActivity from the RSSI
 * reading, with the Turkish and English label shown after "Direct Bluetooth".
 */
package unnamed;

public enum DistanceBand {
    VERY_NEAR("Çok yakın", "Very close"),
    NEAR("Yakın", "Near"),
    FAR("Uzak", "Far"),
    UNKNOWN("Bilinmiyor", "Unknown");

    public final String turkish;
    public final String english;

    DistanceBand(String turkish, String english) {
        this.turkish = turkish;
        this.english = english;
    }
}
