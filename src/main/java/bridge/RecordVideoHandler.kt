/*
 * Records a video through the activity's camera callback and returns its metadata plus a
 * virtual-host URL for the file.
 */
package bridge

import app.bridge.CancelException
import app.bridge.WebContainerState
import app.web.MediaResponder
import org.json.JSONObject

class RecordVideoHandler : ApiHandler {
    override val name = "recordVideo"
    override val category = "camera"

    override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
        val options = MediaUtils.parseVideoOptions(json)
        // Refuses to start while a video result callback is pending or the shared audio recorder
        // is active.
        if (state.callbacks.videoResultCallback != null || MediaUtils.audioRecorder?.recorder != null) {
            error("already recording")
        }
        state.permissions.request("camera", "recordVideo")
        // A null file becomes CancelException.
        val file = state.callbacks.recordVideo(options.maxDurationSec, options.frontCamera, options.compressed)
            ?: throw CancelException()
        return MediaUtils.readMediaMetadata(file).apply {
            put("tempFilePath", MediaResponder.buildMediaUrl(file, state.config.virtualHost))
        }
    }
}
