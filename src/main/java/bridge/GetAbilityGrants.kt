/*
 * Lists this application's stored grants. It reads every entry in capsule_ability_grant, keeps the
 * keys that start with the applicationId's GrantStore prefix, drops non-string values and strips
 * the prefix. For example, prefix+"camera" with a string value becomes camera mapped to that
 * value, returned under grants.
 */
package bridge

import android.content.Context
import app.bridge.WebContainerState
import app.bridge.permission.GrantStore
import org.json.JSONObject

class GetAbilityGrants : ApiHandler {
    override val name: String = "permission.getAbilityGrants"
    override val category: String? = null

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any {
        val context = state.requireActivity()
        val applicationId = state.manifest.applicationId
        val prefix = GrantStore.grantPrefix(applicationId)
        val allGrants = context.applicationContext
            .getSharedPreferences("capsule_ability_grant", Context.MODE_PRIVATE)
            .all
        val scoped = allGrants.filterKeys { it.startsWith(prefix) }
        val response = scoped.mapNotNull { (key, value) ->
            val scope = value as? String ?: return@mapNotNull null
            key.removePrefix(prefix) to scope
        }.toMap()
        return mapOf("grants" to response)
    }
}
