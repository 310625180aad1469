/*
 * Exposes MCP operations to page script, launching each on a supervised main-thread scope and
 * answering through window.__abilityMcpCallback with a quoted callback id, an ok flag and a JSON
 * payload string. Plain operations pass through withBridge and McpBridgeInvoker to the delegate,
 * while callTool and tools/call rawRpc go through the authorized call classes, which receive this
 * bridge itself. resolveFailure looks up the tool's package and queues a recovery prompt, one at a
 * time per failure code and tool name. close drops client and delegate, cancels the scope and
 * unregisters the AbilityMcp interface.
 */
package com.zenlavan.container.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import app.bridge.AuthorizedRawRpc
import app.bridge.AuthorizedToolCall
import app.bridge.McpBridgeInvoker
import app.bridge.McpToolFailure
import app.bridge.McpToolPackageLookup
import com.zennenix.ability.mcp.AbilityMcpClient
import com.zennenix.ability.mcp.McpWebViewBridge
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import app.bridge.permission.AbilityAuthorizer

/** JavaScript interface `AbilityMcp` that forwards MCP calls to the ability SDK; the key remains in Kotlin. */
class McpBridge(
    activity: FragmentActivity,
    private val webView: WebView,
    parentScope: CoroutineScope,
    apiKey: String,
    val abilityAuth: AbilityAuthorizer,
) {
    private companion object {
        const val ERROR_AUTH_DENIED = 403
        const val RPC_TOOLS_CALL = "tools/call"
    }
    // Supervised child of the parent scope, running on the main thread.
    private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]) + Dispatchers.Main.immediate)
    /**
     * A non-null value leaves client and delegate null, so every call then fails through
     * withBridge with 401 and this message. The key must be non-blank and at most 512 characters.
     */
    val configurationError = when {
        apiKey.isBlank() -> "请在应用 manifest.json 中配置非空的 apiKey"
        apiKey.length > 512 -> "应用 manifest.json 中的 apiKey 长度不能超过 512 个字符"
        else -> null
    }
    var client: AbilityMcpClient? = if (configurationError == null) AbilityMcpClient(activity.applicationContext, apiKey) else null
    var delegate: McpWebViewBridge? = client?.let { McpWebViewBridge(it, webView, scope) }
    private val recovery = McpRecoveryPrompter(activity)
    private val resolving = mutableSetOf<String>()

    fun close() {
        delegate = null
        client = null
        // Cancels only this bridge's SupervisorJob and leaves the parent scope running.
        scope.cancel()
        recovery.reset()
        webView.removeJavascriptInterface("AbilityMcp")
    }

    @JavascriptInterface fun connect(callbackId: String) = withBridge(callbackId) { it.connect(callbackId) }
    @JavascriptInterface fun listTools(callbackId: String) = withBridge(callbackId) { it.listTools(callbackId) }
    @JavascriptInterface fun describeTool(name: String, callbackId: String) = withBridge(callbackId) { it.describeTool(name, callbackId) }
    @JavascriptInterface fun searchTools(query: String, topK: Int, callbackId: String) = withBridge(callbackId) { it.searchTools(query, topK, callbackId) }
    @JavascriptInterface fun callTool(name: String, argumentsJson: String, callbackId: String) {
        scope.launch { AuthorizedToolCall(this@McpBridge, name, callbackId, argumentsJson).execute() }
    }
    @JavascriptInterface fun rawRpc(method: String, paramsJson: String, callbackId: String) {
        // Methods other than tools/call go straight to the delegate, and tools/call is routed
        // through AuthorizedRawRpc with the tool name read from params.
        if (method != RPC_TOOLS_CALL) return withBridge(callbackId) { it.rawRpc(method, paramsJson, callbackId) }
        // Unparsable params, or params without a name, give an empty name; for example "{}" yields
        // "".
        val name = runCatching { JSONObject(paramsJson).optString("name") }.getOrDefault("")
        scope.launch { AuthorizedRawRpc(this@McpBridge, name, callbackId, method, paramsJson).execute() }
    }

    fun withBridge(callbackId: String, block: (McpWebViewBridge) -> Unit) {
        scope.launch { McpBridgeInvoker(this@McpBridge, callbackId, block).invokeBridge() }
    }

    fun reply(callbackId: String, ok: Boolean, payload: JSONObject) = replyJson(callbackId, ok, payload.toString())

    /**
     * For example fail(id, 401, msg) replies with ok false and the payload
     * {"code":401,"message":msg}.
     */
    fun fail(callbackId: String, code: Int, message: String) = reply(callbackId, false, JSONObject().put("code", code).put("message", message))

    suspend fun resolveFailure(sdk: AbilityMcpClient, name: String, failure: McpToolFailure) {
        // For code 10501 and tool scan the key is "10501:scan"; a second failure with that key
        // while the first is still resolving returns at once, and finally frees the key for later
        // failures.
        val key = "${failure.code}:$name"
        if (!resolving.add(key)) return
        try {
            val label = Ref.ObjectRef<String?>()
            // The lookup is limited to 5 seconds. On timeout or an unknown tool, packageName
            // stays null and the prompt uses the unknown-app text.
            val packageName = withTimeoutOrNull(5000) { McpToolPackageLookup(name, sdk, label).resolvePackageName() }
            // If the scope was cancelled during the lookup, for example by close, this throws and
            // nothing is enqueued, whereas a timeout alone only yields a null package name.
            currentCoroutineContext().ensureActive()
            recovery.enqueue(failure, packageName, label.element)
        } finally { resolving.remove(key) }
    }

    private fun replyJson(callbackId: String, ok: Boolean, payload: String) {
        // Both values become quoted JavaScript string literals, so the page receives the payload
        // as JSON text that it must parse itself.
        val callbackLiteral = JSONObject.quote(callbackId)
        val payloadLiteral = JSONObject.quote(payload)
        webView.evaluateJavascript(
            "window.__abilityMcpCallback($callbackLiteral,$ok,$payloadLiteral);",
            null,
        )
    }

}
