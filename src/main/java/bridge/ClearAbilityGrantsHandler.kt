/*
 * Asks GrantStore to revoke the ability grants stored for the running app's applicationId and
 * returns the count it reports.
 */
package bridge

import app.bridge.WebContainerState
import app.bridge.permission.GrantStore
import org.json.JSONObject

/**
 * ═══════════════════════════════════════════════════════════════
 * API：permission.clearAbilityGrants
 * ═══════════════════════════════════════════════════════════════
 * 清除当前应用的能力授权记录，返回清除的条数
 */
class ClearAbilityGrantsHandler : ApiHandler {
    override val name = "permission.clearAbilityGrants"
    override val category: String? = null
    
    override suspend fun handle(state: WebContainerState, args: JSONObject): Any? {
        // The activity serves as the Context that GrantStore is given.
        val activity = state.requireActivity()
        val appId = state.manifest.applicationId
        val cleared = GrantStore.revokeGrants(activity, appId)
        return mapOf("ok" to true, "cleared" to cleared)
    }
}
