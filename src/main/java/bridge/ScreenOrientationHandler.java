/*
 * Handles setScreenOrientation. It maps a normalized orientation name to an ActivityInfo constant,
 * applies it with setRequestedOrientation and echoes the name back. Any name other than portrait,
 * landscape or auto throws IllegalStateException.
 */
package bridge;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import app.bridge.WebContainerState;

import java.util.Locale;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * 设置应用屏幕方向。
 *
 * <p>支持 landscape / portrait / auto 三种方向。
 */
public final class ScreenOrientationHandler implements ApiHandler {
    @Override public String getName() { return "setScreenOrientation"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        String raw = params.optString("orientation");

        // 后端验证
        String normalized = StringsKt.trim(raw).toString().toLowerCase(Locale.ROOT);
        // The activity is fetched before validation, so a requireActivity failure comes before an
        // invalid-name error.
        Activity activity = state.requireActivity();
        int requestedOrientation;
        switch (normalized) {
            case "portrait":  requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
            // Sensor landscape allows both landscape directions. auto uses FULL_SENSOR, which
            // allows all four rotations.
            case "landscape": requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; break;
            case "auto":      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR; break;
            default: throw new IllegalStateException("invalid orientation");
        }

        activity.setRequestedOrientation(requestedOrientation);
        // The caller gets back the normalized name, such as "landscape" for " LANDSCAPE ".
        return MapsKt.mapOf(TuplesKt.to("orientation", normalized));
    }
}
