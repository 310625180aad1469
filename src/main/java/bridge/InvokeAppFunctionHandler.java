/*
 * Forwards a named function call to the host application's AppFunctionHost. The Application must
 * implement AppFunctionHostProvider. The call suspends on the given continuation, and its result
 * is returned unchanged.
 */
package bridge;

import android.app.Application;

import com.zenlavan.container.functions.AppFunctionHost;
import com.zenlavan.container.functions.AppFunctionHostProvider;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class InvokeAppFunctionHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "functions.invoke";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) throws JSONException {
        // getString throws JSONException when functionId is absent, so the blank check below only
        // catches an empty or whitespace value.
        String functionId = params.getString("functionId");
        if (!StringsKt.isBlank(functionId)) {
            Application application = state.requireActivity().getApplication();
            if (application instanceof AppFunctionHostProvider) {
                AppFunctionHost appFunctionHost = ((AppFunctionHostProvider) application).getAppFunctionHost();
                // arguments is required too: getJSONObject throws JSONException if it is missing
                // or not an object.
                JSONObject arguments = params.getJSONObject("arguments");
                return appFunctionHost.invoke(functionId, arguments, continuation);
            }
            throw new IllegalStateException("Application must implement AppFunctionHostProvider");
        }
        throw new IllegalArgumentException("functionId is required");
    }

    @Override
    public final String getCategory() {
        return "appfunctions.invoke";
    }
}
