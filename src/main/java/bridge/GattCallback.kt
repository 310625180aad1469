/*
 * Turns GATT callbacks for one connection into bridge results and events. Each callback resolves
 * or rejects through BluetoothHub only when connection.pendingApi names the API that the callback
 * completes. Any other callback leaves the outstanding request alone. Connection, MTU and
 * characteristic events are emitted whether or not a request is waiting. A failed connect or any
 * disconnect removes the connection from BluetoothHub.connections and closes the gatt.
 */
package bridge

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import org.json.JSONObject

internal class GattCallback(private val connection: GattConnection) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // A connect counts only with GATT_SUCCESS. STATE_CONNECTED with an error status gives
        // connected false without counting as disconnected, so outside a pending connect it only
        // emits the event.
        val connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
        val disconnected = newState == BluetoothProfile.STATE_DISCONNECTED && !connected
        // The timeout runnable is removed from the handler first, so it cannot also fire for an
        // outcome already reported here.
        connection.timeoutTask?.let(BluetoothHub.handler::removeCallbacks)
        connection.timeoutTask = null
        connection.connected = connected
        BluetoothHub.emitEvent("BLEConnectionStateChange", mapOf("deviceId" to connection.deviceId, "connected" to connected))
        // A pending connect is settled by the first state change. Success resolves with an empty
        // object; anything else rejects with 10003 and discards the connection.
        if (connection.pendingApi == "createBLEConnection") {
            if (connected) BluetoothHub.resolve(connection, JSONObject())
            else {
                BluetoothHub.reject(connection, 10003, "connection fail")
                // The two-argument remove drops the entry only if the key still maps to this
                // connection, so a newer connection stored under the same key is kept.
                BluetoothHub.connections.remove(
                    BluetoothHub.connectionKey(connection.applicationId, connection.deviceId),
                    connection,
                )
                gatt.close()
            }
        } else if (disconnected) {
            // Outside a pending connect, a disconnect goes to BluetoothHub.reject with 10006 for
            // whatever request the connection holds.
            BluetoothHub.reject(connection, 10006, "no connection")
        }
        if (disconnected) {
            BluetoothHub.connections.remove(
                BluetoothHub.connectionKey(connection.applicationId, connection.deviceId),
                connection,
            )
            gatt.close()
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Services are reported only while getBLEDeviceServices is pending, converted by
        // BluetoothHub.servicesToJson.
        if (connection.pendingApi != "getBLEDeviceServices") return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothHub.resolve(connection, BluetoothHub.servicesToJson(gatt.services))
        } else {
            BluetoothHub.reject(connection, 10008, "system error")
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // Any successful MTU change is stored and broadcast, even an unrequested one, before the
        // pending setBLEMTU check.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connection.mtu = mtu
            BluetoothHub.emitEvent("BLEMTUChange", mapOf("deviceId" to connection.deviceId, "mtu" to mtu))
        }
        if (connection.pendingApi != "setBLEMTU") return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothHub.resolve(connection, JSONObject().put("mtu", mtu))
        } else {
            BluetoothHub.reject(connection, 10008, "system error")
        }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        if (connection.pendingApi != "getBLEDeviceRSSI") return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothHub.resolve(connection, JSONObject().put("RSSI", rssi))
        } else {
            BluetoothHub.reject(connection, 10008, "system error")
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        // This is the older read callback. The bytes come from the characteristic, with null read
        // as empty, and are emitted as an event before the request resolves with an empty object.
        val value = characteristic.value ?: ByteArray(0)
        if (connection.pendingApi != "readBLECharacteristicValue") return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothHub.emitCharacteristic(connection, characteristic, value)
            BluetoothHub.resolve(connection, JSONObject())
        } else {
            BluetoothHub.reject(connection, 10008, "system error")
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        if (connection.pendingApi != "writeBLECharacteristicValue") return
        if (status == BluetoothGatt.GATT_SUCCESS) BluetoothHub.resolve(connection, JSONObject())
        else BluetoothHub.reject(connection, 10008, "system error")
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        // A descriptor write settles notifyBLECharacteristicValueChange; which descriptor was
        // written is not checked.
        if (connection.pendingApi != "notifyBLECharacteristicValueChange") return
        if (status == BluetoothGatt.GATT_SUCCESS) BluetoothHub.resolve(connection, JSONObject())
        else BluetoothHub.reject(connection, 10008, "system error")
    }

    /**
     * Notifications are forwarded unconditionally, with a null value sent as an empty array.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        BluetoothHub.emitCharacteristic(connection, characteristic, characteristic.value ?: ByteArray(0))
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        BluetoothHub.emitCharacteristic(connection, characteristic, value)
    }

    /**
     * This follows the same flow as the older read callback, but the bytes arrive as a parameter.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        if (connection.pendingApi != "readBLECharacteristicValue") return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothHub.emitCharacteristic(connection, characteristic, value)
            BluetoothHub.resolve(connection, JSONObject())
        } else {
            BluetoothHub.reject(connection, 10008, "system error")
        }
    }
}
