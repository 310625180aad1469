/*
 * Asks whether a mini-app may use a named ability, returning true to allow. checkAbility first
 * tries a lock-free grant check, then re-checks under a Mutex and, if still ungranted, shows a
 * bottom-sheet dialog on the main thread, suspending until the user answers. "Always allow" and
 * "deny" answers are written to the "capsule_ability_grant" preferences under GrantStore keys,
 * which hasGrant reads back on later calls. Every outcome is logged with a result tag.
 */
package app.bridge.permission

import android.app.Activity
import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.TextView
import com.zenlavan.container.R
import com.zenlavan.container.WebContainerActivity
import aiapp.util.AiAppManifest
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Ability 授权：PASS 直接放行；THREE_OPTIONS 且已持久化 ALWAYS_ALLOW 时放行；否则弹窗询问用户。
 * 用户选择“始终允许”或“拒绝”时写入授权存储。
 */
class AbilityAuthorizer(
    private val activity: WebContainerActivity,
    private val appInfo: AiAppManifest
) {
    /**
     * Held for the whole dialog wait, so concurrent checks on this instance queue up and at most
     * one prompt shows at a time.
     */
    private val mutex = Mutex()

    /**
     * Returns true to allow; it may suspend until the user answers, and cancelling the caller
     * dismisses the dialog.
     */
    suspend fun checkAbility(name: String): Boolean {
        val trimmed = name.trim()
        // A blank or whitespace-only name is denied without lookups or prompting, and nothing is
        // stored.
        if (trimmed.isEmpty()) { logResult(trimmed, "deny_blank_name"); return false }

        // The fast path runs without the lock, so an already granted ability never waits behind an
        // open dialog.
        val opts = AbilitySecurityRepository.optionsFor(activity, appInfo, trimmed)
        // PASS or persisted ALWAYS_ALLOW grant: allow directly
        if (hasGrant(trimmed, opts)) {
            logResult(trimmed, if (opts != SecurityOption.PASS) "allow_persisted" else "allow_low_level")
            return true
        }

        // ThreeOptions wait on main dispatcher but keep the Mutex held
        mutex.withLock {
            // Options and grant are read again because a call that held the lock before may have
            // just stored ALWAYS_ALLOW for this same ability.
            val freshOpts = AbilitySecurityRepository.optionsFor(activity, appInfo, trimmed)
            // Re-check inside lock (double-checked)
            if (hasGrant(trimmed, freshOpts)) {
                logResult(trimmed, if (freshOpts != SecurityOption.PASS) "allow_persisted" else "allow_low_level")
                return true
            }

            // A finishing or destroyed activity can't host a dialog, so the call resolves to DENY,
            // and that DENY is persisted like a user refusal.
            val result = if (activity.isFinishing || activity.isDestroyed) {
                DialogResult.DENY
            } else {
                // Entry for D-level (nullable)
                val entry = AbilitySecurityRepository.findEntry(activity, appInfo, trimmed)
                // The dialog must be built on the main thread; immediate skips re-dispatching when
                // the caller is already there.
                withContext(Dispatchers.Main.immediate) {
                    suspendCancellableCoroutine<DialogResult> { cont ->
                        val dialog = Dialog(activity, R.style.Theme_Capsule_AbilityAuthDialog)
                        dialog.setContentView(R.layout.dialog_ability_auth)
                        dialog.setCanceledOnTouchOutside(false)

                        val title = dialog.findViewById<TextView>(R.id.ability_auth_title)!!
                        val sourceAppName = entry?.appName
                            ?: activity.getString(R.string.mcp_target_app)
                        title.text = activity.getString(R.string.ability_auth_title, sourceAppName)

                        // Message: app name and data level description
                        val msgView = dialog.findViewById<TextView>(R.id.ability_auth_message)!!
                        // Uses the text after the first space of dataLevel, so "D2 Contacts" shows
                        // "Contacts"; a value with no space gives "", which is dropped as blank.
                        val dataLevelText: String? = if (entry != null) {
                            entry.dataLevel?.trim()?.substringAfter(' ', "")?.takeIf { it.isNotBlank() }
                        } else null
                        // Fallback: if parseLevel yields 0–4 the matching level string is used,
                        // while any other value or no entry gives null.
                        val dataLevelName = dataLevelText
                            ?: (entry?.let { AbilitySecurityRepository.parseLevel(it.dataLevel) })?.let { level ->
                                when (level) {
                                    0 -> activity.getString(R.string.ability_level_d0)
                                    1 -> activity.getString(R.string.ability_level_d1)
                                    2 -> activity.getString(R.string.ability_level_d2)
                                    3 -> activity.getString(R.string.ability_level_d3)
                                    4 -> activity.getString(R.string.ability_level_d4)
                                    else -> null
                                }
                            }
                        val levelDesc = dataLevelName ?: activity.getString(R.string.ability_auth_data_fallback)
                        msgView.text = activity.getString(R.string.ability_auth_message, appInfo.name, levelDesc)

                        dialog.findViewById<TextView>(R.id.ability_auth_command)!!.text =
                            activity.getString(R.string.ability_auth_command, trimmed)

                        val resume = ResumeAndDismiss(cont, dialog)
                        val alwaysBtn = dialog.findViewById<View>(R.id.ability_auth_always)!!
                        // The always-allow choice is offered only for THREE_OPTIONS, the only
                        // option hasGrant honours a stored ALWAYS_ALLOW for.
                        alwaysBtn.visibility =
                            if (freshOpts == SecurityOption.THREE_OPTIONS) View.VISIBLE else View.GONE
                        alwaysBtn.setOnClickListener { resume.invoke(DialogResult.ALLOW_ALWAYS) }
                        dialog.findViewById<View>(R.id.ability_auth_once)!!.setOnClickListener { resume.invoke(DialogResult.ALLOW_ONCE) }
                        dialog.findViewById<View>(R.id.ability_auth_deny)!!.setOnClickListener { resume.invoke(DialogResult.DENY) }
                        // Back press and other cancels count as a deny; the isActive check avoids
                        // resuming twice.
                        dialog.setOnCancelListener { if (cont.isActive) cont.resume(DialogResult.DENY) }
                        DialogSheets.showAsSheet(dialog, activity)
                        // If the waiting coroutine is cancelled, the dialog is closed so it is not
                        // left on screen.
                        cont.invokeOnCancellation { dialog.dismiss() }
                    }
                }
            }
            return when (result) {
                DialogResult.ALLOW_ALWAYS -> {
                    // Stored asynchronously with apply(); later hasGrant calls then pass
                    // THREE_OPTIONS without prompting.
                    activity.applicationContext.getSharedPreferences("capsule_ability_grant", Activity.MODE_PRIVATE)
                        .edit().putString(GrantStore.grantKey(appInfo.applicationId, trimmed), "ALWAYS_ALLOW").apply()
                    logResult(trimmed, "allow_always"); true
                }
                // Nothing is stored, so the next call prompts again.
                DialogResult.ALLOW_ONCE -> { logResult(trimmed, "allow_once"); true }
                DialogResult.DENY -> {
                    activity.applicationContext.getSharedPreferences("capsule_ability_grant", Activity.MODE_PRIVATE)
                        .edit().putString(GrantStore.grantKey(appInfo.applicationId, trimmed), "DENIED").apply()
                    logResult(trimmed, "deny"); false
                }
            }
        }
    }

    /**
     * PASS always allows; THREE_OPTIONS allows only with a stored ALWAYS_ALLOW, and any other
     * option or state, including DENIED, is false.
     */
    private fun hasGrant(name: String, opts: SecurityOption): Boolean {
        val prefs = activity.applicationContext.getSharedPreferences("capsule_ability_grant", Activity.MODE_PRIVATE)
        // A stored string that is not a GrantState name becomes null instead of throwing.
        val state = prefs.getString(GrantStore.grantKey(appInfo.applicationId, name), null)
            ?.let { runCatching { GrantState.valueOf(it) }.getOrNull() }
        return opts == SecurityOption.PASS || (opts == SecurityOption.THREE_OPTIONS && state == GrantState.ALWAYS_ALLOW)
    }

    private fun logResult(name: String, result: String) {
        Log.i("Capsule", "ability auth applicationId=${appInfo.applicationId} ability=$name result=$result")
    }
}
