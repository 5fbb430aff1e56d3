/*
 * Runnable that applies one settings toggle on MainActivity, chosen by kind: 0 for the relay
 * setting, 1 for online refresh versus thread view, any other value for the shared filter.
 */
package unnamed;

import java.util.LinkedHashMap;

import org.quavoro.meet.MainActivity;

public final class SettingTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final boolean enabled;

    public SettingTask(MainActivity activity, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The pref stores an empty string when enabled is true and "1" otherwise, and
                // relayEnabled takes the opposite of enabled, in step with that stored value.
                activity.store.putPref("relay", enabled ? "" : "1");
                DirectMeshSession room = activity.store.session;
                if (room != null) {
                    room.relayEnabled = !enabled;
                    // Relay turned off: forget entries cached through it.
                    if (enabled) {
                        Relay cache = room.relayCache;
                        // Locks the Relay cache instance, the same monitor liveEntries and
                        // markSeen use, so clearing can't race a prune.
                        synchronized (cache) { ((LinkedHashMap) cache.first).clear(); }
                    }
                }
                activity.showBluetoothOptions();
                return;
            case 1:
                if (this.enabled) activity.startOnlineRefresh(); else activity.showThread();
                return;
            default:
                // Same encoding as the relay pref: empty when enabled, "1" otherwise.
                activity.store.putPref("filterShared", enabled ? "" : "1");
                activity.showBluetoothPanel();
                return;
        }
    }
}
