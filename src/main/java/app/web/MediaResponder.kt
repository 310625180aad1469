package app.web

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object MediaResponder {
    /**
     * Maps a token to the canonical file it was registered with; the concurrent map lets
     * registration and lookup run on different threads without extra locking.
     */
    val fileTokens = ConcurrentHashMap<String, File>()
    /**
     * Maps a token to a trimmed content URI string that passed mediaStoreUriRegex.
     */
    val uriTokens = ConcurrentHashMap<String, String>()
    val mediaStoreUriRegex =
        Regex(
            """^content://media/[a-z0-9_-]+/(video|images)/media/\d+$""",
            RegexOption.IGNORE_CASE,
        )
    /**
     * Matches absolute paths under DCIM, Pictures, Movies, Download or Documents on the usual
     * shared-storage mount points, for example "/storage/emulated/0/DCIM/a.jpg".
     */
    val publicPathRegex =
        Regex(
            """^/(storage/emulated/\d+|storage/[A-Z0-9_-]+|sdcard|mnt/sdcard)/(DCIM|Pictures|Movies|Download|Documents)/.+""",
            RegexOption.IGNORE_CASE,
        )
    val mediaExtensions =
        setOf(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif",
            "mp4", "mov", "webm", "mkv", "3gp", "m4v",
        )

    /**
     * The token keeps the file's extension so the MIME type can later be derived from the token
     * alone, e.g. "Photo.JPG" gives "tok_" plus 16 hex characters plus ".jpg".
     */
    fun registerFileUrl(file: File, host: String): String {
        val canonical = file.canonicalFile
        val extension = canonical.extension.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(8)
        val suffix = if (extension.isNotEmpty()) ".$extension" else ""
        val token = "tok_${UUID.randomUUID().toString().replace("-", "").take(16)}$suffix"
        fileTokens[token] = canonical
        return buildMediaUrl(File(token), host)
    }

    /** Builds a public media URL from a file name or opaque token. */
    fun buildMediaUrl(file: File, host: String): String = "https://$host/media/${file.name}"
    /**
     * Throws IllegalArgumentException for any URI outside mediaStoreUriRegex. The whole name, not
     * just its extension, becomes the suffix after lowercasing and keeping letters and digits up
     * to 8 characters, so "clip.mp4" yields ".clipmp4".
     */
    fun registerUri(host: String, uri: String, name: String): String {
        val trimmed = uri.trim()
        require(trimmed.matches(mediaStoreUriRegex)) { "path not allowed" }
        val extension = name.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(8)
        val suffix = if (extension.isNotEmpty()) ".$extension" else ""
        val token = "tok_${UUID.randomUUID().toString().replace("-", "").take(16)}$suffix"
        uriTokens[token] = trimmed
        return buildMediaUrl(File(token), host)
    }

    @JvmStatic
    fun handleRequest(
        context: Context,
        url: String,
        rangeHeader: String?,
        origin: String?,
    ): WebResourceResponse {
        // Tokens are resolved in order: a registered file that still exists, then a registered
        // content URI, then a file in the internal media directory, otherwise 404.
        val token = extractToken(url, "unused") ?: return notFoundResponse()
        fileTokens[token]?.takeIf(File::isFile)?.let { return fileResponse(it, rangeHeader, origin) }
        uriTokens[token]?.let { return uriResponse(context, it, token, rangeHeader, origin) }
        findInternalFile(context, token)?.let { return fileResponse(it, rangeHeader, origin) }
        return notFoundResponse()
    }

    /** Resolves a media URL to a registered file or to a file inside the app's media directory. */
    fun resolveCachedFile(activity: Activity, url: String, host: String): File? {
        // A registered file wins; otherwise the token is resolved inside the media directory,
        // which mkdirs creates if absent.
        val token = extractToken(url, host) ?: return null
        fileTokens[token]?.takeIf(File::isFile)?.let { return it }
        val media = File(activity.filesDir, "media").apply { mkdirs() }.canonicalFile
        val candidate = File(media, token).canonicalFile
        return candidate.takeIf {
            // Comparing canonical paths against the directory plus a separator rejects tokens that
            // resolve outside the directory through symlinks.
            it.path.startsWith(media.path + File.separator) || it == media
        }?.takeIf(File::isFile)
    }

    /**
     * Accepts both the full host URL and a bare path, e.g. "/media/tok_ab.jpg?x=1#t" yields
     * "tok_ab.jpg".
     */
    fun extractToken(url: String, host: String): String? {
        val text = url.trim()
        val prefix =
            listOf("https://$host/media/", "/media/")
                .firstNotNullOfOrNull { p -> text.removePrefix(p).takeIf { text.startsWith(p) } }
                ?: return null
        // Rejecting slashes, backslashes and ".." keeps the token a single path segment, so it
        // cannot climb out of the media directory.
        return prefix
            .substringBefore('?')
            .substringBefore('#')
            .trimStart('/')
            .takeIf { token ->
                token.isNotEmpty() && !token.contains('/') && !token.contains('\\') && !token.contains("..")
            }
    }

    fun findInternalFile(context: Context, token: String): File? {
        // Unlike resolveCachedFile, the directory itself is never returned, because the candidate
        // must lie strictly below it.
        val media = File(context.filesDir, "media").apply { mkdirs() }.canonicalFile
        val candidate = File(media, token).canonicalFile
        return candidate
            .takeIf { it.path.startsWith(media.path + File.separator) && it.isFile }
    }

    /**
     * Checks isFile again because a registered file can be deleted between lookup and response.
     */
    fun fileResponse(
        file: File,
        rangeHeader: String?,
        origin: String?,
    ): WebResourceResponse {
        if (!file.isFile) return notFoundResponse()
        val mime = MimeTypes.forFileName(file.name)
        return buildResponse(
            mimeType = mime,
            length = file.length(),
            rangeHeader = rangeHeader,
            origin = origin,
            openFull = { openFileStream(file) },
            openRange = { start, len -> openRangeStream(file, start, len) },
        )
    }

    /**
     * The seek happens before wrapping, so the returned stream starts at the requested offset and
     * is limited to length bytes.
     */
    fun openRangeStream(file: File, start: Long, length: Long): InputStream =
        RandomAccessFile(file, "r").also { it.seek(start) }.let { raf ->
            LimitedFileInputStream(raf, length)
        }

    fun openDescriptorRange(
        pfd: ParcelFileDescriptor,
        start: Long,
        length: Long,
    ): InputStream {
        // Positioning the channel moves the descriptor's shared offset, so each range needs its
        // own seek before reading.
        val inputStream = FileInputStream(pfd.fileDescriptor)
        if (start > 0L) inputStream.channel.position(start)
        return ParcelFileStream(length, inputStream, pfd)
    }

    fun uriResponse(
        context: Context,
        uri: String,
        token: String,
        rangeHeader: String?,
        origin: String?,
    ): WebResourceResponse {
        // Any failure to open the URI, such as a removed item or a missing permission, becomes a
        // 404.
        val pfd =
            try {
                context.contentResolver.openFileDescriptor(Uri.parse(uri), "r")
            } catch (e: Exception) {
                null
            } ?: return notFoundResponse()
        val mime = MimeTypes.forFileName(token)
        // statSize can be negative when the size is unknown, in which case buildRangeResponse
        // ignores the Range header and sends the whole stream.
        val length = pfd.statSize
        return buildRangeResponse(
            mimeType = mime,
            length = length,
            rangeHeader = rangeHeader,
            origin = origin,
            openFull = { openDescriptorStream(pfd) },
            openRange = { start, len -> openDescriptorRange(pfd, start, len) },
            onRangeFailed = { closeDescriptor(pfd) },
        )
    }

    fun openDescriptorStream(pfd: ParcelFileDescriptor): InputStream =
        ParcelFileStream(
            null,
            FileInputStream(pfd.fileDescriptor),
            pfd,
        )

    fun closeDescriptor(pfd: ParcelFileDescriptor) {
        runCatching { pfd.close() }
    }

    fun buildResponse(
        mimeType: String,
        length: Long,
        rangeHeader: String?,
        origin: String?,
        openFull: () -> InputStream,
        openRange: (Long, Long) -> InputStream,
    ): WebResourceResponse = buildRangeResponse(mimeType, length, rangeHeader, origin, openFull, openRange)

    fun buildRangeResponse(
        mimeType: String,
        length: Long,
        rangeHeader: String?,
        origin: String?,
        openFull: () -> InputStream,
        openRange: (Long, Long) -> InputStream,
        onRangeFailed: () -> Unit = {},
    ): WebResourceResponse {
        // A blank Range header counts as absent.
        val range = rangeHeader?.takeIf(String::isNotBlank)
        if (range == null || length < 0L) {
            val stream = openFull()
            // Content-Length is sent only when the size is known; a negative length omits it.
            val declaredLength = length.takeIf { it >= 0L }
            val headers = declaredLength?.let { mapOf("Content-Length" to it.toString()) }.orEmpty()
            return WebResourceResponse(
                mimeType,
                Charsets.UTF_8.name(),
                200,
                "OK",
                withCorsHeaders(origin, headers),
                stream,
            )
        }
        val span =
            parseRange(range, length)
                ?: run {
                    onRangeFailed()
                    return rangeNotSatisfiedResponse(length, origin)
                }
        // For length 1000 and "bytes=500-2000" the span is 500..999, so 500 bytes are read and
        // Content-Range is "bytes 500-999/1000".
        val contentLength = span.endInclusive - span.start + 1L
        return partialResponse(
            mimeType,
            span,
            length,
            origin,
            openRange(span.start, contentLength),
        )
    }

    fun partialResponse(
        mimeType: String,
        span: ByteSpan,
        length: Long,
        origin: String?,
        stream: InputStream,
    ): WebResourceResponse {
        val headers =
            mapOf(
                "Content-Length" to (span.endInclusive - span.start + 1L).toString(),
                "Content-Range" to "bytes ${span.start}-${span.endInclusive}/$length",
            )
        return WebResourceResponse(
            mimeType,
            Charsets.UTF_8.name(),
            206,
            "Partial Content",
            withCorsHeaders(origin, headers),
            stream,
        )
    }

    fun rangeNotSatisfiedResponse(length: Long, origin: String?): WebResourceResponse =
        WebResourceResponse(
            "text/plain",
            Charsets.UTF_8.name(),
            416,
            "Range Not Satisfiable",
            withCorsHeaders(
                origin,
                mapOf("Content-Range" to "bytes */$length"),
            ),
            ByteArrayInputStream(ByteArray(0)),
        )

    fun notFoundResponse(): WebResourceResponse =
        WebResourceResponse(
            "text/plain",
            Charsets.UTF_8.name(),
            404,
            "Not Found",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
        )

    private fun parseRange(header: String, length: Long): ByteSpan? {
        // An empty or unknown-size resource can't satisfy any range, which leads to 416.
        if (length <= 0L) return null
        val value = header.trim()
        if (!value.startsWith("bytes=")) return null
        // Only the first range of a multi-range request is honored; later ones are dropped.
        val range = value.removePrefix("bytes=").substringBefore(',').trim()
        val dash = range.indexOf('-').takeIf { it >= 0 } ?: return null
        val startRaw = range.substring(0, dash).trim()
        val endRaw = range.substring(dash + 1).trim()
        val start =
            if (startRaw.isEmpty()) {
                // A suffix longer than the file starts at byte 0, e.g. "bytes=-2000" on 1000 bytes
                // gives 0..999, while "bytes=-200" gives 800..999.
                val suffix = endRaw.toLongOrNull() ?: return null
                if (suffix <= 0L) return null
                (length - suffix).coerceAtLeast(0L)
            } else {
                startRaw.toLongOrNull() ?: return null
            }
        // A start at or past the end, such as "bytes=1000-" on 1000 bytes, is unsatisfiable.
        if (start !in 0 until length) return null
        // A suffix range ("bytes=-N") always runs to the last byte.
        val end =
            if (startRaw.isEmpty() || endRaw.isEmpty()) {
                length - 1L
            } else {
                endRaw.toLongOrNull() ?: return null
            }
        if (end < start) return null
        // An end beyond the file is clamped to the last byte rather than rejected.
        return ByteSpan(start, end.coerceAtMost(length - 1L))
    }

    fun openFileStream(file: File): InputStream = FileInputStream(file)

    /**
     * Passes either through the regex on a slash-normalized path that avoids app-specific
     * directories, or by lying below one of the public directories that Environment reports.
     */
    fun isAllowedPath(file: File): Boolean {
        val path = file.path.replace('\\', '/')
        if (!path.contains(
                "/Android/data",
                ignoreCase = true,
            ) &&
            !path.contains("/Android/obb", ignoreCase = true) &&
            !path.contains("/data/data/") &&
            !path.contains("/data/user/") &&
            publicPathRegex.matches(path)
        ) {
            return true
        }
        val allowed =
            listOf(
                Environment.DIRECTORY_DCIM,
                Environment.DIRECTORY_PICTURES,
                Environment.DIRECTORY_MOVIES,
                Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_DOCUMENTS,
            )
        return allowed.any { directory ->
            val dir = Environment.getExternalStoragePublicDirectory(directory).canonicalFile
            file.path.startsWith(dir.path + File.separator)
        }
    }

    fun withCorsHeaders(origin: String?, headers: Map<String, String>): Map<String, String> {
        // Fixed defaults come first and caller headers are merged last, so a caller value for the
        // same key replaces the default.
        val merged = linkedMapOf(
            "Accept-Ranges" to "bytes",
            "Cache-Control" to "no-cache",
            "X-Content-Type-Options" to "nosniff",
        )
        val allowedOrigin = origin?.trim().orEmpty()
        // CORS headers appear only for a non-blank origin, which is echoed back as given, with
        // Vary set so caches keep per-origin copies apart.
        if (allowedOrigin.isNotEmpty()) {
            merged["Access-Control-Allow-Origin"] = allowedOrigin
            merged["Access-Control-Allow-Methods"] = "GET"
            merged["Access-Control-Allow-Headers"] = "*"
            merged["Vary"] = "Origin"
        }
        merged.putAll(headers)
        return merged
    }
}
