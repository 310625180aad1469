/*
 * Lets a web page pick one video through the system file picker and returns its metadata plus a
 * URL the container can serve. handle checks sourceType, asks for the album permission, then
 * suspends until the picker result resumes it. The chosen Uri is copied to a local file, and the
 * file's metadata map gets a tempFilePath URL built on the configured virtual host.
 */
package bridge

import android.net.Uri
import app.bridge.CancelException
import app.bridge.ClearPickFileObserver
import app.bridge.UriContinuationResumer
import app.bridge.WebContainerState
import app.web.MediaResponder
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class ChooseVideoHandler : ApiHandler {
    override val name = "chooseVideo"
    override val category = "album"

    override suspend fun handle(state: WebContainerState, args: JSONObject): Any? {
        val sources = MediaUtils.toStringList(args.optJSONArray("sourceType"))
        // A missing or empty sourceType counts as both sources; ["camera"] passes the require,
        // while ["x"] fails it with IllegalArgumentException.
        val wantsAlbum = sources.isEmpty() || "album" in sources
        val wantsCamera = sources.isEmpty() || "camera" in sources
        require(wantsAlbum || wantsCamera) { "invalid sourceType" }
        
        state.permissions.request("album", "chooseVideo")
        
        // A null Uri from the picker ends the call with CancelException; cancelling the coroutine
        // hands the callbacks to ClearPickFileObserver.
        val uri = suspendCancellableCoroutine<Uri?> { cont ->
            val cb = state.callbacks
            // The resumer is stored on the shared callbacks before the launch, so the picker
            // result finds it.
            cb.pickFileCallback = UriContinuationResumer(cont)
            cb.filePickLauncher.launch("video/*")
            cont.invokeOnCancellation(ClearPickFileObserver(cb))
        } ?: throw CancelException()

        val file = MediaUtils.copyUriToFile(state.requireActivity(), uri, "video", null)
        val map = MediaUtils.readMediaMetadata(file)
        val url = MediaResponder.buildMediaUrl(file, state.config.virtualHost)
        map["tempFilePath"] = url
        return map
    }
}
