/*
 * Shows one image in a dialog for the "previewImage" call. It takes the image from "current" or
 * from the first entry of "urls". The image is decoded on the IO dispatcher, either from an inline
 * data:image URI or from a file that MediaUtils resolves. The ImageView and dialog are then built
 * on the callbacks' activity, and the call returns null without waiting for the dialog to close.
 */
package bridge

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import app.bridge.ImageDataUtil
import app.bridge.WebContainerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 预览图片：使用 AlertDialog + ImageView 展示，支持 data:image 内联数据与文件路径。
 */
class PreviewImageHandler : ApiHandler {
    override val name: String = "previewImage"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        // 获取 URL 列表和当前图片
        val urls = MediaUtils.toStringList(params.optJSONArray("urls"))
        // A blank or missing "current" falls back to the first url. An empty list gives an empty
        // string, which the next line rejects.
        val current = params.optString("current").ifBlank { urls.firstOrNull().orEmpty() }
        if (current.isBlank()) throw IllegalArgumentException("invalid url")

        // 解码图片
        val bitmap = withContext(Dispatchers.IO) {
            if (current.startsWith("data:image")) {
                // A decoder that returns null is turned into an "invalid image" error instead of
                // an empty dialog.
                ImageDataUtil.decodeDataUri(current) ?: throw IllegalStateException("invalid image")
            } else {
                val file = MediaUtils.resolveImageFile(state, current)
                BitmapFactory.decodeFile(file.absolutePath) ?: throw IllegalStateException("invalid image")
            }
        }

        // 显示预览对话框
        val callbacks = state.callbacks
        val imageView = ImageView(callbacks.activity).apply {
            setImageBitmap(bitmap)
            adjustViewBounds = true
            setPadding(24, 24, 24, 24)
        }
        AlertDialog.Builder(callbacks.activity)
            .setView(imageView)
            .setPositiveButton("关闭", null)
            .show()
        return null
    }
}
