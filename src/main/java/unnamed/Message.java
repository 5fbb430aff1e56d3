/*
 * One entry of a conversation in ChatHistory: its id, whether this device wrote it, its text and
 * time, and its delivery status. Own messages go from "Sırada" (queued) to "Gönderildi" (sent) to
 * "İletildi" (delivered); received ones keep an empty status.
 */
package unnamed;

public final class Message {
    public final String id;
    public final boolean mine;
    public final String text;
    public final long timestamp;
    public String status;

    public Message(String id, boolean mine, String text, long timestamp, String status) {
        this.id = id;
        this.mine = mine;
        this.text = text;
        this.timestamp = timestamp;
        this.status = status;
    }
}
