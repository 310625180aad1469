package bridge;

import android.app.Activity;

import app.bridge.SafeArea;
import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

// ─── 系统信息 ──────────────────────────────────────────────────────────

/**
 * 获取系统信息（同步方法）。
 */
public final class SystemInfoHandler implements ApiHandler {
    @Override public String getName() { return "getSystemInfo"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        Activity activity = state.requireActivity();
        // The safeAreaProvider result is cast to SafeArea, so any other return type throws
        // ClassCastException before system info is built.
        SafeArea safeArea = (SafeArea) state.safeAreaProvider.invoke();
        return SystemInfoProvider.systemInfo(activity, safeArea, state.manifest, state.config);
    }
}
