/*
 * Receives a BleScanner's events: status text, a link lost or ready, a peer's signal strength and
 * whole messages tagged with the sender's address.
 */
package unnamed;

public interface MessageListener {
    void onInfo(String message);
    void onLinkLost(String address);
    void onLinkReady(String address);
    default void onSignal(String address, int rssi) {}
    void onBytes(String sender, byte[] content);
}
