/*
 * Fires a 15 ms vibration for "vibrateShort", with its strength chosen by the "type" parameter.
 */
package bridge

import app.bridge.WebContainerState
import org.json.JSONObject

/**
 * 短震动：根据 type 参数选择振幅。
 */
class VibrateHandler : ApiHandler {
    override val name: String = "vibrateShort"
    override val category: String = "haptic"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        val type = params.optString("type", "medium")
        // "light" maps to 85 and "heavy" to 255. "medium", a missing type or any unrecognized type
        // gets 170.
        val amplitude = when (type) {
            "light" -> 85
            "heavy" -> 255
            else -> 170
        }
        VibrationHelper.vibrate(state.requireActivity(), 15L, amplitude)
        return null
    }
}
