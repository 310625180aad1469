/*
 * Runs the Bluetooth bridge APIs against Robolectric's shadow adapter, scanner, device and GATT.
 * Each step sets shadow state or invokes a GATT callback by hand, then idles the looper and reads
 * the reply or the events. Requests that wait on a callback are sent with send and read with reply
 * after the callback has run. Connections are looked up in BluetoothHub.connections, which must be
 * empty once the activity is destroyed.
 */
package bridge

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import testing.AppHarness
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val address = "11:22:33:44:55:66"
    private val serviceId = "0000180d-0000-1000-8000-00805f9b34fb"
    private val charId = "00002a37-0000-1000-8000-00805f9b34fb"

    private fun adapter() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Permissions and an enabled adapter are set before start.
     */
    private fun started(): AppHarness {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter()).setEnabled(true)
        return AppHarness.start()
    }

    /**
     * single throws unless exactly one connection has this device id, and `!!` needs its gatt to
     * exist.
     */
    private fun gatt(): BluetoothGatt = BluetoothHub.connections.values.single { it.deviceId == address }.gatt!!

    @Test
    fun adapterDiscoveryAndBleConnectionWorkThroughTheHub() {
        val harness = started()
        // Before openBluetoothAdapter, the state query fails with "not init".
        assertEquals("getBluetoothAdapterState:fail not init", harness.invoke("getBluetoothAdapterState").getString("errMsg"))
        assertTrue(harness.invoke("openBluetoothAdapter").getBoolean("ok"))
        // Subscribing here lets the adapter broadcast below produce a bluetoothAdapterStateChange
        // event.
        harness.invoke("onBluetoothAdapterStateChange")
        assertTrue(harness.invoke("getBluetoothAdapterState").getJSONObject("data").getBoolean("available"))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        harness.idle()
        // The STATE_OFF broadcast must yield an event with available false.
        assertTrue(harness.events("bluetoothAdapterStateChange").any { !it.getJSONObject("data").getBoolean("available") })

        harness.invoke("startBluetoothDevicesDiscovery")
        val scanner = adapter().bluetoothLeScanner
        val device = adapter().getRemoteDevice(address)
        // One scan result with RSSI -60 is fed straight to the scanner callback that
        // startBluetoothDevicesDiscovery registered.
        shadowOf(scanner).scanCallbacks.single().onScanResult(1, ScanResult(device, null, -60, 0))
        harness.idle()
        val found = harness.events("bluetoothDeviceFound").single().getJSONObject("data").getJSONArray("devices").getJSONObject(0)
        assertEquals(address, found.getString("deviceId"))
        assertEquals(-60, found.getInt("RSSI"))
        // The found device is also kept for getBluetoothDevices.
        assertEquals(1, harness.invoke("getBluetoothDevices").getJSONObject("data").getJSONArray("devices").length())

        val connect = harness.send("createBLEConnection", """{"deviceId":"$address"}""")
        // The connect reply comes after the shadow reports the connection; it is ok, and exactly
        // one connected event is sent.
        shadowOf(gatt()).notifyConnection(address)
        harness.idle()
        assertTrue(harness.reply(connect).getBoolean("ok"))
        assertTrue(harness.events("BLEConnectionStateChange").single().getJSONObject("data").getBoolean("connected"))

        val service = BluetoothGattService(UUID.fromString(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(UUID.fromString(charId),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        // This is the 0x2902 client characteristic configuration descriptor, whose write callback
        // settles the notify request below.
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
        shadowOf(gatt()).addDiscoverableService(service)
        val services = harness.invoke("getBLEDeviceServices", """{"deviceId":"$address"}""")
        assertEquals(serviceId, services.getJSONObject("data").getJSONArray("services").getJSONObject(0).getString("uuid"))
        val chars = harness.invoke("getBLEDeviceCharacteristics", """{"deviceId":"$address","serviceId":"$serviceId"}""")
        assertTrue(chars.getJSONObject("data").getJSONArray("characteristics").getJSONObject(0).getJSONObject("properties").getBoolean("write"))

        // These are shared JSON fields for the characteristic calls; the raw string closes right
        // after the id's closing quote.
        val ids = """"deviceId":"$address","serviceId":"$serviceId","characteristicId":"$charId""""
        shadowOf(gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS)
        // The value is hex text, so "0a0b" goes out as bytes 10 and 11.
        val write = harness.send("writeBLECharacteristicValue", """{$ids,"value":"0a0b"}""")
        // The write reply waits for onCharacteristicWrite, and GATT_SUCCESS there makes it ok.
        shadowOf(gatt()).gattCallback.onCharacteristicWrite(gatt(), characteristic, BluetoothGatt.GATT_SUCCESS)
        assertTrue(harness.reply(write).getBoolean("ok"))
        assertTrue(shadowOf(gatt()).latestWrittenBytes.contentEquals(byteArrayOf(10, 11)))

        shadowOf(gatt()).allowCharacteristicNotification(characteristic)
        val notify = harness.send("notifyBLECharacteristicValueChange", """{$ids,"state":true}""")
        shadowOf(gatt()).gattCallback.onDescriptorWrite(gatt(), characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")), BluetoothGatt.GATT_SUCCESS)
        assertTrue(harness.reply(notify).getBoolean("ok"))
        shadowOf(gatt()).gattCallback.onCharacteristicChanged(gatt(), characteristic, byteArrayOf(0x42))
        harness.idle()
        // A change to byte 0x42 arrives as the hex string "42".
        assertEquals("42", harness.events("BLECharacteristicValueChange").last().getJSONObject("data").getString("value"))

        val read = harness.send("readBLECharacteristicValue", """{$ids}""")
        assertTrue(harness.reply(read).getBoolean("ok"))
        // The read reply is ok, and the value read, "0a0b" here, arrives as a
        // BLECharacteristicValueChange event.
        assertEquals("0a0b", harness.events("BLECharacteristicValueChange").last().getJSONObject("data").getString("value"))

        val mtu = harness.send("setBLEMTU", """{"deviceId":"$address","mtu":185}""")
        shadowOf(gatt()).gattCallback.onMtuChanged(gatt(), 185, BluetoothGatt.GATT_SUCCESS)
        // The MTU in the reply is the one from onMtuChanged, 185.
        assertEquals(185, harness.reply(mtu).getJSONObject("data").getInt("mtu"))
        shadowOf(gatt()).setRssi(-48)
        assertEquals(-48, harness.invoke("getBLEDeviceRSSI", """{"deviceId":"$address"}""").getJSONObject("data").getInt("RSSI"))
        shadowOf(gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        // With the shadow set to fail writes, the call fails at once with errCode 10008 and needs
        // no callback.
        assertEquals(10008, harness.invoke("writeBLECharacteristicValue", """{$ids,"value":"01"}""").getInt("errCode"))

        assertTrue(harness.invoke("closeBLEConnection", """{"deviceId":"$address"}""").getBoolean("ok"))
        // After closeBLEConnection, as for a device never connected, the device gives errCode
        // 10006.
        assertEquals(10006, harness.invoke("getBLEDeviceRSSI", """{"deviceId":"$address"}""").getInt("errCode"))
        assertEquals(10006, harness.invoke("getBLEDeviceServices", """{"deviceId":"AA:BB:CC:DD:EE:FF"}""").getInt("errCode"))
        harness.invoke("closeBluetoothAdapter")
        // After closeBluetoothAdapter, the state query fails with errCode 10000.
        assertEquals(10000, harness.invoke("getBluetoothAdapterState").getInt("errCode"))
    }

    @Test
    fun pairingSettlesOnTheBondBroadcastAndFailedConnectsAnswer10003() {
        val harness = started()
        harness.invoke("openBluetoothAdapter")
        val device = adapter().getRemoteDevice(address)
        // setCreatedBond(true) makes createBond succeed, so the pair request is settled by the
        // bond broadcast.
        shadowOf(device).setCreatedBond(true)
        val pair = harness.send("makeBluetoothPair", """{"deviceId":"$address"}""")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // The bond broadcast, with the device now BOND_BONDED, settles the pair request ok.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        harness.idle()
        assertTrue(harness.reply(pair).getBoolean("ok"))

        val connect = harness.send("createBLEConnection", """{"deviceId":"$address"}""")
        // A GATT_FAILURE status with state 0 on the connection callback answers the connect with
        // errCode 10003; if it does not, the assertion message shows the full reply.
        shadowOf(gatt()).gattCallback.onConnectionStateChange(gatt(), BluetoothGatt.GATT_FAILURE, 0)
        val failed = harness.reply(connect)
        assertEquals(failed.toString(), 10003, failed.optInt("errCode"))
        harness.activity.finish()
        harness.controller.destroy()
        // Finishing and destroying the activity must leave no connection in BluetoothHub.
        assertTrue(BluetoothHub.connections.toString(), BluetoothHub.connections.isEmpty())
    }
}
