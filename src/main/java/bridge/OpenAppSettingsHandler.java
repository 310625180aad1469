/*
 * Opens the system details screen for this app's package, then returns whatever the supplied
 * callback yields for the current state. Because the API name is also passed to the constructor,
 * one class can be registered under several names with different callbacks.
 */
package bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.bridge.WebContainerState;
import app.bridge.permission.PermissionRequester;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class OpenAppSettingsHandler implements ApiHandler {
    public final Function1 callback;
    public final String name;

    public OpenAppSettingsHandler(String name, Function1 callback) {
        this.name = name;
        this.callback = callback;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        PermissionRequester permissionRequester = state.permissions;
        Activity activity = permissionRequester.activity;
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package comes from the activity held by state.permissions, the same activity that
        // starts the intent.
        intent.setData(Uri.fromParts("package", permissionRequester.activity.getPackageName(), null));
        activity.startActivity(intent);
        // The callback runs right after startActivity returns; it does not wait for the user to
        // leave the settings screen.
        return this.callback.invoke(state);
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
