/*
 * Answers the "getBuild" bridge call with device identity and OS version fields read straight from
 * android.os.Build; the state and params arguments are not used.
 */
package bridge

import android.os.Build
import app.bridge.WebContainerState
import org.json.JSONObject

/**
 * 构建信息接口：读取 Build 类并返回关键字段。
 */
class BuildInfoHandler : ApiHandler {
    override val name: String = "getBuild"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        // sdkInt is returned as an Int, while every other field is a string.
        return mapOf(
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "device" to Build.DEVICE,
            "release" to Build.VERSION.RELEASE,
            "sdkInt" to Build.VERSION.SDK_INT
        )
    }
}
