/*
 * Sets the AppLog user unique id from user_unique_id, or from userId when that key is absent,
 * falling back to AnalyticsManager.userUniqueId when the chosen value is null or blank.
 */
package bridge

import android.util.Log
import app.analytics.AnalyticsManager
import app.bridge.WebContainerState
import com.bytedance.applog.AppLog
import bridge.JsonUtils.optNonBlankString
import org.json.JSONObject

class SetAnalyticsUserId : ApiHandler {
    override val name: String = "setAnalyticsUserId"
    override val category: String? = "analytics"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any {
        val hasUniqueId = params.has("user_unique_id")
        val uniqueId = optNonBlankString("user_unique_id", params)
        val userId = optNonBlankString("userId", params)
        // Both keys may be sent only if their read values agree. For example, "a" with "b" throws,
        // while "a" with "a" passes.
        require(
            !hasUniqueId || !params.has("userId") || uniqueId == userId
        ) { "user_unique_id and userId must match when both are provided" }
        val value = if (hasUniqueId) uniqueId else userId

        val accepted = if (!AnalyticsManager.started) {
            false
        } else {
            try {
                // The blank check runs again here, so any null or blank choice uses the stored id.
                AppLog.setUserUniqueID((value ?: "").ifBlank { null } ?: AnalyticsManager.userUniqueId)
                true
            } catch (error: Throwable) {
                Log.w("Capsule/Analytics", "set analytics user failed", error)
                false
            }
        }

        return mapOf("accepted" to accepted)
    }
}
