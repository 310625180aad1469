/*
 * Turns raw WebView calls into dispatcher work: invoke rejects a blank api name or unparsable
 * params through respondFail, and otherwise builds a BridgeRequest stamped with the current time
 * and dispatches it on the dispatcher's main scope, while notify passes its strings straight on.
 */
package com.zenlavan.container.bridge

import android.util.Log
import android.webkit.JavascriptInterface
import app.bridge.BridgeRequest
import app.bridge.CapsuleBridge
import kotlinx.coroutines.launch
import org.json.JSONObject

class JsBridge(private val dispatcher: CapsuleBridge) {

    @JavascriptInterface
    fun invoke(apiName: String?, params: String?, callback: String?) {
        val api = apiName.orEmpty()
        val paramsJson = params.orEmpty()
        val callbackId = callback.orEmpty()
        if (api.isBlank()) {
            dispatcher.respondFail(callbackId, "invoke", "missing apiName", null, null)
            return
        }
        // Blank params become an empty object, while text that is not a JSON object makes the
        // constructor throw and ends in the invalid-params reply.
        val request = try {
            BridgeRequest(
                id = callbackId,
                api = api.trim(),
                params = if (paramsJson.isBlank()) JSONObject() else JSONObject(paramsJson),
                ts = System.currentTimeMillis(),
            )
        } catch (t: Exception) {
            Log.w("Capsule", "bad bridge params", t)
            dispatcher.respondFail(callbackId, api, "invalid params", null, null)
            return
        }
        dispatcher.mainScope.launch { dispatcher.dispatchInvoke(request) }
    }

    @JavascriptInterface
    fun notify(apiName: String?, params: String?) {
        dispatcher.dispatchNotify(apiName.orEmpty(), params.orEmpty())
    }
}
