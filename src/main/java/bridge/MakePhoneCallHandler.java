/*
 * Opens the dialer with a number filled in. ACTION_DIAL only shows the number; it does not place
 * the call.
 */
package bridge;

import android.content.Intent;
import android.net.Uri;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class MakePhoneCallHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "makePhoneCall";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        String phoneNumber = params.optString("phoneNumber");
        if (StringsKt.isBlank(phoneNumber)) {
            // number is accepted as a second field name when phoneNumber is blank or missing.
            phoneNumber = params.optString("number");
        }
        if (!StringsKt.isBlank(phoneNumber)) {
            // The number is appended to tel: as given, without escaping.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            state.requireActivity().startActivity(intent);
            return null;
        }
        throw new IllegalArgumentException("phoneNumber required");
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
