/*
 * Answers getBattery by reading two BatteryManager properties; charging is true if either the
 * status property or isCharging reports charging.
 */
package bridge

import android.content.Context
import android.os.BatteryManager
import app.bridge.WebContainerState
import org.json.JSONObject

/** getBattery 接口处理器，从系统电池服务读取当前电量和充电状态。 */
class GetBattery : ApiHandler {
    override val name: String = "getBattery"
    override val category: String? = null

    /**
     * 从 [BatteryManager] 读取当前电量并判断是否正在充电。
     * @return `{ level: Int, charging: Boolean }`
     */
    override suspend fun handle(state: WebContainerState, params: JSONObject): Any {
        val manager = state.requireActivity().getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // BATTERY_PROPERTY_CAPACITY gives remaining charge as an integer percentage, 0 to 100.
        val level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val status = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
        return mapOf("level" to level, "charging" to (status == BatteryManager.BATTERY_STATUS_CHARGING || manager.isCharging))
    }
}
