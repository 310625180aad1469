/*
 * Replaces the primary clip with a plain-text clip holding the call's "data" value, labelled
 * "aiapp", and returns null.
 */
package bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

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
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        // A missing "data" key yields "", so the clipboard is set to empty text rather than left
        // untouched.
        String data = params.optString("data");
        ClipboardManager clipboard = (ClipboardManager) state.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("aiapp", data));
        return null;
    }
}
