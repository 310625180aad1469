package bridge;

import app.bridge.SafeArea;
import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/**
 * Screen metrics come from the SafeArea returned by safeAreaProvider. Unlike the other info handlers, no
 * activity is needed.
 */
public final class WindowInfoHandler implements ApiHandler {
    @Override public String getName() { return "getWindowInfo"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        SafeArea safeArea = (SafeArea) state.safeAreaProvider.invoke();
        return SystemInfoProvider.screenMetrics(safeArea);
    }
}
