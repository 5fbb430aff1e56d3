/*
 * Supplies a monotonic count in milliseconds as a LongSupplier. Mode 0 truncates System.nanoTime
 * to whole milliseconds, so 2_500_999 ns gives 2.
 */
package unnamed;

import android.os.SystemClock;

import java.util.function.LongSupplier;

public final class ClockSource implements LongSupplier {
    public final int mode;

    public ClockSource() {
        mode = 0;
    }

    @Override
    public final long getAsLong() {
        return switch (mode) {
            case 0 -> System.nanoTime() / 1_000_000;
            default -> SystemClock.elapsedRealtime();
        };
    }
}
