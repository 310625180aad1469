/*
 * Shows a native toast for showToast, replacing any toast still on screen.
 */
package bridge

import android.widget.Toast
import app.bridge.WebContainerState
import org.json.JSONObject

class ToastHandler : ApiHandler {
  override val name = "showToast"
  override val category: String? = null
  override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
    // title falls back to message; if both are blank, the call fails.
    val title = json.optString("title").ifBlank { json.optString("message") }
    require(title.isNotBlank()) { "title required" }
    val helper = state.callbacks
    // For example, duration 2000 gives LENGTH_LONG and 1500 gives LENGTH_SHORT.
    val duration = if (json.optString("icon") == "long" || json.optInt("duration", 0) > 1500) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    // Cancelling the stored toast first means rapid calls show only the latest one.
    helper.toast?.cancel()
    val toast = Toast.makeText(helper.activity, title, duration)
    helper.toast = toast
    toast.show()
    return null
  }
}
