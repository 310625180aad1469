/*
 * Serves WebView asset-loader requests either from a bundle directory, where a file must be listed
 * in the digest map and match its sha256, or from the app's assets under assetRoot. handle
 * normalizes and filters the path, openStream picks the source, and the response carries a MIME
 * type from MimeTypes, cache and nosniff headers, and for HTML the given Content-Security-Policy.
 * Any rejection or error becomes an empty 404.
 */
package app.web

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.zenlavan.bundlekit.BundleCrypto
import com.zenlavan.container.WebContainerActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

/**
 * 为 WebViewAssetLoader 提供 bundle 目录或 assets 中的资源；bundle 文件需通过 sha256 校验。
 */
internal class BundleAssetHandler(
    private val activity: WebContainerActivity,
    private val assetRoot: String,
    private val bundleDir: File?,
    private val digests: Map<String, String>,
    private val contentSecurityPolicy: String
) : WebViewAssetLoader.PathHandler {

    override fun handle(path: String): WebResourceResponse? {
        // Backslashes become forward slashes so the checks below see only one separator style.
        val p = path.trimStart('/').replace("\\", "/")
        // Rejects any ".." sequence and any segment that starts with a dot.
        if (p.contains("..") || p.startsWith(".") || p.contains("/.")) {
            return notFound()
        }
        // The root path and the manifest files are refused before openStream, even when they
        // appear in digests.
        if (p.equals("", ignoreCase = true) ||
            p.equals("manifest.json", ignoreCase = true) ||
            p.equals("manifest.sig", ignoreCase = true)
        ) {
            return notFound()
        }
        var input: InputStream? = null
        return try {
            input = openStream(p) ?: return notFound()
            val mime = MimeTypes.mimeTypeOf(p)
            // Bundle files are sent with no-cache, while assets may be cached for one day (86400
            // seconds).
            val cache = if (bundleDir != null) "no-cache" else "public, max-age=86400"
            val headers = linkedMapOf(
                "Cache-Control" to cache,
                "X-Content-Type-Options" to "nosniff"
            )
            if (mime.startsWith("text/html")) {
                headers["Content-Security-Policy"] = contentSecurityPolicy
            }
            WebResourceResponse(mime, "UTF-8", 200, "OK", headers, input)
        } catch (e: Exception) {
            // No response took the stream over, so it is closed here.
            input?.close()
            notFound()
        }
    }

    /** 按相对路径打开资源流；bundle 模式下找不到或校验失败返回 null */
    private fun openStream(relative: String): InputStream? {
        val dir = bundleDir
        if (dir != null) {
            // Bundle 模式：sha256 命中才放行
            val expected = digests[relative] ?: return null
            // canonicalFile resolves symlinks and relative segments, and the next check requires
            // the result to lie inside dir.
            val f = File(dir, relative).canonicalFile
            if (!f.path.startsWith(dir.canonicalPath + File.separator) && f != dir.canonicalFile) return null
            if (!f.isFile) return null
            // The whole file is read into memory, so the bytes that are hashed are the same bytes
            // that are served.
            val bytes = f.readBytes()
            if (!BundleCrypto.sha256Hex(bytes).equals(expected, ignoreCase = true)) return null
            return bytes.inputStream()
        }
        // 无 bundle 目录时从 assets 读取
        return activity.assets.open("$assetRoot/$relative")
    }

    private companion object {
        /**
         * Each call builds a new empty stream, because a response consumes its stream.
         */
        fun notFound(): WebResourceResponse {
            return WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not Found",
                mapOf(), ByteArrayInputStream(ByteArray(0))
            )
        }
    }
}
