/*
 * Shows a modal permission dialog and suspends until the user continues (true) or declines or
 * dismisses it (false).
 */
package app.bridge.permission

import android.app.Dialog
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.zenlavan.container.R
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun showPermissionDialog(owner: PermissionRequester, title: String, message: String): Boolean {
    return suspendCancellableCoroutine<Boolean> { cont ->
        val dialog = Dialog(owner.activity, R.style.Theme_Capsule_PermissionDialog)
        dialog.setContentView(R.layout.dialog_permission)
        // A touch outside cancels the dialog, which the cancel listener turns into false.
        dialog.setCanceledOnTouchOutside(true)
        dialog.findViewById<TextView>(R.id.permission_title)!!.text = title
        dialog.findViewById<TextView>(R.id.permission_message)!!.text = message
        val resume = ResumeBoolAndDismiss(cont, dialog)
        dialog.findViewById<View>(R.id.permission_later)!!.setOnClickListener { resume.invoke(false) }
        dialog.findViewById<View>(R.id.permission_continue)!!.setOnClickListener { resume.invoke(true) }
        // The isActive check stops a button answer and a later cancel from both resuming.
        dialog.setOnCancelListener { if (cont.isActive) cont.resume(false) }
        dialog.show()
        // Width is set after show(); on a 1080-pixel-wide display the dialog is 864 pixels wide,
        // with height wrapping its content.
        dialog.window?.setLayout((owner.activity.resources.displayMetrics.widthPixels * 0.80f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        // Cancelling the coroutine dismisses the dialog.
        cont.invokeOnCancellation { dialog.dismiss() }
    }
}
