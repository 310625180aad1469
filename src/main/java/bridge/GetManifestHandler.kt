package bridge

import app.bridge.WebContainerState
import org.json.JSONObject

/**
 * ═══════════════════════════════════════════════════════════════
 * API：getManifest
 * ═══════════════════════════════════════════════════════════════
 * 返回当前应用清单中的元数据
 */
class GetManifestHandler : ApiHandler {
    override val name = "getManifest"
    override val category: String? = null
    
    /**
     * Fields are returned as they are on the bridge; permissions goes through toList so the map
     * holds a List whatever collection it starts as.
     */
    override suspend fun handle(state: WebContainerState, args: JSONObject): Any? {
        val m = state.bridge
        return mapOf(
            "applicationId" to m.applicationId,
            "name" to m.name,
            "version" to m.version,
            "versionCode" to m.versionCode,
            "description" to m.description,
            "permissions" to m.permissions.toList(),
            "minShellVersion" to m.minShellVersion,
            "privacyVersion" to m.privacyVersion
        )
    }
}
