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

    public SettingTask(MainActivity mainActivity, boolean z, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.enabled = z;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = this.activity;
                boolean enabled = this.enabled;
                int i = MainActivity.NO_FLAG;
                // The pref stores an empty string when enabled is true and "1" otherwise, and
                // relayEnabled takes the opposite of enabled, in step with that stored value.
                activity.store.putPref("relay", enabled ? "" : "1");
                DirectMeshSession thread = activity.store.session;
                if (thread != null) {
                    thread.relayEnabled = !enabled;
                    // Relay turned off: forget entries cached through it.
                    if (enabled) {
                        Relay cache = thread.relayCache;
                        // Locks the Relay cache instance, the same monitor liveEntries and
                        // markSeen use, so clearing can't race a prune.
                        synchronized (cache) { ((LinkedHashMap) cache.first).clear(); }
                    }
                }
                activity.showBluetoothOptions();
                return;
            case 1:
                MainActivity activity2 = this.activity;
                if (this.enabled) activity2.startOnlineRefresh(); else activity2.showThread();
                return;
            default:
                MainActivity activity3 = this.activity;
                boolean enabled2 = this.enabled;
                int i2 = MainActivity.NO_FLAG;
                // Same encoding as the relay pref: empty when enabled, "1" otherwise.
                activity3.store.putPref("filterShared", enabled2 ? "" : "1");
                activity3.showBluetoothPanel();
                return;
        }
    }
}
