/*
 * Handles the "request" call by checking and normalizing its parameters on the caller's context,
 * then running NetworkRequestWorker on the IO dispatcher and returning its result.
 */
package bridge

import app.bridge.WebContainerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NetworkRequestHandler : ApiHandler {
    override val name: String = "request"
    override val category: String? = "network"
    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        val url = params.optString("url")
        require(url.isNotBlank()) { "url is required" }
        require(url.startsWith("https://")) { "only https is allowed" }
        // The method is upper-cased, so "post" becomes "POST"; a missing method defaults to GET.
        val method = params.optString("method", "GET").uppercase()
        // Defaults to 60000; zero or negative values are raised to 1.
        val timeout = params.optInt("timeout", 60000).coerceAtLeast(1)
        val dataType = params.optString("dataType", "json")
        val responseType = params.optString("responseType", "text")
        // Absent or JSON null data becomes an empty string; other values are sent in their
        // toString form.
        val payload = if (!params.has("data") || params.isNull("data")) "" else params.opt("data").toString()
        return withContext(Dispatchers.IO) { NetworkRequestWorker(url, dataType, responseType, method, timeout, params, payload).invoke() }
    }
}
