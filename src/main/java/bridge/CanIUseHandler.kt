/*
 * Answers whether a bridge action exists by looking its name up in the shared ActionRegistry and
 * returning a Boolean.
 */
package bridge

import app.bridge.WebContainerState
import org.json.JSONObject

class CanIUseHandler : ApiHandler {
    override val name = "canIUse"
    override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
        val target = canIUseTarget(json)
        if (target.isBlank()) return false
        val registry = ActionRegistry.shared.value
        // Falls back to the part before the first '.'
        return registry.actions[target] != null || registry.actions[target.substringBefore('.')] != null
    }

    /**
     * Takes the first non-blank of "args", "schema" and "api", so {"schema":"x"} yields "x".
     */
    private fun canIUseTarget(json: JSONObject): String =
        json.optString("args").ifBlank { json.optString("schema") }.ifBlank { json.optString("api") }
}
