/*
 * What an opened kind 10 frame says: kind 1 is a message and kind 2 a receipt, from senderId, for
 * messageId, with the message text (empty for a receipt).
 */
package unnamed;

public final class RelayNote {
    public final int kind;
    public final String senderId, messageId, text;

    public RelayNote(int kind, String senderId, String messageId, String text) {
        this.kind = kind;
        this.senderId = senderId;
        this.messageId = messageId;
        this.text = text;
    }
}
