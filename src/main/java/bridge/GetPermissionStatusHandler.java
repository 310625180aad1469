/*
 * Reports one permission's status. The caller's scope name is first mapped through
 * PermissionApis.mapScope. It is then checked by state.permissions, with an optional scene, and
 * the result is returned as a map.
 */
package bridge;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class GetPermissionStatusHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "getPermissionStatus";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        // The blank check runs on the mapped scope, not on the raw parameter, so a name that
        // mapScope turns blank is rejected as well.
        String scope = PermissionApis.mapScope(params.optString("scope"));
        if (!StringsKt.isBlank(scope)) {
            String scene = params.optString("scene");
            // A blank scene is passed as null, so a missing scene and an empty one are treated
            // alike.
            return state.permissions.checkStatus(scope, StringsKt.isBlank(scene) ? null : scene).toMap();
        }
        throw new IllegalArgumentException("scope required");
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
