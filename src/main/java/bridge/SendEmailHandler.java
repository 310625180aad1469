/*
 * Opens an email composer through ACTION_SENDTO with a mailto URI for the recipient, plus subject
 * and body extras. Missing fields become empty strings.
 */
package bridge;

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
        // A missing to gives a bare mailto:, which opens a composer with no recipient. The address
        // is appended without escaping.
        Uri uri = Uri.parse("mailto:" + params.optString("to"));
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, params.optString("subject"));
        intent.putExtra(Intent.EXTRA_TEXT, params.optString("content"));
        state.requireActivity().startActivity(intent);
        return null;
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
