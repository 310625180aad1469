/*
 * Writes one value into the per-application LocalStorage. The key and value can come from named
 * fields or from a positional args array. For example, {"args":["k",5]} stores 5 under k.
 */
package bridge;

import android.content.Context;

import java.util.Objects;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SetStorageHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "setStorage";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        Object value;
        String argsKey;
        // Positional form: args[0] is the key and args[1] the value.
        JSONArray args = params.optJSONArray("args");
        String key = params.optString("key");
        if (StringsKt.isBlank(key)) {
            if (args != null) {
                // optString(0) gives an empty string for a missing or null first element; the null
                // case only arises when there is no args array at all.
                argsKey = args.optString(0);
            } else {
                argsKey = null;
            }
            if (argsKey == null) {
                argsKey = "";
            }
            key = argsKey;
        }
        if (!StringsKt.isBlank(key)) {
            // Value precedence is data, then value, then args[1]. has() checks presence, so an
            // explicit JSON null in data still wins.
            if (params.has("data")) {
                value = params.opt("data");
            } else if (params.has("value")) {
                value = params.opt("value");
            } else {
                if (args != null && args.length() >= 2) {
                    value = args.opt(1);
                } else {
                    // With no value given anywhere, null is handed to put.
                    value = null;
                }
            }
            Context applicationContext = state.requireActivity().getApplicationContext();
            LocalStorage storageStore = new LocalStorage(Objects.requireNonNull(applicationContext), state.manifest.applicationId, state.config.getStorageQuotaBytes());
            storageStore.put(key, value);
            return null;
        }
        throw new IllegalArgumentException("key required");
    }

    @Override
    public final String getCategory() {
        return "storage.local";
    }
}
