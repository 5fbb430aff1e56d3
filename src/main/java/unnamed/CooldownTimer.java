/*
 * Tracks one cooldown window with an enable flag and an entries map.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class CooldownTimer {
	public final boolean enabled;
	public final LinkedHashMap entries = new LinkedHashMap<>();
	public long startTime = -1L;
	public long endTime;
	public boolean active;

	public CooldownTimer(boolean enabled) {
		this.enabled = enabled;
	}

	public final long remainingMillis(long currentTimeMillis) {
		// Returns zero when inactive or outside [startTime, endTime). For example, start 1,000 and
		// end 5,000 at time 3,500 give 1,500.
		if (!active || currentTimeMillis < startTime || currentTimeMillis >= endTime) {
			return 0L;
		}
		return endTime - currentTimeMillis;
	}
}
