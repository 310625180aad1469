/*
 * Deletes one key from the per-application LocalStorage. The key is read from key or, when that is
 * blank, from args. A blank key is rejected.
 */
package bridge;

import android.content.Context;

import java.util.Objects;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class RemoveStorageHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "removeStorage";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        String key = params.optString("key");
        if (StringsKt.isBlank(key)) {
            // args is read here as a single string, as it is in GetStorageHandler.
            key = params.optString("args");
        }
        if (!StringsKt.isBlank(key)) {
            Context applicationContext = state.requireActivity().getApplicationContext();
            LocalStorage storageStore = new LocalStorage(Objects.requireNonNull(applicationContext), state.manifest.applicationId, state.config.getStorageQuotaBytes());
            // A new LocalStorage is built for each call, using the same application id and quota
            // as the other storage handlers, so they all act on the same data.
            storageStore.remove(key);
            return null;
        }
        throw new IllegalArgumentException("key required");
    }

    @Override
    public final String getCategory() {
        return "storage.local";
    }
}
