/*
 * Lets a web page pick one document through the system document picker and returns it as a
 * single-entry tempFiles list. handle first checks count and type, then turns type into a MIME
 * filter and suspends while the picker launcher held in state.callbacks runs, with a
 * continuation-backed callback stored there before launch. Once a URI comes back, it reads the
 * name and modification time from the content resolver, copies the content into a local file and
 * builds that file's URL under the configured virtual host.
 */
package bridge

import android.app.Activity
import android.net.Uri
import app.bridge.CancelException
import app.bridge.ClearPendingObserver
import app.bridge.PickedUriContinuationCallback
import app.bridge.WebContainerState
import app.web.MediaResponder
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class ChooseMessageFileHandler : ApiHandler {
    override val name: String = "chooseMessageFile"

    override suspend fun handle(state: WebContainerState, payload: JSONObject): Any? {
        // The default of 1 applies only when the key is absent; a present but non-numeric value
        // becomes 0 through optInt and gets the empty result below.
        val maxCount: Int = if (payload.has("count")) payload.optInt("count") else 1
        // Allowed counts are 0 through 100 inclusive.
        if (maxCount < 0 || maxCount >= 101) {
            throw IllegalArgumentException("invalid count")
        }
        val type: String = payload.optString("type", "all")
        if (type !in setOf("all", "video", "image", "file")) {
            throw IllegalArgumentException("invalid type")
        }
        // A count of 0 returns an empty list without opening the picker.
        if (maxCount == 0) {
            return mapOf("tempFiles" to emptyList<Map<String, Any>>())
        }
        val mimeType: String = when (type) {
            "video" -> "video/*"
            "image" -> "image/*"
            else -> payload.optString("mimeType").ifBlank { "*/*" }
        }
        // The call stays suspended until the continuation is resumed, and a null URI ends it with
        // CancelException.
        val uri: Uri = suspendCancellableCoroutine<Uri?> { continuation ->
            state.callbacks.openDocumentCallback = PickedUriContinuationCallback(continuation)
            state.callbacks.openDocumentLauncher.launch(arrayOf(mimeType))
            continuation.invokeOnCancellation(ClearPendingObserver(state.callbacks))
        } ?: throw CancelException()
        val activity: Activity = state.requireActivity()
        val resolver = activity.getContentResolver()
        // This is the fallback name, taken from after the last '/' of the last path segment; for
        // example "primary:Download/a.pdf" gives "a.pdf", and no segment gives "file".
        var displayName: String = uri.getLastPathSegment()?.substringAfterLast('/') ?: "file"
        var modifiedAt: Long = 0L
        // Only the first row is read, and a null cursor or a missing column keeps the fallback
        // values.
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex("_display_name")
                if (nameIndex >= 0) {
                    cursor.getString(nameIndex)?.let { value ->
                        displayName = value
                    }
                }
                val modifiedIndex = cursor.getColumnIndex("last_modified")
                if (modifiedIndex >= 0) {
                    modifiedAt = cursor.getLong(modifiedIndex)
                }
            }
        }
        // last_modified is in milliseconds and is turned into seconds, so 1700000000123 becomes
        // 1700000000; a zero or absent value uses the current time instead.
        val fileTime: Long = if (modifiedAt > 0L) modifiedAt / 1000 else System.currentTimeMillis() / 1000
        val mediaType: String = MediaUtils.getMediaType(resolver.getType(uri), displayName)
        // The reported size is the length of the copied file, not a value from the resolver.
        val targetFile = MediaUtils.copyUriToFile(activity, uri, "file", displayName)
        return mapOf(
            "tempFiles" to listOf(
                mapOf(
                    "name" to displayName,
                    "path" to MediaResponder.buildMediaUrl(targetFile, state.config.virtualHost),
                    "size" to targetFile.length(),
                    "time" to fileTime,
                    "type" to mediaType
                )
            )
        )
    }
}
