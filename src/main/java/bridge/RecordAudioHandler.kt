package bridge

import app.bridge.WebContainerState
import org.json.JSONObject

class RecordAudioHandler : ApiHandler {
    override val name = "recordAudio"
    override val category = "record"

    override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
        val opts = MediaUtils.parseAudioOptions(json)
        // A pending video result callback also counts as a recording in progress, so audio and
        // video never record at once.
        if (state.callbacks.videoResultCallback != null) error("already recording")
        // One AudioRecorder is shared through MediaUtils.audioRecorder and is built from the
        // application context on first use.
        val current = MediaUtils.audioRecorder ?: AudioRecorder(state.requireActivity().applicationContext).also {
            MediaUtils.audioRecorder = it
        }
        if (current.recorder != null) error("already recording")
        state.permissions.request("record", "recordAudio")
        // The shared recorder is looked up again after the permission request has resumed
        val recorder = MediaUtils.audioRecorder ?: AudioRecorder(state.requireActivity().applicationContext).also {
            MediaUtils.audioRecorder = it
        }
        recorder.start(opts)
        // The reply echoes the parsed options, not values reported back by the recorder.
        return mapOf(
            "duration" to opts.durationMs,
            "format" to opts.format,
            "sampleRate" to opts.sampleRate,
            "numberOfChannels" to opts.channels,
            "encodeBitRate" to opts.bitRate,
        )
    }
}
