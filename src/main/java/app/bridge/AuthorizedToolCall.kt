/*
 * Calls an MCP tool for a pending request and replies with the result as JSON. A missing client is
 * answered with 401, a refused authorization with 403, and a failed call with the exception's
 * code. Only after the reply is sent are results flagged by takeAuthFailure passed to
 * resolveFailure with the client.
 */
package app.bridge

import com.zenlavan.container.bridge.McpBridge
import com.zennenix.ability.mcp.model.McpCallResult
import com.zennenix.ability.mcp.model.McpException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import app.bridge.CapsuleBridge.Companion.toJsonValue
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class AuthorizedToolCall(
    private val bridge: McpBridge,
    private val toolName: String,
    private val requestId: String,
    private val argumentsJson: String
) {
    private val client
        get() = bridge.client

    suspend fun execute() {
        val client = client
        if (client == null) {
            // If no configuration error is recorded, the closed-client message is used.
            bridge.fail(requestId, 401, bridge.configurationError ?: "MCP 客户端已关闭")
            return
        }
        if (!bridge.abilityAuth.checkAbility(toolName)) {
            bridge.fail(requestId, 403, "用户拒绝授权")
            return
        }
        val result = try {
            client.callTool(toolName, argumentsJson, mapOf("convert_permission_auth" to true)).getOrThrow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions other than McpException report code 0.
            val code = (e as? McpException)?.code ?: 0
            bridge.fail(requestId, code, e.message ?: e.javaClass.simpleName)
            return
        }
        // Stops a cancelled coroutine from replying after the suspending call returns.
        currentCoroutineContext().ensureActive()
        val reply = result.toReplyJson()
        bridge.reply(requestId, true, reply)
        val failure = result.takeAuthFailure()
        if (failure != null) {
            bridge.resolveFailure(client, toolName, failure)
        }
    }
}

/**
 * JSONObject.NULL keeps a key present, since put with null would drop it.
 */
private fun McpCallResult.toReplyJson(): JSONObject = JSONObject()
    .put("isError", isError)
    .put("content", content ?: JSONObject.NULL)
    .put("structuredContent", toJsonValue(structuredContent))
    .put("errorCode", errorCode)
    .put("errorMsg", errorMsg ?: JSONObject.NULL)
    .put("meta", toJsonValue(meta))

// Only error results with these codes are handed on for resolution; the message prefers a non-blank errorMsg.
private fun McpCallResult.takeAuthFailure(): McpToolFailure? {
    if (!isError || errorCode != 10304 && errorCode != 10501) {
        return null
    }
    // For example, errorMsg " " with content "x" yields "x".
    val message = errorMsg?.takeIf { !it.isBlank() } ?: content ?: ""
    return McpToolFailure(errorCode, message)
}
