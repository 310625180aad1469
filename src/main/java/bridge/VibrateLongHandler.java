/*
 * Handles vibrateLong by calling VibrationHelper.vibrate with 400 ms and -1. Unlike the other
 * handlers here, it reports the category "haptic". params are not read.
 */
package bridge;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/**
 * 长震动（400 ms）。
 *
 * 无返回值。
 */
public final class VibrateLongHandler implements ApiHandler {
    @Override public String getName() { return "vibrateLong"; }
    @Override public String getCategory() { return "haptic"; }

    @Override
    public Object handle(@NonNull WebContainerState s,
                         @NonNull JSONObject p,
                         @NonNull Continuation<? super Object> $cont) {
        Activity activity = s.requireActivity();
        VibrationHelper.vibrate(activity, 400L, -1);
        return null;
    }
}
