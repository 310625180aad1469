/*
 * Describes a scope's protection level, its Android permissions per scene, default prompt copy,
 * grant rule and per-scene copy overrides.
 */
package app.bridge.permission

data class PermissionScope(
  val id: String,
  val protection: PermissionProtection,
  val androidPermissions: (String?) -> Array<String>,
  val title: String,
  val message: String,
  val grantMode: GrantMode = GrantMode.ALL,
  val scenes: Map<String, Pair<String, String>> = emptyMap(),
)
