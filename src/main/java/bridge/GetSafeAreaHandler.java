package bridge;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public final class GetSafeAreaHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "getSafeArea";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        // Params are ignored; the result is whatever state.safeAreaProvider produces at call time.
        return state.safeAreaProvider.invoke();
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
