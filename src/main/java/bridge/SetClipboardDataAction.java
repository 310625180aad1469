package bridge;

import android.content.ClipData;
import android.content.ClipboardManager;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/**
 * Replaces the system clipboard with plain text from the request.
 */
public final class SetClipboardDataAction implements ApiHandler {
    @Override
    public final String getCategory() {
        return null;
    }

    @Override
    public final String getName() {
        return "setClipboardData";
    }

    @Override
    public final Object handle(WebContainerState webContainerState, JSONObject jSONObject, Continuation continuation) {
        // A missing data field becomes "", which clears the clipboard's text instead of failing.
        String optString = jSONObject.optString("data");
        Object systemService = webContainerState.requireActivity().getSystemService("clipboard");
        ((ClipboardManager) systemService).setPrimaryClip(ClipData.newPlainText("aiapp", optString));
        return null;
    }
}
