/*
 * Saves the serialized chat history on the MeetSession executor through UiTask3 kind 5, which
 * writes a fresh 12-byte GCM IV and the ciphertext under the account key, the layout the
 * MeetSession constructor reads back.
 */
package unnamed;

import java.io.File;

import javax.crypto.SecretKey;

public final class HistoryStore {
    public final SecretKey key;
    public final File file;

    public HistoryStore(SecretKey key, File file) {
        this.key = key;
        this.file = file;
    }

    public final void save(byte[] plain) {
        MeetSession.executor.execute(new UiTask3(key, plain, file, 5));
    }
}
