/*
 * Reports whether Bluetooth, location and Wi-Fi are on, plus the screen orientation, for
 * "getSystemSetting". Each value is read from the activity's system services or its configuration.
 * The Wi-Fi and Bluetooth reads are wrapped in runCatching, so any exception there reports false
 * instead of failing the call. The location read has no such guard.
 */
package bridge

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.res.Configuration
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import app.bridge.WebContainerState
import org.json.JSONObject

/**
 * 设置接口：提供蓝牙、定位、Wi-Fi 开关及屏幕方向信息。
 */
class SystemSettingHandler : ApiHandler {
    override val name: String = "getSystemSetting"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        val activity = state.requireActivity()
        // 获取系统服务
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        
        val wifiEnabled = runCatching {
            val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled
        }.getOrDefault(false)
        
        val bluetoothEnabled = runCatching {
            val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = manager.adapter
            // A device without a Bluetooth adapter has a null adapter and reports false.
            adapter != null && adapter.isEnabled
        }.getOrDefault(false)
        
        // 屏幕方向
        val orientation = activity.resources.configuration.orientation
        // ORIENTATION_UNDEFINED, or any other value, maps to "undefined".
        val deviceOrientation = when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> "portrait"
            Configuration.ORIENTATION_LANDSCAPE -> "landscape"
            else -> "undefined"
        }

        // API 28 added a single location switch. On older releases, location counts as on if
        // either the GPS provider or the network provider is enabled.
        val locationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

        return mapOf(
            "bluetoothEnabled" to bluetoothEnabled,
            "locationEnabled" to locationEnabled,
            "wifiEnabled" to wifiEnabled,
            "deviceOrientation" to deviceOrientation
        )
    }
}
