/*
 * Opens the system contact-insert screen, prefilled from the call's parameters, on the container's
 * activity. It returns null as soon as the screen is started and never learns whether a contact
 * was saved.
 */
package bridge;

import android.content.Intent;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class AddPhoneContactAction implements ApiHandler {
    @Override
    public final String getCategory() {
        return null;
    }

    @Override
    public final String getName() {
        return "addPhoneContact";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        String name = params.optString("firstName");
        // optString gives "" for a missing key, and isBlank treats "" and whitespace alike, so
        // "name" is used only when "firstName" is absent or blank.
        if (StringsKt.isBlank(name)) {
            name = params.optString("name");
        }
        if (StringsKt.isBlank(name)) {
            // Reached when both keys are blank, e.g. {"firstName":" "} with no "name".
            throw new IllegalArgumentException("firstName is required");
        }
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.dir/contact");
        intent.putExtra("name", name);
        // A missing phone or remark is passed as an empty-string extra rather than left out.
        intent.putExtra("phone", params.optString("mobilePhoneNumber"));
        intent.putExtra("notes", params.optString("remark"));
        state.requireActivity().startActivity(intent);
        return null;
    }
}
