/*
 * Reports an image's size, virtual path, EXIF orientation and format without decoding its pixels.
 * Sources carrying a media token for the virtual host skip the scheme checks, while other https
 * sources need network permission and plain http is rejected.
 */
package bridge

import android.graphics.BitmapFactory
import app.bridge.WebContainerState
import app.web.MediaResponder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GetImageInfoHandler : ApiHandler {
    override val name = "getImageInfo"

    override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
        val src = json.optString("src")
        if (src.isBlank()) throw IllegalArgumentException("src required")

        val hasToken = MediaResponder.extractToken(src, state.config.virtualHost) != null
        if (!hasToken && src.startsWith("https://")) {
            state.permissions.request("network", "getImageInfo")
        }
        if (!hasToken && src.startsWith("http://")) {
            throw IllegalArgumentException("only https is allowed")
        }
        // The MediaUtils file lookup runs on Dispatchers.IO.
        val file = withContext(Dispatchers.IO) { MediaUtils.resolveImageFile(state, src) }
        val bounds = BitmapFactory.Options()
        // Only width, height and MIME type are filled in this mode; a file that cannot be decoded
        // leaves the sizes non-positive, which the next check rejects.
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("invalid image")
        return mapOf(
            "width" to bounds.outWidth,
            "height" to bounds.outHeight,
            "path" to MediaUtils.toVirtualPath(state, file),
            "orientation" to MediaUtils.getExifOrientation(file),
            "type" to MediaUtils.getImageFormat(file, bounds.outMimeType),
        )
    }
}
