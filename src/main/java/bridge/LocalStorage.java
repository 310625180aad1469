/*
 * Key-value store for one app, kept in a private SharedPreferences file named from appId. put
 * stores each value as a JSON literal string and rejects a write that would push the total UTF-8
 * size of all stored values past quotaBytes. remove and clear skip that check.
 */
package bridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import kotlin.text.Charsets;

public final class LocalStorage {
    public final long quotaBytes;
    public final SharedPreferences prefs;

    public LocalStorage(Context context, String appId, long quotaBytes) {
        this.quotaBytes = quotaBytes;
        this.prefs = context.getSharedPreferences("aiapp_store_" + appId, Context.MODE_PRIVATE);
    }

    public final void put(String key, Object data) {
        String jsonLiteral = JsonUtils.INSTANCE.toJsonLiteral(data);
        Iterator<?> it = this.prefs.getAll().values().iterator();
        int used = 0;
        while (it.hasNext()) {
            Object value = it.next();
            String text;
            // Counts the UTF-8 bytes of each stored value's string form; keys are not counted
            // toward the quota.
            used += (value != null && (text = value.toString()) != null) ? text.getBytes(Charsets.UTF_8).length : 0;
        }
        String previous = this.prefs.getString(key, "");
        // Subtracts the key's current value so that overwriting it is not counted twice.
        long usedByOthers = ((long) used) - ((long) (previous != null ? previous.getBytes(Charsets.UTF_8).length : 0));
        // Example: quota 100, 90 bytes used, 30 of them under this key; a 40-byte literal gives 40
        // + 60 = 100, which is accepted.
        if (((long) jsonLiteral.getBytes(Charsets.UTF_8).length) + usedByOthers <= this.quotaBytes) {
            // apply writes asynchronously, so a following put may compute usage before this write
            // is on disk.
            this.prefs.edit().putString(key, jsonLiteral).apply();
            return;
        }
        throw new IllegalArgumentException("storage quota exceeded");
    }

    public final void remove(String key) {
        this.prefs.edit().remove(key).apply();
    }

    public final void clear() {
        this.prefs.edit().clear().apply();
    }
}
