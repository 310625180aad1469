/*
 * Returns the authorization settings built by PermissionApis.buildAuthSettings, wrapped in a
 * one-entry map under authSetting. The request parameters are not read.
 */
package bridge;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

import app.bridge.WebContainerState;

import org.json.JSONObject;

public final class GetSettingHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "getSetting";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        return MapsKt.mapOf(TuplesKt.to("authSetting", PermissionApis.buildAuthSettings(state)));
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
