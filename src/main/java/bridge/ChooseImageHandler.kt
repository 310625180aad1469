/*
 * Implements the chooseImage bridge call. It decides between camera and album from sourceType, or
 * asks the user with a two-item dialog when both are allowed. It then requests the matching
 * permission and gets image URIs through the state's callbacks. Each URI is copied to a file, and
 * the call returns that file's media URL and size. Cancelling the dialog, capturing nothing or
 * picking nothing ends the call with CancelException.
 */
package bridge

import android.net.Uri
import androidx.appcompat.app.AlertDialog
import app.bridge.CancelException
import app.bridge.WebContainerState
import app.web.MediaResponder
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ChooseImageHandler : ApiHandler {
    override val name = "chooseImage"
    override val category = "album"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any {
        // A missing count defaults to 9, and zero or negative values become 1.
        val count = params.optInt("count", 9).coerceAtLeast(1)
        val sourceTypes = MediaUtils.toStringList(params.optJSONArray("sourceType"))
        // An empty or absent sourceType list enables both sources; for example, ["camera"] gives
        // wantsAlbum=false and wantsCamera=true, so no dialog is shown.
        val wantsAlbum = sourceTypes.isEmpty() || "album" in sourceTypes
        val wantsCamera = sourceTypes.isEmpty() || "camera" in sourceTypes
        if (!wantsAlbum && !wantsCamera) {
            throw IllegalArgumentException("invalid sourceType")
        }

        val source = when {
            wantsCamera && !wantsAlbum -> "camera"
            wantsAlbum && !wantsCamera -> "album"
            else -> {
                val items = arrayOf("拍照", "从相册选择")
                // Suspends until the user taps an item (index 0 maps to camera, any other to
                // album) or cancels the dialog.
                suspendCancellableCoroutine { cont ->
                    AlertDialog.Builder(state.requireActivity())
                        .setItems(items) { _, which ->
                            cont.resume(if (which == 0) "camera" else "album")
                        }
                        .setOnCancelListener { cont.resumeWithException(CancelException()) }
                        .show()
                }
            }
        }

        val uris: List<Uri> = if (source == "camera") {
            state.permissions.request("camera", name)
            listOf(state.callbacks.capturePhoto() ?: throw CancelException())
        } else {
            state.permissions.request("album", name)
            state.callbacks.pickImages(count).ifEmpty { throw CancelException() }
        }

        val tempFilePaths = ArrayList<String>()
        val tempFiles = ArrayList<Map<String, Any>>()
        // take(count) caps the output even if the picker returns more URIs than requested.
        for (uri in uris.take(count)) {
            val file = MediaUtils.copyUriToFile(state.requireActivity(), uri, "img", null)
            val url = MediaResponder.buildMediaUrl(file, state.config.virtualHost)
            tempFilePaths.add(url)
            tempFiles.add(mapOf("path" to url, "size" to file.length()))
        }
        return linkedMapOf("tempFilePaths" to tempFilePaths, "tempFiles" to tempFiles)
    }

}
