/*
 * Builds the permission handlers and the scope-to-capability table that mapScope and
 * buildAuthSettings both read.
 */
package bridge

import app.bridge.WebContainerState

/** 七个 API 的统一注册处。 */
object PermissionApis {

    fun createApis(): List<ApiHandler> = listOf(
        GetSettingHandler(),
        OpenAppSettingsHandler("openSetting", ::openSetting),
        OpenAppSettingsHandler("openAppAuthorizeSetting", ::openAppAuthorizeSetting),
        OpenAppSettingsHandler("openPermissionSettings", ::openPermissionSettings),
        AuthorizeHandler(),
        RequestPermissionHandler(),
        GetPermissionStatusHandler(),
    )

    /**
     * List order fixes the key order of the buildAuthSettings output.
     */
    internal val scopeMappings = listOf(
        "scope.camera" to "camera",
        "scope.record" to "record",
        "scope.userLocation" to "location",
        "scope.addPhoneContact" to "contact",
        "scope.bluetooth" to "bluetooth",
        "scope.writePhotosAlbum" to "album",
    )

    @JvmStatic
    fun mapScope(scope: String): String =
        scopeMappings.firstOrNull { it.first == scope.trim() }?.second ?: scope.trim()

    @JvmStatic
    fun buildAuthSettings(state: WebContainerState): LinkedHashMap<String, Any?> {
        val authSetting = linkedMapOf<String, Any?>()
        for ((scope, capability) in scopeMappings) {
            // Album is checked with saveImage as the second argument; every other capability
            // passes null.
            val status = state.permissions.checkStatus(capability, if (capability == "album") "saveImage" else null)
            authSetting[scope] = status.granted
        }
        return authSetting
    }

    internal fun openSetting(state: WebContainerState): Any = mapOf("authSetting" to buildAuthSettings(state))

    internal fun openAppAuthorizeSetting(state: WebContainerState): Any? = null

    internal fun openPermissionSettings(state: WebContainerState): Any = mapOf("ok" to true)
}
