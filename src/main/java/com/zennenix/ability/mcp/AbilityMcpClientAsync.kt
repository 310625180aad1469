/*
 * Gives callers a callback interface over the Result-returning suspend calls of AbilityMcpClient.
 * Each public method passes its client call to dispatch, which launches it in one shared scope and
 * sends the Result to either onSuccess or onError. The scope lives from construction until close
 * cancels it.
 */
package com.zennenix.ability.mcp

import android.content.Context
import com.zennenix.ability.mcp.model.ConnectionInfo
import com.zennenix.ability.mcp.model.McpCallResult
import com.zennenix.ability.mcp.model.McpException
import com.zennenix.ability.mcp.model.McpTool
import com.zennenix.ability.mcp.model.McpToolDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * [AbilityMcpClient] 的回调风格门面, 给 Java 调用方用. 每个调用都会在
 * 主线程上分发成功/错误. 错误以 (mcpCode, message) 形式传递 — McpException
 * 的 JSON-RPC code 保留, 普通传输错误映射到 0.
 *
 * 生命周期由调用方管理: 用完记得 [close] 释放共享协程 scope,
 * 否则会泄漏后台 job.
 */
class AbilityMcpClientAsync(context: Context, apiKey: String) {
    private val client = AbilityMcpClient(context, apiKey)
    /**
     * SupervisorJob keeps one failed call from cancelling the others. Main.immediate resumes on
     * the main thread, so callbacks reach the UI thread without being posted again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun connect(callback: McpCallback<ConnectionInfo>) = dispatch(callback) { client.connect() }

    fun listTools(callback: McpCallback<List<McpTool>>) = dispatch(callback) { client.listTools() }

    fun searchTools(query: String, topK: Int = 10, callback: McpCallback<List<McpTool>>) =
        dispatch(callback) { client.searchTools(query, topK) }

    /**
     * Java cannot use Kotlin default arguments, so this overload fixes topK at 10.
     */
    fun searchTools(query: String, callback: McpCallback<List<McpTool>>) =
        searchTools(query, 10, callback)

    fun describeTool(name: String, callback: McpCallback<McpToolDetail>) =
        dispatch(callback) { client.describeTool(name) }

    fun callTool(name: String, argumentsJson: String, callback: McpCallback<McpCallResult>) =
        dispatch(callback) { client.callTool(name, argumentsJson) }

    fun rawRpc(method: String, paramsJson: String, callback: McpCallback<String>) =
        dispatch(callback) { client.rawRpc(method, paramsJson) }

    fun close() {
        // Cancelling the scope also cancels calls still in flight, and those calls send no
        // callback.
        scope.cancel()
    }

    private fun <T> dispatch(callback: McpCallback<T>, block: suspend () -> Result<T>) {
        scope.launch {
            // Non-McpException failures report code 0. A null message falls back to the
            // exception's simple class name.
            block().fold(
                onSuccess = { callback.onSuccess(it) },
                onFailure = { err ->
                    val code = (err as? McpException)?.code ?: 0
                    callback.onError(code, err.message ?: err::class.java.simpleName)
                },
            )
        }
    }
}
