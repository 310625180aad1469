/*
 * Maps a haptic strength name to a duration and amplitude pair, then vibrates through the
 * activity.
 */
package bridge

import app.bridge.WebContainerState
import org.json.JSONObject

class HapticHandler : ApiHandler {
    override val name = "haptic"
    override val category = "haptic"

    override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
        // An unknown or missing type falls back to light, giving 12 and 80.
        val (duration, amplitude) = when (json.optString("type", "light")) {
            "medium" -> 20L to 180
            "heavy" -> 32L to 255
            else -> 12L to 80
        }
        VibrationHelper.vibrate(state.requireActivity(), duration, amplitude)
        return null
    }
}
