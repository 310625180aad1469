/*
 * A snapshot of one scope's check, built by PermissionRequester.checkStatus. toMap turns it into
 * string-keyed values, with the protection name in lowercase and the state as a camel-case word,
 * and adds a "permanent" flag derived from the state. The androidPermissions list is left out of
 * the map.
 */
package app.bridge.permission

data class PermissionStatus(
  val scope: String,
  val protection: PermissionProtection,
  val state: PermissionState,
  val granted: Boolean,
  val canAskAgain: Boolean,
  val androidPermissions: List<String>,
) {
  fun toMap(): Map<String, Any> {
    return mapOf(
      "scope" to scope,
      "protection" to protection.name.lowercase(),
      "state" to when (state) {
          PermissionState.GRANTED -> "granted"
          PermissionState.NOT_REQUIRED -> "notRequired"
          PermissionState.DENIED -> "denied"
          PermissionState.PERMANENTLY_DENIED -> "permanentlyDenied"
          PermissionState.UNKNOWN -> "unknown"
        },
      "granted" to granted,
      "permanent" to (state == PermissionState.PERMANENTLY_DENIED),
      "canAskAgain" to canAskAgain,
    )
  }
}
