package bridge;

import android.app.Activity;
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
        Object opt;
        String optString;
        // "args" may be a [key, value] array. For example, {"args":["theme","dark"]} stores "dark"
        // under "theme".
        JSONArray optJSONArray = params.optJSONArray("args");
        String optString2 = params.optString("key");
        // An explicit "key" wins; args[0] is used only when "key" is blank.
        if (StringsKt.isBlank(optString2)) {
            if (optJSONArray != null) {
                optString = optJSONArray.optString(0);
            } else {
                optString = null;
            }
            if (optString == null) {
                optString = "";
            }
            optString2 = optString;
        }
        optString2.getClass();
        if (!StringsKt.isBlank(optString2)) {
            // The value is taken from data, then value, then args[1]. has() is true for an
            // explicit JSON null, which opt returns as JSONObject.NULL.
            if (params.has("data")) {
                opt = params.opt("data");
            } else if (params.has("value")) {
                opt = params.opt("value");
            } else {
                if (optJSONArray != null && optJSONArray.length() >= 2) {
                    opt = optJSONArray.opt(1);
                } else {
                    // When none of them is present, put receives null as the value.
                    opt = null;
                }
            }
            Activity requireActivity = state.requireActivity();
            Context applicationContext = requireActivity.getApplicationContext();
            LocalStorage storageStore = new LocalStorage(Objects.requireNonNull(applicationContext), state.bridge.applicationId, state.config.getStorageQuotaBytes());
            storageStore.put(optString2, opt);
            return null;
        }
        throw new IllegalArgumentException("key required");
    }

    @Override
    public final String getCategory() {
        return "storage.local";
    }
}
