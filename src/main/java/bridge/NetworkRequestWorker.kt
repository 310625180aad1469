/*
 * Performs one blocking HttpURLConnection exchange per invoke call and returns status, body and
 * headers as a map; finally disconnects the connection even when a step throws.
 */
package bridge

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The HTTP exchange of the `request` API: answers `{statusCode, data, header}`. `data` is the body
 * text, parsed when dataType is json (left as text when it is not JSON), or Base64 for an
 * arraybuffer responseType.
 */
class NetworkRequestWorker(
    private val url: String,
    private val dataType: String,
    private val responseType: String,
    private val method: String,
    private val timeout: Int,
    private val params: JSONObject,
    private val payload: String,
) {
    fun invoke(): Any? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            // Redirects are not followed, so a 3xx status and its headers come back as the result.
            connection.instanceFollowRedirects = false
            params.optJSONObject("header")?.let { header ->
                header.keys().forEach { key -> connection.setRequestProperty(key, header.optString(key)) }
            }
            // A body is sent only for a non-empty payload with a method other than GET or HEAD;
            // doOutput must be set before the output stream is opened.
            if (payload.isNotEmpty() && method != "GET" && method != "HEAD") {
                connection.doOutput = true
                connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // The status line has a null header key and is dropped; repeated headers are joined,
            // so two Set-Cookie values "a" and "b" become "a, b".
            val headers = connection.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(", ") }
            // At 400 or above the body comes from errorStream, which may be null, and then data is
            // built from an empty array.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            val data: Any? = if (responseType == "arraybuffer") {
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            } else {
                val text = String(bytes, Charsets.UTF_8)
                if (dataType == "json") runCatching {
                    // check demands nothing after the first JSON value, so "{}x" fails and falls
                    // back to the raw text.
                    JSONTokener(text).run { nextValue().also { check(nextClean() == '\u0000') } }
                }.getOrDefault(text) else text
            }
            return mapOf("statusCode" to status, "data" to data, "header" to headers)
        } finally {
            connection.disconnect()
        }
    }
}
