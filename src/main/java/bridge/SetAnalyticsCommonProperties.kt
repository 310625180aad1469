/*
 * Validates a flat properties object and, once analytics has started, applies it as AppLog header
 * info. Null values remove their key, and the other values are set in one batch. It returns
 * accepted false if analytics is not running or applying throws.
 */
package bridge

import android.util.Log
import app.analytics.AnalyticsManager
import app.analytics.EventProperties
import app.bridge.WebContainerState
import com.bytedance.applog.AppLog
import org.json.JSONObject

class SetAnalyticsCommonProperties : ApiHandler {
    override val name: String = "setAnalyticsCommonProperties"
    override val category: String? = "analytics"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any {
        val rawProperties = params.opt("properties")
        // require throws outside the try below, so bad input fails the call instead of returning
        // accepted false.
        require(rawProperties is JSONObject) { "properties must be an object" }

        val properties = buildMap<String, Any?> {
            val keys = rawProperties.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // JSON null becomes Kotlin null, which later removes that header key. One blank
                // key or non-scalar value rejects the whole object before anything is applied.
                val value = rawProperties.get(key).takeUnless { it == JSONObject.NULL }
                require(key.isNotBlank() && (value == null || EventProperties.isScalarValue(value))) {
                    "common properties must have non-blank keys and scalar or null values"
                }
                put(key, value)
            }
        }

        val accepted = if (!AnalyticsManager.started) {
            false
        } else {
            try {
                val commonProperties = EventProperties.buildCommonProperties(
                    AnalyticsManager.packageName,
                    properties
                )
                val applyProperties = HashMap<String, Any>()
                for ((key, value) in commonProperties) {
                    // The null check runs on buildCommonProperties output, not on the raw input
                    // map.
                    if (value == null) AppLog.removeHeaderInfo(key) else applyProperties[key] = value
                }
                AppLog.setHeaderInfo(applyProperties)
                true
            } catch (error: Throwable) {
                Log.w("Capsule/Analytics", "set analytics common properties failed", error)
                false
            }
        }

        return mapOf("accepted" to accepted)
    }
}
