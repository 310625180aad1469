/*
 * Decodes the Base64 text after a data URI's first comma into a Bitmap, returning null when there
 * is no comma, the Base64 is bad or the image cannot be decoded.
 */
package app.bridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object ImageDataUtil {
    fun decodeDataUri(dataUri: String): Bitmap? {
        val comma = dataUri.indexOf(',')
        if (comma < 0) {
            return null
        }
        return try {
            val bytes = Base64.decode(dataUri.substring(comma + 1), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }
}
