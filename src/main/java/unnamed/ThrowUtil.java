/* Throws an IOException with the given message without the caller having to declare it. */
package unnamed;

import java.io.IOException;

public final class ThrowUtil {
    public static void throwIoException(String message) {
        ThrowUtil.<RuntimeException>sneakyThrow(new IOException(message));
    }

    public static void fail(String message) {
        throwIoException(message);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
