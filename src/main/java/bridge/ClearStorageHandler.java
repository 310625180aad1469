package bridge;

import android.content.Context;

import java.util.Objects;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public final class ClearStorageHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "clearStorage";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        Context applicationContext = state.requireActivity().getApplicationContext();
        // A fresh store is built on every call from the application context,
        // state.manifest.applicationId and the configured quota. clear() acts on that store.
        LocalStorage storageStore = new LocalStorage(Objects.requireNonNull(applicationContext), state.manifest.applicationId, state.config.getStorageQuotaBytes());
        storageStore.clear();
        return null;
    }

    @Override
    public final String getCategory() {
        // The "storage.local" category is shared with the other storage handlers.
        return "storage.local";
    }
}
