/*
 * Maps a file path to a MIME type through a fixed extension table, with application/octet-stream
 * as the fallback; forFileName is a second entry point to the same lookup.
 */
package app.web

import java.util.Locale

/** MIME type of a served file, picked from its extension; unknown ones are application/octet-stream. */
object MimeTypes {
    private val byExtension = mapOf(
        "html" to "text/html", "htm" to "text/html", "js" to "text/javascript", "mjs" to "text/javascript",
        "css" to "text/css", "json" to "application/json", "svg" to "image/svg+xml", "wasm" to "application/wasm",
        "woff" to "font/woff", "woff2" to "font/woff2", "ttf" to "font/ttf", "otf" to "font/otf",
        "ico" to "image/x-icon", "txt" to "text/plain",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "webp" to "image/webp", "bmp" to "image/bmp", "heic" to "image/heic", "heif" to "image/heif",
        "mp4" to "video/mp4", "mov" to "video/quicktime", "webm" to "video/webm", "mkv" to "video/x-matroska",
        "3gp" to "video/3gpp", "m4v" to "video/x-m4v", "m4a" to "audio/mp4", "amr" to "audio/amr",
    )

    /**
     * Only the last path segment is examined, so a dot in a directory name is ignored, and the
     * extension is lower-cased with Locale.ROOT: "a/photo.JPG" gives image/jpeg, while
     * "a.b/readme" has no extension, becomes an empty key and falls back.
     */
    @JvmStatic
    fun mimeTypeOf(path: String): String =
        byExtension[path.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)]
            ?: "application/octet-stream"

    @JvmStatic
    fun forFileName(name: String): String = mimeTypeOf(name)
}
