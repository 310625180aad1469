/*
 * Resolves media paths into URLs. It reads the paths array, or falls back to a single path. It
 * requests album permission separately for video and non-video paths, then prepares each source on
 * the IO dispatcher. It returns urls aligned with the input order plus files holding only the
 * resolved entries.
 */
package bridge

import app.bridge.WebContainerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ResolveMediaUrlHandler : ApiHandler {
    override val name = "resolveMediaUrl"
    override val category = "album"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any {
        val paths = MediaUtils.toStringList(params.optJSONArray("paths")).ifEmpty {
            listOfNotNull(params.optString("path").ifBlank { null })
        }
        if (paths.isEmpty()) throw IllegalArgumentException("path required")
        if (paths.any { MediaUtils.isVideoSource(it) }) {
            state.permissions.request("album", "listVideo")
        }
        if (paths.any { !MediaUtils.isVideoSource(it) }) {
            state.permissions.request("album", "resolveMedia")
        }
        val resolved = withContext(Dispatchers.IO) {
            // A path whose preparation throws becomes null, so one bad path doesn't fail the rest;
            // only an all-null result ends the call with an error.
            paths.map { path -> runCatching { MediaUtils.prepareSource(state, path) }.getOrNull() }
        }
        if (resolved.all { it == null }) {
            throw IllegalArgumentException("path not found")
        }
        val urls = resolved.map { it?.url }
        val files = ArrayList<Map<String, Any?>>()
        resolved.forEachIndexed { index, media ->
            if (media != null) {
                files.add(mapOf("path" to media.path, "url" to urls[index]))
            }
        }
        return mapOf("urls" to urls, "files" to files)
    }
}
