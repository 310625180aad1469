/*
 * Handles setStatusBarStyle by passing a flag derived from params to applyStatusBarForeground on
 * the callbacks' activity.
 */
package bridge;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONException;
import org.json.JSONObject;

// ─── 状态栏样式 ────────────────────────────────────────────────────

/** 状态栏样式：深色/浅色前景 */
public final class StatusBarStyleHandler implements ApiHandler {
    @Override public String getName() { return "setStatusBarStyle"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) throws JSONException {
        // light is required: getBoolean throws JSONException if it is missing or not boolean. Its
        // value is inverted, so {"light":true} passes false.
        boolean light = !params.getBoolean("light");
        state.callbacks.activity.applyStatusBarForeground(light);
        return null;
    }
}
