/*
 * Downloads an APK over HTTPS and hands it to the system package installer, with helpers for the
 * unknown-sources settings screen, the install permission check and the running app's version
 * code. downloadFile checks the URL, follows redirects by hand and checks each hop again, then
 * streams the body to a ".part" file before moving it into place. installApk then exposes that
 * file through a FileProvider authority and starts an ACTION_VIEW for it.
 */
package aiapp.util

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.zenlavan.container.WebContainerActivity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object ApkInstaller {
    fun validateHttpsUrl(value: String?): String? {
        val raw = value?.trim()
        if (raw.isNullOrBlank()) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (!"https".equals(uri.scheme, ignoreCase = true)) return null
        if (uri.host.isNullOrBlank()) return null
        if (!uri.userInfo.isNullOrEmpty()) return null
        return raw
    }

    /**
     * Opens the per-app settings screen where the user can allow this package to install other
     * apps.
     */
    fun unknownSourcesIntent(activity: WebContainerActivity): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}")
        )

    fun getVersionCode(activity: WebContainerActivity): Long {
        val pkgInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // longVersionCode only exists from API 28, so older devices fall back to the int field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pkgInfo.longVersionCode else
            @Suppress("DEPRECATION") pkgInfo.versionCode.toLong()
    }

    fun canInstallPackages(activity: WebContainerActivity): Boolean =
        activity.packageManager.canRequestPackageInstalls()

    fun downloadFile(urlString: String, destination: File, onProgress: (Long, Long) -> Unit) {
        destination.parentFile?.mkdirs()
        // Writing to a sibling ".part" file keeps a half-finished download from ever sitting at
        // the destination path.
        val tmp = File(destination.parentFile, "${destination.name}.part")
        if (tmp.exists()) tmp.delete()
        var targetUrl = validateHttpsUrl(urlString) ?: throw IOException("insecure download url")
        // Each pass makes one connection, so a chain of four redirects plus a final 2xx succeeds,
        // and a fifth redirect ends the loop with "too many redirects".
        repeat(5) {
            val connection = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
                // Redirects are not followed automatically, so that each Location can be validated
                // as HTTPS below.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 30000
            }
            connection.connect()
            val code = connection.responseCode
            if (code in 300..399) {
                val location = connection.getHeaderField("Location") ?: throw IOException("redirect without location")
                connection.disconnect()
                val redirected = runCatching { URL(URL(targetUrl), location).toString() }.getOrNull()
                targetUrl = validateHttpsUrl(redirected) ?: throw IOException("insecure redirect")
                return@repeat
            }
            if (code !in 200..299) {
                connection.disconnect()
                throw IOException("download failed $code")
            }
            try {
                // This is -1 when the server sends no length, and the callback receives it as is.
                val total = connection.contentLengthLong
                connection.inputStream.use { input ->
                    tmp.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // Called after every chunk on the downloading thread with the running
                            // byte count.
                            onProgress(done, total)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            if (destination.exists()) destination.delete()
            // If the rename fails, the temp file is copied over the destination and then removed.
            if (!tmp.renameTo(destination)) {
                tmp.copyTo(destination, overwrite = true)
                tmp.delete()
            }
            return
        }
        throw IOException("too many redirects")
    }

    fun installApk(activity: WebContainerActivity, file: File) {
        // The authority must match a FileProvider declared for this package with the
        // ".aiapp.files" suffix, and the file must lie under its configured paths.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.aiapp.files",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI without file permissions of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }
}
