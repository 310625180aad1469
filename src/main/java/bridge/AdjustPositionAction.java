/*
 * Sets the container view's bottom padding from a dp value in the parameters and leaves its other
 * three paddings unchanged.
 */
package bridge;

import android.util.DisplayMetrics;
import android.view.View;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;
import kotlin.ranges.RangesKt;

import org.json.JSONObject;

public final class AdjustPositionAction implements ApiHandler {
    @Override
    public final String getCategory() {
        return null;
    }

    @Override
    public final String getName() {
        return "adjustPosition";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        // A missing or negative "bottom" becomes 0.0, which removes any bottom padding.
        double bottom = RangesKt.coerceAtLeast(params.optDouble("bottom", 0.0), 0.0);
        View view = state.viewRef.get();
        // With no view available, the call does nothing and still returns null.
        if (view == null) {
            return null;
        }
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        // Converts dp to pixels and truncates: bottom 20 at density 2.625 gives 52.5, stored as 52
        // px.
        view.setPadding(paddingLeft, paddingTop, paddingRight, (int) (bottom * displayMetrics.density));
        return null;
    }
}
