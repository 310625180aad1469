/*
 * Opens the system Bluetooth settings screen from the current activity and returns null; its
 * parameters are ignored.
 */
package bridge;

import android.content.Intent;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public final class OpenBluetoothSettingsHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "openSystemBluetoothSetting";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        // If no activity handles this action, startActivity throws ActivityNotFoundException, and
        // it reaches the caller.
        state.requireActivity().startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
        return null;
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
