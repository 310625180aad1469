/*
 * Handles setStatusBarVisible by showing or hiding the status bar through a
 * WindowInsetsControllerCompat on the callbacks' activity window.
 */
package bridge;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

// ─── 状态栏显隐 ────────────────────────────────────────────────────

/** 状态栏显隐 — 沉浸式或全屏 */
public final class StatusBarVisibleHandler implements ApiHandler {
    @Override public String getName() { return "setStatusBarVisible"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        // A missing visible defaults to true, so {} shows the bar.
        boolean visible = params.optBoolean("visible", true);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                state.callbacks.activity.getWindow(),
                state.callbacks.activity.getWindow().getDecorView());
        if (visible) {
            controller.show(WindowInsetsCompat.Type.statusBars());
        } else {
            // The behavior is set before hiding, so a swipe reveals the bar temporarily without
            // undoing the hide. Showing the bar does not reset this behavior.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.statusBars());
        }
        return null;
    }
}
