/*
 * Shows recovery dialogs one at a time for MCP tool failures, taken from a queue in arrival order
 * and keyed by McpToolRequest.toKey(). enqueue drops a prompt that matches the shown or a queued
 * one, or that arrives when eight are waiting, then asks showNext to display the oldest. showNext
 * runs only while the activity is resumed, no dialog is open and no target launch is pending.
 * Dismissing a dialog clears it and shows the next, and onResume clears the pending launch and
 * retries. reset, also run from onDestroy, empties the queue and closes the dialog for good.
 */
package com.zenlavan.container.bridge

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.bridge.McpToolFailure
import app.bridge.McpToolRequest
import com.zenlavan.container.R
import app.bridge.permission.DialogSheets

/** Lifecycle-safe serial prompter for recoverable MCP privacy and permission failures. */
internal class McpRecoveryPrompter(private val activity: FragmentActivity) : DefaultLifecycleObserver {
    /**
     * Insertion order makes firstOrNull the oldest waiting prompt.
     */
    private val queue = LinkedHashMap<String, McpToolRequest>()
    private var dialog: Dialog? = null
    private var currentPrompt: McpToolRequest? = null
    /**
     * True after the target app or settings screen was opened, which holds further dialogs until
     * the next onResume.
     */
    private var launchPending = false
    private var destroyed = false

    init { activity.lifecycle.addObserver(this) }

    fun enqueue(failure: McpToolFailure, packageName: String?, abilityLabel: String?) {
        if (destroyed) return
        // Package names must be dotted identifiers: "a.b_c" passes, while "app" or "1a.b" becomes
        // null and is shown as an unknown app.
        val prompt = McpToolRequest(failure, packageName?.takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) }, abilityLabel)
        if (currentPrompt?.toKey() == prompt.toKey() || queue.containsKey(prompt.toKey())) return
        // When eight prompts are already queued the new one is dropped, but showNext still runs.
        if (queue.size < 8) queue[prompt.toKey()] = prompt
        showNext()
    }

    fun reset() {
        // Set first so that the dismiss listener's showNext, fired by the dismiss below, returns
        // at once.
        destroyed = true
        queue.clear()
        activity.lifecycle.removeObserver(this)
        dialog?.dismiss()
        dialog = null
        currentPrompt = null
    }

    override fun onResume(owner: LifecycleOwner) { launchPending = false; showNext() }

    override fun onDestroy(owner: LifecycleOwner) { reset() }

    private fun showNext() {
        if (destroyed || launchPending || dialog != null || activity.isFinishing || activity.isDestroyed || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val prompt = queue.values.firstOrNull() ?: return
        queue.remove(prompt.toKey())
        currentPrompt = prompt

        val packageName = prompt.packageName
        // Code 10501 picks the privacy texts and the launcher intent, and any other code picks the
        // permission texts and the app details settings.
        val privacy = prompt.failure.code == 10501
        // Falls back to the raw package name when the label lookup throws, and to a generic name
        // when there is no package.
        val appName = packageName?.let { target ->
            runCatching { activity.packageManager.getApplicationInfo(target, 0).loadLabel(activity.packageManager).toString() }
                .getOrElse { target }
        } ?: activity.getString(R.string.mcp_target_app)
        val message = when {
            packageName == null -> activity.getString(if (privacy) R.string.mcp_privacy_unknown_app else R.string.mcp_permission_unknown_app)
            privacy -> activity.getString(R.string.mcp_privacy_message)
            else -> activity.getString(R.string.mcp_permission_message)
        }

        val created = Dialog(activity, R.style.Theme_Capsule_RecoveryDialog)
        dialog = created
        created.setContentView(R.layout.dialog_mcp_recovery)
        created.findViewById<TextView>(R.id.permission_title)!!.text = if (privacy) {
            activity.getString(R.string.mcp_privacy_title, appName)
        } else {
            activity.getString(R.string.mcp_permission_title, appName, prompt.abilityLabel?.takeIf { it.isNotBlank() } ?: permissionList(prompt.failure))
        }
        created.findViewById<TextView>(R.id.permission_message)!!.text = message
        created.findViewById<TextView>(R.id.permission_later)!!.apply { setText(R.string.mcp_decline); setOnClickListener { created.dismiss() } }
        created.findViewById<TextView>(R.id.permission_continue)!!.apply {
            setText(if (packageName == null) android.R.string.ok else R.string.mcp_agree)
            setOnClickListener {
                // Set before dismiss so that after a successful launch the dismiss listener's
                // showNext waits for the next onResume.
                if (packageName != null) launchPending = launchTarget(packageName, privacy, appName)
                created.dismiss()
            }
        }
        created.setOnDismissListener { dialog = null; currentPrompt = null; showNext() }
        DialogSheets.showAsSheet(created, activity)
    }

    /**
     * A message naming android.permission.CAMERA twice yields one label; names whose lookup throws
     * are skipped, and with none left the generic required-permissions text is used.
     */
    private fun permissionList(failure: McpToolFailure): String = Regex("android\\.permission\\.[A-Z_]+")
        .findAll(failure.message).map { it.value }.distinct()
        .mapNotNull { runCatching { activity.packageManager.getPermissionInfo(it, 0).loadLabel(activity.packageManager).toString() }.getOrNull() }
        .toList().joinToString("、").ifBlank { activity.getString(R.string.mcp_required_permissions) }

    private fun launchTarget(packageName: String, privacy: Boolean, appName: String): Boolean {
        try {
            val intent = if (privacy) {
                // A package without a launcher activity is turned into ActivityNotFoundException
                // so that it takes the same toast path.
                activity.packageManager.getLaunchIntentForPackage(packageName) ?: throw ActivityNotFoundException("No launcher activity for $packageName")
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            }
            activity.startActivity(intent)
            return true
        } catch (error: ActivityNotFoundException) {
            Log.w("McpRecovery", "Cannot open target application", error)
        } catch (error: SecurityException) {
            Log.w("McpRecovery", "Cannot open target application", error)
        }
        Toast.makeText(activity, activity.getString(R.string.mcp_open_failed, appName), Toast.LENGTH_LONG).show()
        return false
    }
}
