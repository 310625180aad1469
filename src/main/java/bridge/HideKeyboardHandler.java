/*
 * Handles the hideKeyboard bridge call by delegating to state.callbacks.hideKeyboard. It returns
 * null, so the call resolves with no data. params are not read.
 */
package bridge;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/** 隐藏软键盘 */
public final class HideKeyboardHandler implements ApiHandler {
    @Override public String getName() { return "hideKeyboard"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        state.callbacks.hideKeyboard();
        return null;
    }
}
