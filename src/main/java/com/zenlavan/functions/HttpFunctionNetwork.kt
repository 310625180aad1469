/*
 * Sends one FetchRequest over HttpURLConnection and returns its status, headers and body text. The
 * method, timeouts and headers are set before the body is written or the status is read, because
 * either of those opens the connection. The connection is disconnected in finally, whether the
 * call returns or throws.
 */
package com.zenlavan.functions

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** [FunctionNetwork] over HttpURLConnection; the body read is capped at 256 KiB. */
class HttpFunctionNetwork : FunctionNetwork {
    override fun fetch(request: FetchRequest, timeoutMs: Long): FetchResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed here, so a 3xx comes back as its own status and headers.
            connection.instanceFollowRedirects = false
            connection.requestMethod = request.method
            connection.connectTimeout = timeoutMs.toInt()
            connection.readTimeout = timeoutMs.toInt()
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            request.body?.let { body ->
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // The status line's entry has a null key and is dropped. Names are lowercased and
            // repeated values are joined with ", "; if two names differ only in case, the later
            // one wins in toMap.
            val headers = connection.headerFields
                .filterKeys { it != null }
                .map { (name, values) -> name.lowercase(Locale.ROOT) to values.joinToString(", ") }
                .toMap()
            // Error statuses read errorStream, which can be null; the body is then null.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (out.size() < MAX_BODY_BYTES) {
                    // Each read asks for no more than the remaining allowance, so the body stops
                    // at exactly 256 KiB. For example, with 262,000 bytes held, at most 144 more
                    // are read.
                    val n = input.read(buffer, 0, minOf(buffer.size, MAX_BODY_BYTES - out.size()))
                    if (n < 0) break
                    out.write(buffer, 0, n)
                }
                out.toString(Charsets.UTF_8.name())
            }
            return FetchResponse(status, headers, body)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val MAX_BODY_BYTES = 256 * 1024
    }
}
