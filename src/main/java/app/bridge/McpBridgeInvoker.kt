/*
 * Runs the action on the bridge's delegate when one is set; otherwise it fails the request with
 * code 401 and the bridge's configuration error, or a fixed fallback message.
 */
package app.bridge

import com.zenlavan.container.bridge.McpBridge
import com.zennenix.ability.mcp.McpWebViewBridge

class McpBridgeInvoker(
    private val bridge: McpBridge,
    private val requestId: String,
    private val action: (McpWebViewBridge) -> Unit,
) {
    suspend fun invokeBridge() {
        val delegate = bridge.delegate
        if (delegate == null) {
            bridge.fail(
                requestId,
                401,
                bridge.configurationError ?: "MCP 客户端已关闭",
            )
        } else {
            action(delegate)
        }
    }
}
