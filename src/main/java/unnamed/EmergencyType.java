/*
 * The label shown for each emergency kind is picked by AuthUtil.localize from its Turkish and
 * English pair on every toString call. Any list or text that shows these values through toString
 * gets that localized label.
 */
package unnamed;

/** Emergency kinds, each with a Turkish and an English label. */
public enum EmergencyType {
    MEDICAL("Tıbbi acil durum", "Medical emergency"), FIRE("Yangın", "Fire"),
    ACCIDENT("Kaza", "Accident"), DANGER("Acil tehlike", "Immediate danger");

    public final String turkishLabel;
    public final String englishLabel;

    EmergencyType(String turkishLabel, String englishLabel) {
        this.turkishLabel = turkishLabel;
        this.englishLabel = englishLabel;
    }

    @Override
    public final String toString() {
        return AuthUtil.localize(turkishLabel, englishLabel);
    }
}
