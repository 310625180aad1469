/*
 * Starts the RangersAppLog analytics SDK once for the container, keyed to a random 15-digit user
 * id kept in private shared preferences. init builds the SDK config, registers that id and a
 * package name header, then starts tracking by an explicit call and sets started. Any throw during
 * setup is logged and swallowed, leaving started false.
 */
package app.analytics

import android.content.Context
import com.zenlavan.container.WebContainerActivity
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.bytedance.applog.UriConfig
import java.security.SecureRandom

/**
 * 容器侧埋点管理器（RangersAppLog / 火山引擎 gator.volces.com）。
 */
object AnalyticsManager {
    /**
     * Set before the try block, so an init that throws is never attempted again.
     */
    var initialized = false
    /**
     * Stays empty until init reaches the id step; afterwards it holds the persisted 15-digit id.
     */
    var userUniqueId = ""
    @JvmField
    var packageName = ""
    /**
     * Volatile so other threads see the value written at the end of init; false whenever any SDK
     * step threw.
     */
    @Volatile
    @JvmField
    var started = false

    /**
     * Synchronized so two concurrent callers cannot both pass the initialized check and start the
     * SDK twice.
     */
    @Synchronized
    fun init(activity: WebContainerActivity, logEnabled: Boolean) {
        if (initialized) return
        initialized = true
        val ctx = activity.application
        packageName = ctx.packageName
        try {
            userUniqueId = generateFallbackUserUniqueId(ctx)
            val config = InitConfig("YOUR_APP_ID", "ZenneNix")
            config.uriConfig = UriConfig.createByDomain("https://gator.volces.com", null)
            // 以本地保存的随机兜底 id 作为用户唯一 id。
            config.userUniqueId = userUniqueId
            // With auto start off, tracking begins only at the start call below, after the user id
            // and package header have been set.
            config.setAutoStart(false)
            config.setLaunchTerminateEnabled(true)
            config.setAbEnable(false)
            config.setLogEnable(logEnabled)
            AppLog.setEncryptAndCompress(true)
            AppLog.init(ctx, config, activity)
            AppLog.setUserUniqueID(userUniqueId)
            AppLog.setHeaderInfo("package_name", packageName)
            AppLog.start()
            started = true
            if (logEnabled)
                android.util.Log.d(
                    "Capsule/Analytics",
                    "RangersAppLog started, appId=YOUR_APP_ID channel=ZenneNix package=$packageName",
                )
        } catch (t: Throwable) {
            // Failures are not rethrown, so the container keeps running without analytics.
            android.util.Log.w("Capsule/Analytics", "analytics init failed", t)
        }
    }

    private fun generateFallbackUserUniqueId(context: android.content.Context): String {
        val prefs = context.getSharedPreferences("capsule_analytics", Context.MODE_PRIVATE)
        // A stored id is reused only if it is exactly 15 digits with a non-zero first digit; for
        // example a stored 012345678901234 fails the pattern and is replaced.
        prefs.getString("fallback_user_unique_id", null)
            ?.takeIf { it.matches(Regex("[1-9][0-9]{14}")) }?.let { return it }

        val random = SecureRandom()
        // First digit is drawn from 1..9 and the other fourteen from 0..9, so the result always
        // passes the pattern above on the next read.
        val digits = buildString(15) {
            append(random.nextInt(9) + 1)
            repeat(14) { append(random.nextInt(10)) }
        }
        // apply writes asynchronously, so the id is returned before it reaches disk.
        prefs.edit().putString("fallback_user_unique_id", digits).apply()
        return digits
    }

}
