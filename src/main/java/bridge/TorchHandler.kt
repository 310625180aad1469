/*
 * Turns the flashlight on or off for "setTorch", under the "flashlight" permission category. It
 * requests that permission first. It then uses the first camera that reports an available flash
 * unit, sets its torch mode, and echoes the requested state back.
 */
package bridge

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import app.bridge.WebContainerState
import org.json.JSONObject

/**
 * 手电筒：开关闪光灯，走 flashlight 权限。
 */
class TorchHandler : ApiHandler {
    override val name: String = "setTorch"
    override val category: String = "flashlight"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        // 请求手电筒权限
        state.permissions.request("flashlight", null)
        // A missing "on" defaults to true, so a call with no parameters turns the torch on.
        val on = params.optBoolean("on", true)
        
        // 获取 CameraManager
        val manager = state.requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        
        // 查找闪光灯支持的相机 ID
        val cameraId = manager.cameraIdList.firstOrNull { id ->
            val characteristics = manager.getCameraCharacteristics(id)
            characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: throw IllegalStateException("no flashlight")
        
        // 设置手电状态
        manager.setTorchMode(cameraId, on)
        return mapOf("on" to on)
    }
}
