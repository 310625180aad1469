/*
 * Answers "getScreenBrightness" by returning whatever the container callbacks report as the
 * current brightness, under the key "value".
 */
package bridge

import app.bridge.WebContainerState
import org.json.JSONObject

/**
 * 屏幕亮度接口：返回当前亮度值。
 */
class ScreenBrightnessHandler : ApiHandler {
    override val name: String = "getScreenBrightness"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        val brightness = state.callbacks.getScreenBrightness()
        return mapOf("value" to brightness)
    }
}
