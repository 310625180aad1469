package com.zennenix.ability.mcp

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import com.zennenix.ability.mcp.model.McpException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * JavaScript ↔ Android bridge. Exposed to the WebView as `window.AbilityMcp`.
 * JS cannot use coroutines, so every method takes a `callbackId`; results (and errors) are delivered
 * asynchronously via [JS_CALLBACK], which the WebView page must define.
 */
class McpWebViewBridge(
    private val client: AbilityMcpClient,
    private val webView: WebView,
    private val scope: CoroutineScope,
) {
    private val gson = Gson()

    /**
     * Returns at once; the result arrives later through JS_CALLBACK.
     */
    @JavascriptInterface
    fun connect(callbackId: String) = reply(callbackId) { gson.toJson(client.connect().getOrThrow()) }

    @JavascriptInterface
    fun listTools(callbackId: String) = reply(callbackId) { gson.toJson(client.listTools().getOrThrow()) }

    @JavascriptInterface
    fun searchTools(query: String, topK: Int, callbackId: String) =
        reply(callbackId) { gson.toJson(client.searchTools(query, topK).getOrThrow()) }

    @JavascriptInterface
    fun describeTool(name: String, callbackId: String) =
        reply(callbackId) { gson.toJson(client.describeTool(name).getOrThrow()) }

    @JavascriptInterface
    fun callTool(name: String, argumentsJson: String, callbackId: String) =
        reply(callbackId) { gson.toJson(client.callTool(name, argumentsJson).getOrThrow()) }

    /** Sends any MCP JSON-RPC method with a params JSON string and returns the raw response. */
    @JavascriptInterface
    fun rawRpc(method: String, paramsJson: String, callbackId: String) =
        reply(callbackId) { client.rawRpc(method, paramsJson).getOrThrow() }

    /**
     * Runs [block] in [scope] and always completes with a callback: (ok, dataOrError).
     * On failure, data is a JSON string for `{ "code": n, "message": "..." }`.
     */
    private fun reply(callbackId: String, block: suspend () -> String) {
        scope.launch {
            val (ok, data) = try {
                true to block()
            } catch (t: Throwable) {
                // Failures that are not McpException report code 0.
                val code = (t as? McpException)?.code ?: 0
                // Falls back to the class name so the error message is never null.
                val message = t.message ?: t.javaClass.simpleName
                false to gson.toJson(mapOf("code" to code, "message" to message))
            }
            // Both values are JSON-encoded again so they become quoted JS string literals, which
            // keeps quotes in the data or callbackId from breaking the script; the page must
            // JSON.parse the data string itself.
            val script = "$JS_CALLBACK(${gson.toJson(callbackId)}, $ok, ${gson.toJson(data)});"
            // evaluateJavascript has to run on the WebView's UI thread, and scope may resume
            // elsewhere.
            webView.post { webView.evaluateJavascript(script, null) }
        }
    }

    companion object {
        const val JS_NAME = "AbilityMcp"
        const val JS_CALLBACK = "window.__abilityMcpCallback"
    }
}
