/*
 * Handles shareText by sending text to an ACTION_SEND chooser. title serves as the fallback text,
 * the subject and the chooser title.
 */
package bridge;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONObject;

// ════════════════════════════════════════════════════════════════
// shareText
// ════════════════════════════════════════════════════════════════

public final class ShareTextHandler implements ApiHandler {
    @Override public String getName() { return "shareText"; }
    @Override public String getCategory() { return null; }

    @Override
    public Object handle(@NonNull WebContainerState state, @NonNull JSONObject params,
                         @NonNull Continuation<? super Object> $cont) {
        String text = params.optString("text");
        // A blank text falls back to title. If both are blank, the call fails with
        // IllegalArgumentException before any intent is built.
        if (StringsKt.isBlank(text)) text = params.optString("title");
        if (StringsKt.isBlank(text))
            throw new IllegalArgumentException("text required");

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        String title = params.optString("title");
        // The subject is always set, even to "" when no title is given.
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        Activity activity = state.requireActivity();
        // The fallback applies only when title is absent or null. A present but empty title gives
        // an empty chooser title.
        String chooserTitle = params.optString("title", "分享");
        Intent chooser = Intent.createChooser(share, chooserTitle);
        activity.startActivity(chooser);
        return null;
    }
}
