/*
 * Tests a timestamp, or a PacketDraft's createdAt, against threshold using the rule picked by kind.
 * Kinds 0 and 1 pass values at or before threshold.
 */
package unnamed;

import java.util.function.Predicate;

public final class StaleFilter implements Predicate {
    public final int kind;
    public final long threshold;

    public StaleFilter(long threshold, int kind) {
        this.kind = kind;
        this.threshold = threshold;
    }

    @Override
    public final boolean test(Object candidate) {
        switch (kind) {
            case 0: {
                return ((Long) candidate).longValue() <= threshold;
            }
            case 1: {
                return ((Long) candidate).longValue() <= threshold;
            }
            case 2: {
                PacketDraft entry = (PacketDraft) candidate;
                // Passes drafts sent more than 5000 ms after threshold or at least 120000 ms
                // before it.
                return threshold < entry.createdAt - 5000 || threshold - entry.createdAt >= 120000;
            }
            case 3: {
                Long stamp = (Long) candidate;
                // Passes stamps at or before threshold or more than 125000 ms after it.
                return stamp <= threshold || stamp - threshold > 125000;
            }
            case 4: {
                Long stamp = (Long) candidate;
                // Example with threshold 1000000: stamp 820000 is 180000 older and passes, while
                // 1004000 is only 4000 newer and fails.
                return threshold - stamp >= 180000 || stamp > threshold + 5000;
            }
            default: {
                Long stamp = (Long) candidate;
                return threshold - stamp >= 180000 || stamp > threshold + 5000;
            }
        }
    }
}
