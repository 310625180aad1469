package bridge

import android.hardware.camera2.CameraAccessException
import app.bridge.WebContainerState
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * 单个 Bridge API 的后端实现：自描述名字 + 处理 params 产出结果。
 */
interface ApiHandler {
    /** Bridge 方法名，如 `"getSystemInfo"` */
    val name: String

    /** 能力类别，如 haptic；无类别时为 null */
    val category: String? get() = null

    /** 是否必须在主线程执行，默认 `false`。 */
    fun requiresUiThread(): Boolean = false

    /** 处理一次 Bridge 调用：`state` 容器状态，`params` JS 端 params 对象。 */
    @Throws(CameraAccessException::class, IOException::class, JSONException::class)
    suspend fun handle(state: WebContainerState, params: JSONObject): Any?
}
