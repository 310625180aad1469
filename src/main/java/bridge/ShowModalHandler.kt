/*
 * Shows a native alert dialog and suspends until the user answers it. The confirm button, the
 * optional cancel button and the dialog's cancel listener each get a listener that holds the
 * continuation. If the coroutine is cancelled, the open dialog is handed to
 * DismissOnErrorCallback.
 */
package bridge

import androidx.appcompat.app.AlertDialog
import app.bridge.WebContainerState
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * ═══════════════════════════════════════════════════════════════
 * 功能 API：showModal - 显示原生弹窗
 * ═══════════════════════════════════════════════════════════════
 *
 * 使用安卓原生 AlertDialog，显示标题、内容、确定/取消按钮。
 * 取消按钮是否显示由 showCancel 控制（默认显示）。
 */
class ShowModalHandler : ApiHandler {
    override val name = "showModal"
    override val category: String? = null  // 无需系统权限

    override suspend fun handle(state: WebContainerState, args: JSONObject): Any? {
        // If title is missing, the app's manifest name is used; the other texts fall back to the
        // defaults shown.
        val title = args.optString("title", state.manifest.name)
        val content = args.optString("content", "")
        val confirmText = args.optString("confirmText", "确定")
        val cancelText = args.optString("cancelText", "取消")
        val showCancel = args.optBoolean("showCancel", true)

        return suspendCancellableCoroutine { cont ->
            val builder = AlertDialog.Builder(state.requireActivity())
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(confirmText, ConfirmClickListener(cont))

            if (showCancel) {
                builder.setNegativeButton(cancelText, CancelClickListener(cont))
            }

            // A back press cancels the dialog, and that is reported through
            // DialogCancelResultListener, separately from the cancel button.
            val dialog = builder.setOnCancelListener(DialogCancelResultListener(cont)).create()

            dialog.show()

            // The callback is registered after show, so it always has a dialog that has already
            // been displayed.
            cont.invokeOnCancellation(DismissOnErrorCallback(dialog))
        }
    }
}
