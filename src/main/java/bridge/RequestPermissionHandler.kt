/*
 * Turns a web page's permission request into a mapped scope and an optional scene, and returns the
 * map form of the permissions object's result.
 */
package bridge

import app.bridge.WebContainerState
import org.json.JSONObject

class RequestPermissionHandler : ApiHandler {
    override val name: String = "requestPermission"

    override suspend fun handle(state: WebContainerState, payload: JSONObject): Any? {
        val requestedScope: String = payload.optString("scope")
        // A blank result from mapScope is rejected, whatever scope the page asked for.
        val mappedScope: String = PermissionApis.mapScope(requestedScope)
        if (mappedScope.isBlank()) {
            throw IllegalArgumentException("scope required")
        }
        val permissions = state.permissions

        // A blank or missing scene is passed as null.
        val sceneValue: String = payload.optString("scene")
        val scene: String? = if (sceneValue.isBlank()) null else sceneValue
        return permissions.requestInternal(mappedScope, scene).toMap()
    }
}
