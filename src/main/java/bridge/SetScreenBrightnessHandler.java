/*
 * Passes the requested screen brightness to state.callbacks as a float. It uses 0.5 when value is
 * missing or not a number, and applies no range check here.
 */
package bridge;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public final class SetScreenBrightnessHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "setScreenBrightness";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        state.callbacks.setScreenBrightness((float) params.optDouble("value", 0.5d));
        return null;
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
