/*
 * Shows the page's itemList as a tappable dialog list and suspends until a listener resumes the
 * continuation. The tap, negative-button and cancel listeners all get that same continuation, so
 * the result depends on how the dialog is closed.
 */
package bridge

import androidx.appcompat.app.AlertDialog
import app.bridge.WebContainerState
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

class ShowActionSheetHandler : ApiHandler {
    override val name: String = "showActionSheet"

    override suspend fun handle(state: WebContainerState, payload: JSONObject): Any? {
        // A missing or non-array itemList fails before any dialog is built.
        val itemList: JSONArray = payload.optJSONArray("itemList")
            ?: throw IllegalStateException("itemList required")
        // optString turns non-string entries into text, so the number 3 shows as "3".
        val items: List<String> = (0 until itemList.length()).map { index: Int ->
            itemList.optString(index)
        }
        return suspendCancellableCoroutine<Map<String, Int>> { continuation ->
            val builder = AlertDialog.Builder(state.requireActivity())
            // A blank title becomes null, so the dialog shows no title.
            builder.setTitle(payload.optString("title").ifBlank { null } as CharSequence?)
                .setItems(items.toTypedArray<CharSequence>(), DialogTapListener(continuation))
                .setNegativeButton("取消", DialogDismissListener(continuation))
                .setOnCancelListener(DialogCancelListener(continuation))
                .show()
        }
    }
}
