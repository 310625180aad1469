/*
 * Handler for exitApp that finishes the current activity and returns null; it ignores its
 * parameters and reports no category.
 */
package bridge;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public final class ExitAppHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "exitApp";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        state.requireActivity().finish();
        return null;
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
