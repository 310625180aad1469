/*
 * Opens an SMS composer through ACTION_SENDTO with an optional recipient and body text, then
 * returns null.
 */
package bridge;

import android.content.Intent;
import android.net.Uri;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class SendSmsHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "sendSms";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        String phoneNumber = params.optString("phoneNumber");
        // A blank number gives a bare smsto:, so the composer opens with no recipient.
        Uri uri = StringsKt.isBlank(phoneNumber) ? Uri.parse("smsto:") : Uri.parse("smsto:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // sms_body is a plain string key, not an Intent constant; a missing content sends an empty
        // body.
        intent.putExtra("sms_body", params.optString("content"));
        state.requireActivity().startActivity(intent);
        return null;
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
