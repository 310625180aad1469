/*
 * Returns the media stream volume as a fraction of its maximum for "getVolume".
 */
package bridge

import android.content.Context
import android.media.AudioManager
import app.bridge.WebContainerState
import org.json.JSONObject

/**
 * 音量接口：返回媒体音量占最大音量的比例。
 */
class VolumeHandler : ApiHandler {
    override val name: String = "getVolume"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        val audio = state.requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The maximum is floored at 1 so the division never divides by zero. For example, volume 7
        // out of a maximum of 15 gives about 0.467.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max.toFloat()
        return mapOf("value" to volume)
    }
}
