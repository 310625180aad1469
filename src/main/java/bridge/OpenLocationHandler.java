/*
 * Shows a place in a map app through a geo URI. Valid coordinates produce a pin with an optional
 * label; otherwise a text search is run on the label. The name is fixed per instance by the
 * constructor.
 */
package bridge;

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

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        String coordinates;
        // optDouble reads a missing or non-numeric field as NaN, and the test below relies on
        // that.
        double latitude = params.optDouble("latitude");
        double longitude = params.optDouble("longitude");
        // query is the label of last resort; the address is used only when name is blank.
        String name = params.optString("name");
        String address = params.optString("address");
        String label = params.optString("query");
        // Label precedence: name, then address, then query
        if (StringsKt.isBlank(name)) {
            name = address;
        }
        if (!StringsKt.isBlank(name)) {
            label = name;
        }
        // Coordinates are used only when both are numbers; optDouble reads a missing or
        // non-numeric one as NaN, and the label is then searched as below.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            StringBuilder sb = new StringBuilder("geo:");
            sb.append(latitude);
            sb.append(",");
            sb.append(longitude);
            sb.append("?q=");
            if (!StringsKt.isBlank(label)) {
                // For latitude 31.2, longitude 121.5 and label "Cafe", the URI becomes
                // geo:31.2,121.5?q=31.2%2C121.5(Cafe), because Uri.encode escapes the comma but
                // keeps parentheses.
                coordinates = latitude + "," + longitude + "(" + label + ")";
            } else {
                coordinates = latitude + "," + longitude;
            }
            sb.append(Uri.encode(coordinates));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
            state.requireActivity().startActivity(intent);
            return null;
        }
        // With no coordinates the search centres on 0,0, and a fixed default query is used when
        // the label is blank.
        Uri search = Uri.parse("geo:0,0?q=" + Uri.encode(StringsKt.isBlank(label) ? "附近" : label));
        state.requireActivity().startActivity(new Intent(Intent.ACTION_VIEW, search));
        return null;
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
