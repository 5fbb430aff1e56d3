/*
 * Holds a token issued to a device under a name, with expiresAt fixed from the caller's clock;
 * lastUsed starts at zero and is left for callers to update.
 */
package unnamed;

public final class ExpiringToken {
    public final String deviceId;
    public final String name;
    public final String token;
    public final long expiresAt;
    public long lastUsed;

    public ExpiringToken(String deviceId, String name, String token, long now) {
        this.deviceId = deviceId;
        this.name = name;
        this.token = token;
        // valid for four minutes
        this.expiresAt = now + 240000L;
    }
}
