/*
 * Turns the activity-result permission request into a suspend call that returns a granted flag for
 * every requested permission. The launcher is registered when the object is built, which Android
 * requires to happen before the activity is started. One pendingCallback field links the
 * launcher's result back to the waiting coroutine, so only one request can be waiting at a time.
 */
package app.bridge.permission

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.zenlavan.container.WebContainerActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class PermissionLauncher(private val activity: WebContainerActivity) {

    @JvmField
    internal var pendingCallback: ((Map<String, Boolean>) -> Unit)? = null

    private val permissionLauncher: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        pendingCallback?.invoke(results)
        // Cleared after use so a later result cannot resume a coroutine that has already finished.
        pendingCallback = null
    }

    /**
     * 请求系统授权权限并返回结果
     */
    suspend fun requestPermissions(permissions: Array<String>): Map<String, Boolean> {
        // 已有权限的排除掉，只请求尚未授权的
        val notGranted = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) !=
                    PackageManager.PERMISSION_GRANTED
        }

        if (notGranted.isEmpty()) {
            // When every permission is already granted, no system dialog is shown.
            return permissions.associateWith { true }
        }

        val results = suspendCancellableCoroutine<Map<String, Boolean>> { cont ->
            pendingCallback = { cont.resume(it) }

            permissionLauncher.launch(notGranted.toTypedArray())

            // On cancellation the callback is dropped, and a result that arrives later is ignored.
            cont.invokeOnCancellation { pendingCallback = null }
        }

        // The launcher result covers only the permissions that were requested, so the rest are
        // checked again.
        return permissions.associateWith { perm ->
            // 优先使用 Launcher 返回的结果，否则二次检查系统状态
            results[perm] == true || (ContextCompat.checkSelfPermission(activity, perm)
                    == PackageManager.PERMISSION_GRANTED)
        }
    }
}
