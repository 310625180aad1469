package bridge

import app.bridge.CancelException
import app.bridge.WebContainerState
import app.web.MediaResponder
import org.json.JSONObject

class RecordVideoHandler : ApiHandler {
    override val name = "recordVideo"
    override val category = "camera"

    override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
        val o = MediaUtils.parseVideoOptions(json)
        // Blocked while a video result is pending or the shared audio recorder is active.
        if (state.callbacks.videoResultCallback != null || MediaUtils.listener?.recorder != null) {
            error("already recording")
        }
        state.storage.request("camera", "recordVideo")
        // A null file means the capture was cancelled.
        val f = state.callbacks.recordVideo(o.maxDurationSec, o.frontCamera, o.compressed)
            ?: throw CancelException()
        return MediaUtils.readMediaMetadata(f).apply {
            // The returned path is a virtual-host media URL, not a filesystem path.
            put("tempFilePath", MediaResponder.buildMediaUrl(f, state.config.virtualHost))
        }
    }
}
