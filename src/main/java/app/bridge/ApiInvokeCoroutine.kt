/*
 * Runs one bridge handler with the host and request params. The result is discarded, any Exception
 * is only logged, and nothing is sent back to the page.
 */
package app.bridge

import android.util.Log
import bridge.ApiHandler

/**
 * 在后台作用域中执行一次 bridge API 调用；失败时只记录日志。
 */
internal class ApiInvokeCoroutine(
    private val handler: ApiHandler,
    private val bridge: CapsuleBridge,
    private val request: BridgeRequest,
) {
    suspend fun invoke() {
        try {
            handler.handle(bridge.host, request.params)
        } catch (e: Exception) {
            Log.w(TAG, "api ${request.api} failed", e)
        }
    }
}
