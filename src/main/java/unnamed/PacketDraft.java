/*
 * One SOS event as SessionManager keeps it: our own alert (peer null) or one heard from a nearby
 * phone, with the Bluetooth address it came from. createdAt is the sender's wall-clock time in ms,
 * from which the two-minute life of the event is counted. status is the strongest reply we have
 * sent for it, so a reply never moves an event backwards.
 */
package unnamed;

import java.util.UUID;

public final class PacketDraft {
    public final UUID id;
    public final EmergencyType category;
    /** Null when no location was shared. */
    public final CoarseLocation location;
    public final long createdAt;
    public final String peer;
    public EventStatus status = EventStatus.RECEIVED;

    public PacketDraft(UUID id, EmergencyType category, CoarseLocation location, long createdAt, String peer) {
        this.id = id;
        this.category = category;
        this.location = location;
        this.createdAt = createdAt;
        this.peer = peer;
    }
}
