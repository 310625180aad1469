/*
 * Handles hideToast: cancels the toast held in state.callbacks.toast, if any, and clears the
 * field.
 */
package bridge;

import android.widget.Toast;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/** 隐藏 Toast */
public final class HideToastHandler implements ApiHandler {
    @Override public String getName() { return "hideToast"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        Toast toast = state.callbacks.toast;
        if (toast != null) {
            toast.cancel();
        }
        // Clearing the field means a second hideToast call does nothing, because it finds null.
        state.callbacks.toast = null;
        return null;
    }
}
