package bridge;

import android.app.Activity;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

// ─── getAppBaseInfo ──────────────────────────────────────────────────

/**
 * 获取应用基础信息（同步方法）。
 */
public final class AppBaseInfoHandler implements ApiHandler {
    @Override public String getName() { return "getAppBaseInfo"; }
    @Override public String getCategory() { return null; }
    /**
     * Synchronous: the continuation is unused and whatever SystemInfoProvider.buildInfo builds is
     * returned directly as the call result.
     */
    @Override public Object handle(WebContainerState state, JSONObject params,
                                   Continuation<? super Object> $completion) {
        Activity activity = state.requireActivity();
        return SystemInfoProvider.buildInfo(activity, state.manifest, state.config);
    }
}
