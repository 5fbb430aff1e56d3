/*
 * Receives text messages at three levels, optional progress and raw bytes tagged with a sender.
 */
package unnamed;

public interface MessageListener {
    void onInfo(String message);
    void onWarning(String message);
    void onError(String message);
    default void onProgress(String label, int percent) {}
    void onBytes(String sender, byte[] content);
}
