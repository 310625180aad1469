package bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import app.bridge.WebContainerState;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/**
 * Reads the clipboard's text for the web page.
 */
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
    public final Object handle(WebContainerState webContainerState, JSONObject jSONObject, Continuation continuation) {
        Context requireActivity = webContainerState.requireActivity();
        Object systemService = requireActivity.getSystemService("clipboard");
        ClipData primaryClip = ((ClipboardManager) systemService).getPrimaryClip();
        ClipData.Item itemAt;
        String str = null;
        // Only the first clip item is read, and non-text items are coerced to text; an empty
        // clipboard gives null.
        CharSequence coerceToText = (primaryClip == null || (itemAt = primaryClip.getItemAt(0)) == null) ? null : itemAt.coerceToText(requireActivity);
        if (coerceToText != null) {
            str = coerceToText.toString();
        }
        // The data key is always present: the result is an empty string when nothing could be
        // read, never null.
        return MapsKt.mapOf(TuplesKt.to("data", str != null ? str : ""));
    }
}
