/*
 * Handles setVolume by scaling the fraction in value to the STREAM_MUSIC range and applying it
 * through AudioManager.
 */
package bridge;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;
import kotlin.ranges.RangesKt;

import org.json.JSONObject;

/**
 * 设置系统媒体音量（同步方法）。
 *
 * <p>value 参数范围 0.0 ~ 1.0，
 * 通过 {@link android.media.AudioManager#setStreamVolume} 调整 STREAM_MUSIC 音量。
 */
public final class SetVolumeHandler implements ApiHandler {
    @Override public String getName() { return "setVolume"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        Activity activity = state.requireActivity();
        Object audioService = activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager am = (AudioManager) audioService;
        int stream = AudioManager.STREAM_MUSIC;
        int max = am.getStreamMaxVolume(stream);
        // Truncates toward zero. With max 15, the default 0.5 gives 7 and 1.2 gives 18.
        int target = (int) (params.optDouble("value", 0.5) * max);
        // coerceIn clamps the target into 0..max, so 18 becomes 15 and negatives become 0. Flags 0
        // change the volume without showing system volume UI.
        am.setStreamVolume(stream, RangesKt.coerceIn(target, 0, max), 0);
        return null;
    }
}
