/*
 * Handles setKeepScreenOn by adding or clearing FLAG_KEEP_SCREEN_ON on the activity window, so the
 * flag only takes effect while that window is shown.
 */
package bridge;

import android.app.Activity;
import android.view.Window;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

// ─── 屏幕常亮 ──────────────────────────────────────────────────────

/** 屏幕常亮 — FLAG_KEEP_SCREEN_ON 直接设置 / 清除窗口标志 */
public final class KeepScreenOnHandler implements ApiHandler {
    @Override public String getName() { return "setKeepScreenOn"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        // keepScreenOn wins when it is present. Otherwise on is read with a default of true, so {}
        // turns the flag on. optBoolean accepts true/false or their string forms, so
        // {"keepScreenOn":"yes"} gives false.
        boolean on = params.has("keepScreenOn")
                ? params.optBoolean("keepScreenOn")
                : params.optBoolean("on", true);
        // The activity comes from the helper in state.callbacks, not requireActivity.
        Activity activity = state.callbacks.activity;
        Window window = activity.getWindow();
        if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return null;
    }
}
