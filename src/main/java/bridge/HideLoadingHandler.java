/*
 * Handles hideLoading: dismisses the dialog that ShowLoadingHandler stored in
 * state.callbacks.loadingDialog, if there is one.
 */
package bridge;

import android.app.Dialog;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/** 隐藏加载指示 */
public final class HideLoadingHandler implements ApiHandler {
    @Override public String getName() { return "hideLoading"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        Dialog loadingDialog = state.callbacks.loadingDialog;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Clearing the field, even when it was already null, makes repeated calls harmless and
        // keeps a dismissed dialog from being dismissed again later.
        state.callbacks.loadingDialog = null;
        return null;
    }
}
