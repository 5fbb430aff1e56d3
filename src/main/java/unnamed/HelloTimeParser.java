/*
 * Works as a ToLongFunction over peer ids. It builds the pref key by prefixing "helloAt." to the
 * id and parses the value with Long.parseLong. Every exception inside the try yields 0, so a null
 * prefs value or a null prefs object does not fail the caller.
 */
package unnamed;

import java.util.function.ToLongFunction;

/** Reads the stored hello time of a peer; 0 when it is missing or not a number. */
public final class HelloTimeParser implements ToLongFunction {
    public final DirectMeshSession connection;

    public HelloTimeParser(DirectMeshSession connection) {
        this.connection = connection;
    }

    @Override
    public final long applyAsLong(Object peer) {
        String peerId = (String) peer;
        try {
            return Long.parseLong(connection.prefs.getPref("helloAt." + peerId));
        } catch (Exception ignored) {
            return 0;
        }
    }
}
