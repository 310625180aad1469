/*
 * Checks and requests Android runtime permissions for named scopes, and the mutex lets only one
 * request flow run at a time. checkStatus maps a scope and scene to Android permissions and
 * reports GRANTED, DENIED, PERMANENTLY_DENIED, NOT_REQUIRED or UNKNOWN, using an "asked" flag per
 * permission set kept in shared preferences. requestInternal requires privacy consent, then shows
 * an explanatory dialog if the set was asked before, possibly opening app settings. Otherwise it
 * launches the system prompt through PermissionLauncher and re-checks. request wraps
 * requestInternal and turns a still-denied dangerous scope into CancelException.
 */
package app.bridge.permission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import aiapp.util.AiAppManifest
import aiapp.util.PrivacyAgreement
import app.bridge.CancelException
import app.bridge.PrivacyConsentException
import com.zenlavan.container.WebContainerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PermissionRequester(
  @JvmField val activity: WebContainerActivity,
  private val launcher: PermissionLauncher,
  private val manifest: AiAppManifest,
) {
  /**
   * Holds one boolean per sorted permission set, which checkStatus uses to tell a first request
   * from a permanent denial.
   */
  private val prefs = activity.getSharedPreferences("capsule_permission_asked", Context.MODE_PRIVATE)
  private val mutex = Mutex()

  /**
   * Non-dangerous and unknown scopes are returned as they are, even when not granted, and only a
   * dangerous scope that stays ungranted throws.
   */
  suspend fun request(scope: String, scene: String?): PermissionStatus {
    val status = requestInternal(scope, scene)
    if (status.protection == PermissionProtection.DANGEROUS && !status.granted) throw CancelException()
    return status
  }

  internal suspend fun requestInternal(scope: String, scene: String?): PermissionStatus = mutex.withLock {
    val status = checkStatus(scope, scene)
    logState(scope, scene, "check", status)
    // Unknown scopes return before PermissionScopes.getScope and before the consent check.
    if (status.state == PermissionState.UNKNOWN) return status
    if (status.granted || status.state == PermissionState.NOT_REQUIRED) return status
    if (!PrivacyAgreement.isAgreed(activity, manifest)) throw PrivacyConsentException()
    val spec = PermissionScopes.getScope(scope)
    // A scene-specific title and message win, otherwise the scope's defaults are used; a null or
    // blank scene looks up the empty key.
    val copy = spec.scenes[scene?.trim().orEmpty()] ?: spec.title to spec.message
    val permissions = spec.androidPermissions(scene)
    val asked = prefs.getBoolean(key(permissions), false)
    if (asked) {
      // The dialog must run on the main thread, and immediate dispatch avoids a re-post when the
      // caller is already on it.
      val ok = withContext(Dispatchers.Main.immediate) { showPermissionDialog(this@PermissionRequester, copy.first, copy.second) }
      // The user declined the explanation, so no system prompt is shown and a fresh status is
      // returned.
      if (!ok) { logState(scope, scene, "denied_later", status); return checkStatus(scope, scene) }
      // This decision uses the status checked before the dialog. startActivity returns at once, so
      // the re-check happens without waiting for the user to come back from settings.
      if (status.state == PermissionState.PERMANENTLY_DENIED) {
        logState(scope, scene, "open_settings", status)
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
        return checkStatus(scope, scene)
      }
    }
    val requested = spec.androidPermissions(scene)
    // The flag is set before launching the prompt, so a later check can classify a denial with no
    // rationale as permanent.
    prefs.edit().putBoolean(key(requested), true).apply()
    launcher.requestPermissions(requested)
    // The result is read from the system again after the launcher returns, rather than from the
    // launcher's result.
    return checkStatus(scope, scene).also { logState(scope, scene, if (it.granted) "granted" else "denied", it) }
  }

  fun checkStatus(scope: String, scene: String?): PermissionStatus {
    val spec = PermissionScopes.scopesByName[scope] ?: return PermissionStatus(scope, PermissionProtection.NONE, PermissionState.UNKNOWN, false, false, emptyList())
    val permissions = spec.androidPermissions(scene)
    if (spec.protection != PermissionProtection.DANGEROUS || permissions.isEmpty()) {
      return PermissionStatus(spec.id, spec.protection, PermissionState.NOT_REQUIRED, true, false, permissions.toList())
    }
    // With ANY, one granted permission out of two counts as granted; with ALL, both must be
    // granted.
    val granted = if (spec.grantMode == GrantMode.ANY) permissions.any { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
    else permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
    val asked = prefs.getBoolean(key(permissions), false)
    val denied = permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    // Asked before and no rationale offered any more: the system will not show the prompt again.
    val state = when { granted -> PermissionState.GRANTED; asked && !denied -> PermissionState.PERMANENTLY_DENIED; else -> PermissionState.DENIED }
    // canAskAgain is true only in the DENIED state.
    return PermissionStatus(spec.id, spec.protection, state, state == PermissionState.GRANTED, state == PermissionState.DENIED, permissions.toList())
  }

  /**
   * Sorted so order does not matter: ["b", "a"] gives "asked_a,b".
   */
  private fun key(permissions: Array<String>) = "asked_" + permissions.sorted().joinToString(",")

  private fun logState(scope: String, scene: String?, action: String, status: PermissionStatus) {
    Log.i("Capsule", "permission applicationId=${manifest.applicationId} scope=$scope scene=${scene.orEmpty()} action=$action state=${status.state} granted=${status.granted}")
  }
}
