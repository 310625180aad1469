/*
 * Serves getDeviceInfo for the bridge by passing the activity from state.requireActivity to
 * SystemInfoProvider.deviceInfo.
 */
package bridge;

import android.app.Activity;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/**
 * 获取设备信息（同步方法）。
 */
public final class DeviceInfoHandler implements ApiHandler {
    @Override public String getName() { return "getDeviceInfo"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        Activity activity = state.requireActivity();
        // Synchronous: params are ignored and SystemInfoProvider.deviceInfo's result is returned as is.
        return SystemInfoProvider.deviceInfo(activity);
    }
}
