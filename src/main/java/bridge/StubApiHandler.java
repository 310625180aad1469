/*
 * Handler under a name given to the constructor that accepts any call, does nothing and returns
 * null, with no category.
 */
package bridge;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public final class StubApiHandler implements ApiHandler {
    public final String name;

    public StubApiHandler(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        return null;
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
