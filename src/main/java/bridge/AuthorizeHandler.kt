/*
 * Handles the "authorize" call by checking the scope, mapping it through PermissionApis and asking
 * the container's permission layer for it; anything not granted fails with "auth deny".
 */
package bridge

import app.bridge.WebContainerState
import org.json.JSONObject

class AuthorizeHandler : ApiHandler {
    override val name: String = "authorize"
    override val category: String? = null
    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        val scope = params.optString("scope")
        require(scope.isNotBlank()) { "scope required" }
        val mapped = PermissionApis.mapScope(scope)
        require(PermissionApis.scopeMappings.any { it.second == mapped } || PermissionApis.scopeMappings.any { it.first == scope }) { "invalid scope" }
        // The album permission is always requested with the saveImage scene; otherwise a blank
        // scene becomes null.
        val scene = if (mapped == "album") "saveImage" else params.optString("scene").takeIf { it.isNotBlank() }
        val status = state.permissions.requestInternal(mapped, scene)
        require(status.granted) { "auth deny" }
        return emptyMap<String, Any?>()
    }
}
