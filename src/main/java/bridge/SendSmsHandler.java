package bridge;

import android.app.Activity;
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
        String optString = params.optString("phoneNumber");
        optString.getClass();
        // A blank number opens the composer with no recipient instead of failing.
        Uri parse = StringsKt.isBlank(optString) ? Uri.parse("smsto:") : Uri.parse("smsto:" + optString);
        Activity requireActivity = state.requireActivity();
        Intent intent = new Intent("android.intent.action.SENDTO", parse);
        // Messaging apps read "sms_body" for the prefilled text. Missing content gives an empty
        // body.
        intent.putExtra("sms_body", params.optString("content"));
        requireActivity.startActivity(intent);
        return null;
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
