/*
 * Runs one notify call from dispatchNotify: checks consent under the handler's category or api
 * name, then calls the handler with the parsed params. A consent refusal or handler Exception is
 * only logged; the page gets no reply and the result is discarded.
 */
package app.bridge

import android.util.Log
import bridge.ApiHandler
import org.json.JSONObject

/**
 * 在后台作用域中执行一次 [CapsuleBridge.dispatchNotify] 发起的 notify 调用；失败时只记录日志。
 */
internal class NotifyCoroutine(
    private val handler: ApiHandler,
    private val bridge: CapsuleBridge,
    private val params: JSONObject,
    private val apiName: String,
) {
    suspend fun invoke() {
        try {
            val capability = handler.category ?: apiName
            bridge.checkBridgeCall(handler.name, capability, handler.category)
            handler.handle(bridge.host, params)
        } catch (e: Exception) {
            Log.w(TAG, "api $apiName failed", e)
        }
    }
}
