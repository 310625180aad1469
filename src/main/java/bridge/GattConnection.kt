/*
 * Holds mutable per-device state. mtu starts at the BLE default of 23, and pendingApi starts as
 * createBLEConnection, so the first state change settles the connect.
 */
package bridge

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.CompletableDeferred

data class GattConnection(
    val applicationId: String,
    val deviceId: String,
    var gatt: BluetoothGatt? = null,
    var connected: Boolean = false,
    var mtu: Int = 23,
    var pendingApi: String? = "createBLEConnection",
    var pending: CompletableDeferred<Any?>?,
    var timeoutTask: Runnable? = null,
)
