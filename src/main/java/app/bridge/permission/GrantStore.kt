/*
 * Builds the per-app preference keys that hold ability grants and removes all of one app's grants
 * at once.
 */
package app.bridge.permission

import android.app.Activity

/**
 * GrantStore — grant prefs 键格式 "grant_" + "$appId|" + abilityName（"|" 界定 appId 不与 abilityName 混淆）。
 * `revokeGrants` 删除 grant_{appId}| 前缀下的所有键，返回删除数量。
 */
internal object GrantStore {
    fun grantPrefix(applicationId: String) = "grant_${applicationId}|"
    /**
     * For example, grantKey("com.a", "camera") gives "grant_com.a|camera"; the "|" stops prefix
     * "grant_com.a|" from matching keys of app "com.ab".
     */
    fun grantKey(applicationId: String, name: String) = "${grantPrefix(applicationId)}$name"

    fun revokeGrants(activity: Activity, applicationId: String): Int {
        val prefs = activity.applicationContext.getSharedPreferences("capsule_ability_grant", Activity.MODE_PRIVATE)
        val prefix = grantPrefix(applicationId)
        val keysToRemove = prefs.all.keys.filter { it.startsWith(prefix) }
        // Returning early avoids opening an editor when there is nothing to remove.
        if (keysToRemove.isEmpty()) return 0
        val editor = prefs.edit()
        keysToRemove.forEach { editor.remove(it) }
        editor.apply()
        return keysToRemove.size
    }
}
