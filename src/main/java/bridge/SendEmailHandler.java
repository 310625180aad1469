package bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public final class SendEmailHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "sendEmail";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        // A missing "to" yields a bare mailto:, so the mail app opens with no recipient.
        Uri parse = Uri.parse("mailto:" + params.optString("to"));
        Activity requireActivity = state.requireActivity();
        // SENDTO with a mailto: URI limits the choice to mail apps. A missing subject or content
        // becomes an empty string.
        Intent intent = new Intent("android.intent.action.SENDTO", parse);
        intent.putExtra("android.intent.extra.SUBJECT", params.optString("subject"));
        intent.putExtra("android.intent.extra.TEXT", params.optString("content"));
        requireActivity.startActivity(intent);
        return null;
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
