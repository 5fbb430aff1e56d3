/*
 * Creates daemon threads, named eser-license-refresh when kind is 0 and relay-sample for any other
 * kind; because they are daemon threads, they never keep the JVM from exiting.
 */
package unnamed;

public final class NamedThreadFactory implements java.util.concurrent.ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread refreshThread = new Thread(runnable, "eser-license-refresh");
                refreshThread.setDaemon(true);
                return refreshThread;
            default:
                Thread sampleThread = new Thread(runnable, "relay-sample");
                sampleThread.setDaemon(true);
                return sampleThread;
        }
    }
}
