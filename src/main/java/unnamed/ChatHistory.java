/*
 * The account's chat log and contact keys. conversations maps a peer id to its messages in arrival
 * order; keys holds this device's 16-byte ticket key for a peer under "own.<peer>" and the peer's
 * under "peer.<peer>", and the two give the pair's shared relay key. Every change is saved through
 * storage once MeetSession has attached it. The serialized form is the conversation count, then per
 * conversation its peer id, message count and messages (id, mine, text, time, status), then the
 * key count and each name with its bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ChatHistory {
    public final LinkedHashMap<String, List<Message>> conversations = new LinkedHashMap<>();
    public final HashMap<String, byte[]> keys = new HashMap<>();
    public HistoryStore storage;

    /**
     * Replaces the contents with a form written by serialize.
     */
    public final synchronized void load(byte[] plain) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
        conversations.clear();
        keys.clear();
        for (int i = in.readInt(); i > 0; i--) {
            String peer = in.readUTF();
            ArrayList<Message> list = new ArrayList<>();
            for (int j = in.readInt(); j > 0; j--) {
                String id = in.readUTF();
                boolean mine = in.readBoolean();
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                list.add(new Message(id, mine, new String(text, StandardCharsets.UTF_8), in.readLong(), in.readUTF()));
            }
            conversations.put(peer, list);
        }
        for (int i = in.readInt(); i > 0; i--) {
            String name = in.readUTF();
            keys.put(name, DirectMeshSession.readChunk(in, 64));
        }
    }

    public final synchronized byte[] serialize() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(conversations.size());
        for (Map.Entry<String, List<Message>> entry : conversations.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeInt(entry.getValue().size());
            for (Message message : entry.getValue()) {
                out.writeUTF(message.id);
                out.writeBoolean(message.mine);
                // Texts go as length-prefixed UTF-8, since an imported log may pass writeUTF's
                // 65535-byte limit.
                byte[] text = message.text.getBytes(StandardCharsets.UTF_8);
                out.writeInt(text.length);
                out.write(text);
                out.writeLong(message.timestamp);
                out.writeUTF(message.status);
            }
        }
        out.writeInt(keys.size());
        for (Map.Entry<String, byte[]> entry : keys.entrySet()) {
            out.writeUTF(entry.getKey());
            DirectMeshSession.writeChunk(out, entry.getValue());
        }
        return buffer.toByteArray();
    }

    /**
     * Nothing is written while no storage is attached.
     */
    public final synchronized void save() {
        if (storage == null) return;
        try {
            storage.save(serialize());
        } catch (IOException e) {
            ThrowUtil.throwIoException(e.getMessage());
        }
    }

    /**
     * A "log.<peer>" text from older preferences becomes one received entry of that conversation.
     */
    public final synchronized void importText(String peer, String legacyText, long time) {
        if (!legacyText.isEmpty()) addMessage(peer, UUID.randomUUID().toString(), false, legacyText, time, "");
    }

    public final synchronized LinkedHashSet<String> getConversationKeys() {
        return new LinkedHashSet<>(conversations.keySet());
    }

    /**
     * Every contact this history knows: its conversations, then the peers whose keys it holds.
     */
    public final synchronized Iterable<String> conversationIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<>(conversations.keySet());
        for (String name : keys.keySet()) {
            ids.add(name.substring(name.indexOf('.') + 1));
        }
        return ids;
    }

    public final synchronized ArrayList<Message> getMessages(String peer) {
        return new ArrayList<>(conversations.getOrDefault(peer, Collections.emptyList()));
    }

    /**
     * Own messages that are not yet delivered, which flushQueued sends again and refreshRelays
     * puts into tickets.
     */
    public final synchronized List<Message> getVisibleMessages(String peer) {
        ArrayList<Message> visible = new ArrayList<>();
        for (Message message : conversations.getOrDefault(peer, Collections.emptyList())) {
            if (message.mine && !"İletildi".equals(message.status)) visible.add(message);
        }
        return visible;
    }

    public final synchronized void addMessage(String peer, String id, boolean mine, String text, long time, String status) {
        conversations.computeIfAbsent(peer, new CollectionFactory(0)).add(new Message(id, mine, text, time, status));
        save();
    }

    /**
     * An id that is not in the conversation changes nothing.
     */
    public final synchronized void editMessage(String peer, String id, String status) {
        for (Message message : conversations.getOrDefault(peer, Collections.emptyList())) {
            if (message.id.equals(id)) {
                message.status = status;
                save();
                return;
            }
        }
    }

    public final synchronized byte[] getKey(String name) {
        return keys.get(name);
    }

    public final synchronized void storeOwnKey(String name, byte[] key) {
        keys.put(name, key.clone());
        save();
    }

    public final synchronized void removeKeyPair(String peer) {
        keys.remove("own." + peer);
        keys.remove("peer." + peer);
        save();
    }

    /**
     * Null until both sides' keys are known. Both devices hold the same two keys under swapped
     * names, and pairDigest ignores their order, so both derive the same key.
     */
    public final synchronized byte[] computeSharedKey(String peer) throws NoSuchAlgorithmException {
        byte[] own = keys.get("own." + peer);
        byte[] other = keys.get("peer." + peer);
        return own == null || other == null ? null : MessageCrypto.pairDigest(own, other);
    }
}
