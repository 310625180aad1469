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
     * Fields are returned as they are in the manifest; permissions goes through toList so the map
     * holds a List whatever collection it starts as.
     */
    override suspend fun handle(state: WebContainerState, args: JSONObject): Any? {
        val manifest = state.manifest
        return mapOf(
            "applicationId" to manifest.applicationId,
            "name" to manifest.name,
            "version" to manifest.version,
            "versionCode" to manifest.versionCode,
            "description" to manifest.description,
            "permissions" to manifest.permissions.toList(),
            "minShellVersion" to manifest.minShellVersion,
            "privacyVersion" to manifest.privacyVersion
        )
    }
}
