package bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class OpenLocationHandler implements ApiHandler {
    public final String name;

    public OpenLocationHandler(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    /**
     * Builds a geo: URI and hands it via ACTION_VIEW to any app that handles it.
     */
    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        String optString;
        double optDouble = params.optDouble("latitude");
        double optDouble2 = params.optDouble("longitude");
        String optString2 = params.optString("name");
        String optString3 = params.optString("address");
        String optString4 = params.optString("query");
        // Label precedence: name, then address, then query
        if (StringsKt.isBlank(optString2)) {
            optString2 = optString3;
        }
        if (!StringsKt.isBlank(optString2)) {
            optString4 = optString2;
        }
        // Coordinates are used only when both are numbers; optDouble reads a missing or
        // non-numeric one as NaN, and the label is then searched as below.
        if (!Double.isNaN(optDouble) && !Double.isNaN(optDouble2)) {
            optString4.getClass();
            StringBuilder sb = new StringBuilder("geo:");
            sb.append(optDouble);
            sb.append(",");
            sb.append(optDouble2);
            sb.append("?q=");
            // Example: latitude 31.2, longitude 121.5 and label "Cafe" give
            // geo:31.2,121.5?q=31.2%2C121.5(Cafe). Uri.encode escapes the comma but leaves the
            // parentheses.
            if (!StringsKt.isBlank(optString4)) {
                optString = optDouble + "," + optDouble2 + "(" + optString4 + ")";
            } else {
                optString = optDouble + "," + optDouble2;
            }
            sb.append(Uri.encode(optString));
            Uri parse = Uri.parse(sb.toString());
            Activity requireActivity = state.requireActivity();
            Intent intent = new Intent("android.intent.action.VIEW", parse);
            requireActivity.startActivity(intent);
            return null;
        }
        // Without coordinates the label becomes a free-text search around 0,0. A blank label falls
        // back to a fixed query string.
        Uri parse2 = Uri.parse("geo:0,0?q=" + Uri.encode(StringsKt.isBlank(optString4) ? "附近" : optString4));
        Activity requireActivity2 = state.requireActivity();
        Intent intent2 = new Intent("android.intent.action.VIEW", parse2);
        requireActivity2.startActivity(intent2);
        return null;
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
