package bridge

import app.bridge.WebContainerState
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DownloadFileHandler : ApiHandler {
    override val name: String = "downloadFile"
    override val category: String? = "network"
    override suspend fun handle(state: WebContainerState, params: JSONObject): Any {
        val url = params.optString("url")
        require(url.isNotBlank()) { "url is required" }
        require(url.startsWith("https://")) { "only https is allowed" }
        // The same value is used for both connect and read timeouts. The floor of 1 keeps it from
        // becoming 0, which would mean no timeout.
        val timeout = params.optInt("timeout", 60000).coerceAtLeast(1)
        val filePath = params.optString("filePath")
        return withContext(Dispatchers.IO) {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeout
                readTimeout = timeout
                val header = params.optJSONObject("header")
                if (header != null) {
                    val keys = header.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        setRequestProperty(key, header.optString(key))
                    }
                }
            }
            // Taken from the last path segment: ".../a.png?v=1.2" yields "png". A segment without a
            // dot yields "bin", and the result is capped at 8 characters.
            val ext = url.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "bin").take(8)
            // A caller-given filePath is resolved through SandboxPaths. Without one, a timestamped
            // file is created in the activity cache dir.
            val target = if (filePath.isNotBlank()) SandboxPaths.resolveAppFile(state, filePath) else File(state.requireActivity().cacheDir, "dl_${System.currentTimeMillis()}.$ext")
            // The body is read before responseCode. HttpURLConnection's inputStream throws on HTTP
            // error statuses, so those failures surface as exceptions.
            // The connection is released whether the transfer succeeds or throws.
            val code = try {
                connection.inputStream.use { input -> target.outputStream().use { output -> input.copyTo(output) } }
                connection.responseCode
            } finally {
                connection.disconnect()
            }
            mapOf("statusCode" to code, "tempFilePath" to target.absolutePath, "filePath" to filePath, "size" to target.length())
        }
    }
}
