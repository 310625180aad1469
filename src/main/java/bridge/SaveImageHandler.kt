/*
 * Saves an image to the shared Pictures collection for saveImageToPhotosAlbum. It validates the
 * input, requests album permission, decodes a bitmap on the IO dispatcher from a data URI or a
 * file, then inserts a MediaStore row and writes the bitmap into it as JPEG at quality 90. It
 * returns null on success; any failure surfaces as an exception.
 */
package bridge

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.bridge.ImageDataUtil
import app.bridge.WebContainerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

class SaveImageHandler : ApiHandler {
  override val name = "saveImageToPhotosAlbum"
  override val category = "album"
  override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
    val filePath = json.optString("filePath")
    val dataUrl = json.optString("dataUrl")
    // A non-blank filePath, or a dataUrl beginning with data:image, is required; a blank filePath
    // with any other dataUrl fails here.
    require(filePath.isNotBlank() || dataUrl.startsWith("data:image")) { "filePath required" }
    state.permissions.request("album", "saveImage")
    val bitmap = withContext(Dispatchers.IO) {
      when {
        // A data URI may also arrive in filePath, and filePath takes precedence over dataUrl when
        // both are given.
        filePath.startsWith("data:image") -> ImageDataUtil.decodeDataUri(filePath)
        filePath.isNotBlank() -> BitmapFactory.decodeFile(MediaUtils.resolveImageFile(state, filePath).absolutePath)
        else -> ImageDataUtil.decodeDataUri(dataUrl)
      } ?: error("invalid image")
    }
    val resolver = state.requireActivity().contentResolver
    val fileName = "aiapp_${System.currentTimeMillis()}.jpg"
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
      put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
      // From Android 10 the relative path places the file under Pictures; older versions need an
      // absolute path in the DATA column, so the public directory is created first.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
      } else {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        dir.mkdirs()
        @Suppress("DEPRECATION")
        put(MediaStore.MediaColumns.DATA, File(dir, fileName).absolutePath)
      }
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("cannot insert media")
    // A null stream raises "cannot write media" instead of returning silently.
    resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } ?: error("cannot write media")
    return null
  }
}
