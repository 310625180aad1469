/*
 * Checks a page's analytics event and forwards it to EventTracker, returning whether it was
 * accepted.
 */
package bridge

import app.analytics.EventProperties
import app.analytics.EventTracker
import app.bridge.WebContainerState
import org.json.JSONObject

class ReportEventHandler : ApiHandler {
    override val name = "reportEvent"
    override val category = "analytics"

    override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
        // opt keeps the raw type, so a number or JSON null for eventName fails here instead of
        // being turned into text.
        val eventName = json.opt("eventName")
        if (eventName !is String || eventName.isBlank()) {
            throw IllegalArgumentException("eventName must be a non-blank string")
        }

        // A missing pageName is allowed, but a present non-string value, such as JSON null, is
        // rejected.
        val pageName = if (json.has("pageName")) json.opt("pageName") else ""
        if (pageName !is String) {
            throw IllegalArgumentException("pageName must be a string")
        }

        val args = if (json.has("properties")) json.opt("properties") else JSONObject()
        if (args !is JSONObject) {
            throw IllegalArgumentException("properties must be an object")
        }

        // Keys are checked one at a time, and the first blank key or non-scalar value, for example
        // a nested object, aborts the whole call.
        val properties = buildMap<String, Any> {
            val keys = args.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = args.get(key)
                if (key.isBlank() || !EventProperties.isScalarValue(value)) {
                    throw IllegalArgumentException(
                        "properties must have non-blank keys and string, finite number or boolean values"
                    )
                }
                put(key, value)
            }
        }

        return mapOf("accepted" to EventTracker.trackEvent(eventName, pageName, properties))
    }
}
