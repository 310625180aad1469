/*
 * Reports the keys of the app's private preferences file, named from applicationId, with an
 * estimated size and the configured quota.
 */
package bridge

import android.content.Context
import app.bridge.WebContainerState
import org.json.JSONObject

class StorageInfoHandler : ApiHandler {
    override val name: String = "getStorageInfo"
    override val category: String? = "storage.local"
    override suspend fun handle(state: WebContainerState, params: JSONObject): Any {
        val prefs = state.requireActivity().getSharedPreferences("aiapp_store_${state.manifest.applicationId}", Context.MODE_PRIVATE)
        var current = 0
        // Sums the UTF-8 byte length of each value's string form and ignores keys, so "abc" adds 3
        // and null adds 0.
        prefs.all.values.forEach { value: Any? -> current += value?.toString()?.toByteArray(Charsets.UTF_8)?.size ?: 0 }
        return mapOf("keys" to prefs.all.keys.toList(), "currentSize" to current, "limitSize" to state.config.storageQuotaBytes)
    }
}
