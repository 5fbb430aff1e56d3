/*
 * Holds DEFAULT_MODE, set to 0 in the static initializer.
 */
package unnamed;

import java.util.concurrent.Executors;

public abstract class ExecutorHolder {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
        Executors.newSingleThreadScheduledExecutor();
    }
}
