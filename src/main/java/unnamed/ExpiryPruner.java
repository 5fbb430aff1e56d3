/*
 * Consumer that strips from a List every element a StaleFilter built with this cutoff and mode 5
 * matches.
 */
package unnamed;

import java.util.List;
import java.util.function.Consumer;

public final class ExpiryPruner implements Consumer { private final long cutoffMillis; public ExpiryPruner(long cutoffMillis) { this.cutoffMillis = cutoffMillis; } @Override public final void accept(Object list) { ((List) list).removeIf(new StaleFilter(cutoffMillis, 5)); } }
