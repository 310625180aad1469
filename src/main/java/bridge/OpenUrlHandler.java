/*
 * Opens a caller-supplied URL in whatever app handles it, as a browsable view intent. A blank URL,
 * or one that no app can open, is reported as IllegalArgumentException.
 */
package bridge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class OpenUrlHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "openUrl";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        String url = params.optString("url");
        if (!StringsKt.isBlank(url)) {
            Context context = state.requireActivity();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // CATEGORY_BROWSABLE limits matching to activities that declare they can be opened
            // from links.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Component and selector are cleared so the intent resolves only through the URL and
            // the browsable category, never to a fixed target.
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                context.startActivity(intent);
                return null;
            } catch (ActivityNotFoundException e) {
                // The Android exception is rethrown as IllegalArgumentException, so both failure
                // kinds reach the caller as the same type.
                throw new IllegalArgumentException("no app for url");
            }
        }
        throw new IllegalArgumentException("invalid url");
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
