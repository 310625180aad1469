/*
 * Returns, unchanged, whatever NetworkInfoProvider reports for the container's activity; the
 * call's parameters are ignored.
 */
package bridge;

import app.bridge.NetworkInfoProvider;
import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public final class GetNetworkTypeAction implements ApiHandler {
    @Override
    public final String getCategory() {
        return null;
    }

    @Override
    public final String getName() {
        return "getNetworkType";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        return NetworkInfoProvider.getNetworkInfo(state.requireActivity());
    }
}
