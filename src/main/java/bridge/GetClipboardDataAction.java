/*
 * Reads the primary clip's first item as text and returns it under "data". An empty clipboard
 * yields an empty string instead of null.
 */
package bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import app.bridge.WebContainerState;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public final class GetClipboardDataAction implements ApiHandler {
    @Override
    public final String getCategory() {
        return null;
    }

    @Override
    public final String getName() {
        return "getClipboardData";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        Context activity = state.requireActivity();
        ClipData primaryClip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        ClipData.Item item;
        String text = null;
        // Only item 0 is read; coerceToText also turns non-text items such as URIs into text.
        CharSequence coerced = (primaryClip == null || (item = primaryClip.getItemAt(0)) == null) ? null : item.coerceToText(activity);
        if (coerced != null) {
            text = coerced.toString();
        }
        // Both a missing clip and a null coerced text map to "", so the caller always gets a
        // string.
        return MapsKt.mapOf(TuplesKt.to("data", text != null ? text : ""));
    }
}
