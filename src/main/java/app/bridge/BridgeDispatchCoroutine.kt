/*
 * Carries one page request through the registry: finds the handler by api name, runs the consent
 * check, calls the handler and answers through respondOk or respondFail. Any Exception on the way,
 * including a consent refusal, becomes an audit entry and a fail reply carrying its message and
 * optional code.
 */
package app.bridge

import android.util.Log
import bridge.BridgeException
import kotlinx.coroutines.launch

/**
 * 分发一次 bridge 调用：查找处理器、检查权限、执行并回传结果；失败时记录审计日志并回传错误。
 */
internal class BridgeDispatchCoroutine(
    private val bridge: CapsuleBridge,
    private val request: BridgeRequest,
) {
    suspend fun invoke() {
        try {
            val handler = bridge.registry.actions[request.api]
            if (handler == null) {
                bridge.respondFail(
                    request.id, request.api, "unknown api",
                    errorCode = null, errorCodeInt = null,
                )
                return
            }
            // Handlers without a category are checked and audited under the api name itself.
            val capability = handler.category ?: request.api
            bridge.checkBridgeCall(handler.name, capability, handler.category)
            // Handlers that need the UI thread go to a separate background coroutine through
            // ApiInvokeCoroutine; this path sends no audit entry and no reply.
            if (handler.requiresUiThread()) {
                bridge.backgroundScope.launch {
                    ApiInvokeCoroutine(handler, bridge, request).invoke()
                }
                return
            }
            val result = handler.handle(bridge.host, request.params)
            bridge.logAudit(request.api, capability, "ok")
            bridge.respondOk(request.id, request.api, result)
        } catch (e: Exception) {
            if (e !is CancelException) {
                Log.e(TAG, "api ${request.api} failed", e)
            }
            bridge.logAudit(request.api, request.api, e.message ?: "error")
            // Only a BridgeException supplies a code; for other exceptions both code fields are
            // null and the message falls back to the exception message, then its class name.
            val bridgeException = e as? BridgeException
            bridge.respondFail(
                request.id,
                request.api,
                bridgeException?.message ?: e.message ?: e.javaClass.simpleName,
                bridgeException?.code?.toString(),
                bridgeException?.code,
            )
        }
    }
}
