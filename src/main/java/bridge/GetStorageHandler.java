/*
 * Reads one value from local storage kept per application id. The key is taken from key or, when
 * that is blank, from args. A LocalStorage is built for state.manifest.applicationId and the
 * configured quota, and the stored string is read from its prefs and parsed as JSON.
 */
package bridge;

import android.content.Context;

import java.util.Objects;

import app.bridge.WebContainerState;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetStorageHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "getStorage";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) throws JSONException {
        String key = params.optString("key");
        if (StringsKt.isBlank(key)) {
            // optString returns an empty string when the field is absent, so a missing key falls
            // through to args, which is read here as a single string.
            key = params.optString("args");
        }
        if (!StringsKt.isBlank(key)) {
            Context applicationContext = state.requireActivity().getApplicationContext();
            // The raw string is read straight from prefs, bypassing any LocalStorage accessor.
            String stored = new LocalStorage(Objects.requireNonNull(applicationContext), state.manifest.applicationId, state.config.getStorageQuotaBytes()).prefs.getString(key, null);
            // A key with no stored entry yields a map with data set to null rather than an error.
            return MapsKt.mapOf(TuplesKt.to("data", stored != null ? JsonUtils.INSTANCE.parseJsonValue(stored) : null));
        }
        throw new IllegalArgumentException("key required");
    }

    @Override
    public final String getCategory() {
        return "storage.local";
    }
}
