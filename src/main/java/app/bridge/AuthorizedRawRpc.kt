/*
 * Sends a raw RPC method and its params through the bridge's WebView delegate, but only once the
 * ability check for the tool name passes; a refused check answers the request with 403 instead.
 */
package app.bridge

import com.zenlavan.container.bridge.McpBridge
import com.zennenix.ability.mcp.McpWebViewBridge

internal class AuthorizedRawRpc(
    private val bridge: McpBridge,
    private val toolName: String,
    private val requestId: String,
    private val rpcMethod: String,
    private val rpcParams: String
) {

    suspend fun execute() {
        if (!bridge.abilityAuth.checkAbility(toolName)) {
            bridge.fail(requestId, 403, "用户拒绝授权")
            return
        }
        // The raw call runs only for a request that has passed the check.
        bridge.withBridge(requestId) { delegate ->
            sendRawRpc(rpcMethod, rpcParams, requestId, delegate)
        }
    }

    companion object {

        internal fun sendRawRpc(rpcMethod: String, rpcParams: String, requestId: String, delegate: McpWebViewBridge) {
            delegate.rawRpc(rpcMethod, rpcParams, requestId)
        }
    }
}
