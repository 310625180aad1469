/*
 * MediaUtils turns web-side requests into validated native values and turns media sources into
 * files or virtual-host URLs. The parse functions check JSON options in a fixed order and throw
 * IllegalArgumentException at the first bad field. The source resolvers, resolveImageFile and
 * prepareSource, accept content, file and plain-path sources, and resolveImageFile also accepts
 * data and https sources. Plain paths are canonicalised and must pass MediaResponder.isAllowedPath
 * before use. Content copied by copyUriToFile lands under filesDir/media, which is the only tree
 * toVirtualPath maps back to a URL; queryVideos reads MediaStore directly. The audioRecorder field
 * is the one piece of shared mutable state.
 */
package bridge

import android.app.Activity
import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.bridge.ImageDataUtil
import app.bridge.WebContainerState
import app.web.MediaResponder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object MediaUtils {
    @JvmField
    var audioRecorder: AudioRecorder? = null

    /**
     * A whitelist of sample rates for parseAudioOptions; a rate that lies between two listed
     * values, such as 40000, is still rejected.
     */
    private val SUPPORTED_SAMPLE_RATES = setOf(
        8000,
        11025,
        12000,
        16000,
        22050,
        24000,
        32000,
        44100,
        48000,
    )

    /**
     * Used only by isVideoSource; getMediaType keeps its own list, which has avi but not m4v, so
     * the two functions can classify the same name differently.
     */
    private val VIDEO_EXTENSIONS = setOf("mp4", "mov", "webm", "mkv", "3gp", "m4v")

    internal fun parseAudioOptions(json: JSONObject): AudioRecordRequest {
        val format = json.optString("format", "aac").trim().lowercase(Locale.ROOT)
        if (format != "aac" && format != "amr") {
            throw IllegalArgumentException("invalid format")
        }

        // "duration" is read as milliseconds, while "maxDuration" is read as seconds and scaled:
        // maxDuration 90 gives 90000 ms, and with neither key present the result is 60000 ms. A
        // non-numeric "duration" makes optInt return 0, which then fails the range check.
        val durationMs = if (json.has("duration")) {
            json.optInt("duration")
        } else {
            json.optInt("maxDuration", 60) * 1000
        }
        // The accepted range is 1 second to 10 minutes in milliseconds, so maxDuration 601 becomes
        // 601000 and is rejected.
        if (durationMs !in 1000..600000) {
            throw IllegalArgumentException("invalid duration")
        }

        val channels = json.optInt("numberOfChannels", 1)
        if (channels != 1 && channels != 2) {
            throw IllegalArgumentException("invalid numberOfChannels")
        }

        // The default rate depends on the format. The amr rule below runs after the whitelist
        // check, so an amr request at 16000 passes the whitelist but still fails.
        val sampleRate = json.optInt("sampleRate", if (format == "amr") 8000 else 44100)
        if (sampleRate !in SUPPORTED_SAMPLE_RATES) {
            throw IllegalArgumentException("invalid sampleRate")
        }
        if (format == "amr" && (sampleRate != 8000 || channels != 1)) {
            throw IllegalArgumentException("amr only supports 8000Hz mono")
        }

        // The default bit rate is picked by format and channel count: amr gives 12200, stereo aac
        // gives 128000 and mono aac gives 96000. Any explicit value must then fall within
        // 8000..320000.
        val bitRate = json.optInt(
            "encodeBitRate",
            when {
                format == "amr" -> 12200
                channels == 2 -> 128000
                else -> 96000
            },
        )
        if (bitRate !in 8000..320000) {
            throw IllegalArgumentException("invalid encodeBitRate")
        }

        // aac output is stored with the m4a extension; only amr keeps its format name as the
        // extension.
        return AudioRecordRequest(
            durationMs = durationMs,
            format = format,
            sampleRate = sampleRate,
            channels = channels,
            bitRate = bitRate,
            extension = if (format == "amr") "amr" else "m4a",
        )
    }

    /**
     * Here maxDuration is in seconds (1..600), unlike the millisecond result of parseAudioOptions.
     * The request is built positionally as duration, front-camera flag, then compressed, which
     * defaults to true.
     */
    internal fun parseVideoOptions(json: JSONObject): VideoRecordRequest {
        val duration = json.optInt("maxDuration", 60)
        if (duration !in 1..600) {
            throw IllegalArgumentException("invalid maxDuration")
        }
        val camera = json.optString("camera", "back").trim().lowercase(Locale.ROOT)
        if (camera != "back" && camera != "front") {
            throw IllegalArgumentException("invalid camera")
        }
        return VideoRecordRequest(
            duration,
            camera == "front",
            json.optBoolean("compressed", true),
        )
    }

    /**
     * A missing or unparsable metadata key becomes 0, so audio-only files report width and height
     * 0. Duration arrives in milliseconds and is divided into seconds: 2500 becomes 2.5. The
     * retriever is released in finally even when setDataSource throws, and that exception still
     * reaches the caller.
     */
    internal fun readMediaMetadata(file: File): MutableMap<String, Any> {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDoubleOrNull()
                ?: 0.0
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull()
                ?: 0
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull()
                ?: 0
            return mutableMapOf(
                "duration" to duration / 1000.0,
                "width" to width,
                "height" to height,
                "size" to file.length(),
            )
        } finally {
            retriever.release()
        }
    }

    internal fun resolveImageFile(state: WebContainerState, source: String): File {
        val activity = state.requireActivity()
        // A source that MediaResponder already maps to a cached file is returned first. A source
        // that carries a token for this virtual host but has no cached file fails here rather than
        // falling through to be treated as a filesystem path.
        MediaResponder.resolveCachedFile(activity, source, state.config.virtualHost)?.let { return it }
        val token = MediaResponder.extractToken(source, state.config.virtualHost)
        if (token != null) {
            throw IllegalStateException("src not found")
        }
        // Decoded and downloaded images go to cacheDir/imageinfo, outside filesDir/media, so
        // toVirtualPath returns their absolute path rather than a URL.
        val tempDir = File(activity.cacheDir, "imageinfo")
        tempDir.mkdirs()

        if (source.startsWith("data:image")) {
            // The data URI is decoded to a Bitmap and re-encoded as JPEG at quality 90, so the
            // original encoding, such as PNG transparency, is not preserved.
            val bitmap = ImageDataUtil.decodeDataUri(source)
                ?: throw IllegalStateException("invalid image")
            val file = File(tempDir, "img_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
            }
            return file
        }

        // Only https is downloaded; an http source falls through to the path branch and fails the
        // isFile check. The downloaded file has no extension, and an error status makes
        // HttpURLConnection.inputStream throw, with disconnect still running in finally.
        if (source.startsWith("https://")) {
            val file = File(tempDir, "img_${System.currentTimeMillis()}")
            val connection = URL(source).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            try {
                connection.inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
            } finally {
                connection.disconnect()
            }
            return file
        }

        if (source.startsWith("content://")) {
            return copyUriToFile(activity, Uri.parse(source), "img")
        }

        // A file URI is reduced to its decoded path. The result is canonicalised so that the
        // allow-list check sees the real location after symlinks and ".." segments are resolved.
        val path = if (source.startsWith("file://")) {
            Uri.parse(source).path ?: throw IllegalStateException("invalid src")
        } else {
            source
        }
        val file = File(path).canonicalFile
        if (!file.isFile) {
            throw IllegalArgumentException("src not found")
        }
        if (!MediaResponder.isAllowedPath(file)) {
            throw IllegalArgumentException("path not allowed")
        }
        return file
    }

    @JvmStatic
    fun getRecordingInfo(virtualHost: String, recording: AudioRecording): MutableMap<String, Any> {
        val file = recording.file
        val retriever = MediaMetadataRetriever()
        val info = try {
            retriever.setDataSource(file.absolutePath)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDoubleOrNull()
                ?: 0.0
            mutableMapOf<String, Any>(
                "duration" to duration / 1000.0,
                "size" to file.length(),
            )
        } finally {
            retriever.release()
        }
        info["tempFilePath"] = MediaResponder.buildMediaUrl(file, virtualHost)
        return info
    }

    /**
     * A MIME prefix wins over the name. With no usable MIME, "photo.HEIC" gives "image", "a.mp3"
     * gives "file", and a name without a dot gives an empty extension and so "file".
     */
    internal fun getMediaType(mimeType: String?, name: String): String {
        val mime = mimeType.orEmpty()
        if (mime.startsWith("image/")) return "image"
        if (mime.startsWith("video/")) return "video"
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (ext) {
            "jpg", "jpeg", "png", "gif", "webp", "heic", "bmp" -> "image"
            "mp4", "mov", "webm", "mkv", "avi", "3gp" -> "video"
            else -> "file"
        }
    }

    /**
     * The UUID in the name keeps repeated copies of the same Uri from overwriting each other. A
     * null stream from the resolver throws before any output file is opened.
     */
    internal fun copyUriToFile(activity: Activity, uri: Uri, prefix: String, fileName: String? = null): File {
        val outDir = File(activity.filesDir, "media")
        outDir.mkdirs()
        val extension = getUriExtension(activity, uri, fileName)
        val outFile = File(outDir, "${prefix}_${UUID.randomUUID()}$extension")
        activity.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        } ?: throw IllegalStateException("cannot open selected file")
        return outFile
    }

    /**
     * Extension sources are tried in order: the given fileName, the Uri's last path segment, then
     * the resolver's MIME type. Any candidate that is blank or longer than 8 characters is
     * skipped. "report.PDF" gives ".pdf", a content URI ending in 1234 with type image/png gives
     * ".png", and an unknown type gives "".
     */
    internal fun getUriExtension(activity: Activity, uri: Uri, fileName: String? = null): String {
        val ext = fileName
            ?.substringAfterLast('.', "")
            ?.takeIf { it.isNotBlank() && it.length <= 8 }
            ?: uri.lastPathSegment
                ?.substringAfterLast('.', "")
                ?.takeIf { it.isNotBlank() && it.length <= 8 }
        if (!ext.isNullOrBlank()) {
            return ".${ext.lowercase(Locale.ROOT)}"
        }
        val type = activity.contentResolver.getType(uri) ?: return ""
        val mapped = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
        return if (mapped.isNullOrBlank()) "" else ".$mapped"
    }

    internal fun toVirtualPath(state: WebContainerState, file: File): String {
        val mediaDir = File(state.requireActivity().filesDir, "media")
        // The media directory is created so that canonicalFile resolves against a real directory.
        // The separator appended to the root keeps a sibling such as filesDir/media2 from counting
        // as inside it.
        mediaDir.mkdirs()
        val root = mediaDir.canonicalFile
        val target = file.canonicalFile
        if (target.path.startsWith(root.path + File.separator)) {
            return MediaResponder.buildMediaUrl(target, state.config.virtualHost)
        }
        return target.absolutePath
    }

    internal fun getImageFormat(file: File, mimeType: String?): String {
        // "image/png" gives "png". A MIME type without the image/ prefix yields "" here and falls
        // back to the file extension, and a file with no extension gives "unknown".
        val mime = mimeType.orEmpty().substringAfter("image/", "")
        if (mime.isNotBlank()) return mime
        return file.extension.lowercase(Locale.ROOT).ifBlank { "unknown" }
    }

    /**
     * EXIF orientation codes are mapped to direction names. A normal, missing or unrecognised tag,
     * or any failure reading the file, gives "up".
     */
    internal fun getExifOrientation(file: File): String {
        return try {
            val exif = ExifInterface(file.absolutePath)
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> "right"
                ExifInterface.ORIENTATION_ROTATE_180 -> "down"
                ExifInterface.ORIENTATION_ROTATE_270 -> "left"
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> "up-mirrored"
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> "down-mirrored"
                ExifInterface.ORIENTATION_TRANSPOSE -> "left-mirrored"
                ExifInterface.ORIENTATION_TRANSVERSE -> "right-mirrored"
                else -> "up"
            }
        } catch (_: Exception) {
            "up"
        }
    }

    /**
     * A null array gives an empty list. Blank entries are dropped, and non-string elements are
     * kept in their optString text form.
     */
    internal fun toStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val result = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val value = array.optString(index)
            if (value.isNotBlank()) {
                result.add(value)
            }
        }
        return result
    }

    internal fun isVideoSource(source: String): Boolean {
        val uri = source.trim()
        // A MediaStore URI counts as video only when its path contains /video/media/. Other
        // sources are judged by the text after the last dot, with query and fragment cut off:
        // "clip.MP4?t=3" gives "mp4".
        if (MediaResponder.mediaStoreUriRegex.matches(uri) &&
            uri.contains("/video/media/", ignoreCase = true)
        ) {
            return true
        }
        val ext = uri.substringAfterLast('.', "").substringBefore('?').substringBefore('#')
            .lowercase(Locale.ROOT)
        return ext in VIDEO_EXTENSIONS
    }

    internal fun prepareSource(state: WebContainerState, source: String): ResolvedMedia {
        val uri = source.trim()
        // A MediaStore URI is registered by URI with a guessed extension. Anything else is treated
        // as a local file path that must exist, be allowed and have a supported extension.
        if (MediaResponder.mediaStoreUriRegex.matches(uri)) {
            val parsed = Uri.parse(uri)
            val resolver = state.requireActivity().contentResolver
            var extension = resolver.getType(parsed)
                ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
                ?.lowercase(Locale.ROOT)
                .orEmpty()
            // When the MIME lookup gives nothing usable, the display name's suffix is tried. If
            // that also fails, the extension is guessed from whether the URI mentions /video/:
            // "mp4" if it does, otherwise "jpg".
            if (extension.isBlank() || extension.length > 8) {
                extension = resolver.query(
                    parsed,
                    arrayOf(android.provider.MediaStore.MediaColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(0)
                    } else {
                        null
                    }
                }
                    ?.substringAfterLast('.', "")
                    ?.lowercase(Locale.ROOT)
                    .orEmpty()
                if (extension.isBlank() || extension.length > 8 || extension.contains('/')) {
                    extension = if (uri.contains("/video/", ignoreCase = true)) "mp4" else "jpg"
                }
            }
            // Opening the descriptor checks that the content is readable.
            resolver.openFileDescriptor(parsed, "r")?.use { }
                ?: throw IllegalStateException("path not found")
            // path keeps the original content URI string, while url is whatever
            // MediaResponder.registerUri issues for it.
            return ResolvedMedia(
                path = uri,
                url = MediaResponder.registerUri(
                    state.config.virtualHost,
                    uri,
                    extension,
                ),
            )
        }

        val path = uri.removePrefix("file://")
        if (path.isBlank()) {
            throw IllegalArgumentException("path required")
        }
        val file = File(path).canonicalFile
        if (!file.isFile) {
            throw IllegalArgumentException("path not found")
        }
        if (!MediaResponder.isAllowedPath(file)) {
            throw IllegalArgumentException("path not allowed")
        }
        val extension = file.extension.lowercase(Locale.ROOT)
        // The file must also have an extension that MediaResponder.mediaExtensions lists; a file
        // with no extension gives "" and is rejected.
        if (extension !in MediaResponder.mediaExtensions) {
            throw IllegalArgumentException("unsupported type")
        }
        // Opening the stream checks that the file is readable.
        FileInputStream(file).use { }
        return ResolvedMedia(
            path = file.absolutePath,
            url = MediaResponder.registerFileUrl(file, state.config.virtualHost),
        )
    }

    internal fun queryVideos(
        activity: Activity,
        limit: Int,
        includePaths: Boolean,
    ): ArrayList<Map<String, Any>> {
        val resolver = activity.contentResolver
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = mutableListOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.DATE_ADDED,
        )
        // The path columns are requested only when includePaths is set. Otherwise getColumnIndex
        // returns -1 for them below, which resolveVideoPath treats as absent.
        if (includePaths) {
            projection.add(MediaStore.Video.Media.DATA)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                projection.add(MediaStore.Video.Media.RELATIVE_PATH)
            }
        }
        // From Android Q, rows still being written (IS_PENDING=1) are excluded; older versions
        // apply no filter.
        val selection = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            "${MediaStore.Video.Media.IS_PENDING}=0"
        } else {
            null
        }

        val videos = arrayListOf<Map<String, Any>>()
        resolver.query(
            collection,
            projection.toTypedArray(),
            selection,
            null,
            "${MediaStore.Video.Media.DATE_ADDED} DESC",
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)
            val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
            val dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
            val relativePathColumn = cursor.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH)

            // Rows come newest first by DATE_ADDED, and the loop stops once limit entries are
            // collected, so a limit of 0 or less yields an empty list.
            while (cursor.moveToNext() && videos.size < limit) {
                val id = cursor.getLong(idColumn)
                // A blank display name is replaced by a fixed fallback label, which is also the
                // name resolveVideoPath joins onto RELATIVE_PATH.
                val name = cursor.getString(nameColumn).orEmpty().trim().ifBlank { "视频" }
                videos.add(
                    linkedMapOf<String, Any>(
                        "name" to name,
                        "contentUri" to ContentUris.withAppendedId(collection, id).toString(),
                        "duration" to cursor.getLong(durationColumn) / 1000.0,
                        "size" to cursor.getLong(sizeColumn),
                        "width" to cursor.getInt(widthColumn),
                        "height" to cursor.getInt(heightColumn),
                        "dateAdded" to cursor.getLong(dateColumn),
                    ).also { payload ->
                        resolveVideoPath(cursor, dataColumn, relativePathColumn, name).takeIf { it.isNotBlank() }?.let {
                            payload["path"] = it
                        }
                    },
                )
            }
        }
        return videos
    }

    /**
     * The DATA column is preferred. Otherwise the path is rebuilt from the external storage root,
     * RELATIVE_PATH and the display name: "Movies/Clips/" with "a.mp4" gives
     * <root>/Movies/Clips/a.mp4, and trimEnd avoids a doubled slash. An empty string means no path
     * could be formed.
     */
    internal fun resolveVideoPath(
        cursor: Cursor,
        dataColumn: Int,
        relativePathColumn: Int,
        displayName: String,
    ): String {
        if (dataColumn >= 0) {
            val directPath = cursor.getString(dataColumn).orEmpty().trim()
            if (directPath.isNotEmpty()) {
                return directPath
            }
        }
        if (relativePathColumn >= 0 && displayName.isNotBlank()) {
            val relativePath = cursor.getString(relativePathColumn).orEmpty().trim()
            if (relativePath.isNotEmpty()) {
                return File(Environment.getExternalStorageDirectory(), relativePath.trimEnd('/') + "/" + displayName).path
            }
        }
        return ""
    }
}
