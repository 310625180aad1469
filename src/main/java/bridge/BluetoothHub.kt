/*
 * Runs the Bluetooth bridge APIs for mini apps. handle requests the bluetooth permission and
 * serves the on/off listener toggles and adapter open/close, opened rejects every other API until
 * the app has opened the adapter, and gattCall dispatches per-connection GATT work. Per-app state
 * lives in concurrent maps keyed by applicationId, or by connectionKey for connections. Each
 * asynchronous request parks a CompletableDeferred on a GattConnection or PairRequest and suspends
 * on it; resolve, reject and the main-looper timeouts settle it, and settle empties the slot first
 * so each request finishes once. Scan, connection and characteristic events reach the page through
 * eventSink.
 */
package bridge

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.bridge.WebContainerState
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Bluetooth hub: adapter, discovery, pairing and BLE connections of each mini app, keyed by
 * its applicationId. Values cross the bridge as lower-case hex strings.
 */
@SuppressLint("MissingPermission")
object BluetoothHub {
    /**
     * The names served here; those starting with on or off are the listener toggles that handle
     * lets through without a permission request.
     */
    @JvmField
    val apiNames: List<String> = listOf(
        "openBluetoothAdapter", "closeBluetoothAdapter", "getBluetoothAdapterState",
        "startBluetoothDevicesDiscovery", "stopBluetoothDevicesDiscovery", "getBluetoothDevices",
        "getConnectedBluetoothDevices", "makeBluetoothPair", "createBLEConnection", "closeBLEConnection",
        "getBLEDeviceServices", "getBLEDeviceCharacteristics", "setBLEMTU", "getBLEDeviceRSSI",
        "readBLECharacteristicValue", "writeBLECharacteristicValue", "notifyBLECharacteristicValueChange",
        "onBluetoothAdapterStateChange", "offBluetoothAdapterStateChange", "onBluetoothDeviceFound",
        "offBluetoothDeviceFound", "onBLEConnectionStateChange", "offBLEConnectionStateChange",
        "onBLEMTUChange", "offBLEMTUChange", "onBLECharacteristicValueChange", "offBLECharacteristicValueChange",
    )

    /** Where events go: the running page's bridge. */
    var eventSink: ((String, Any?) -> Unit)? = null

    /**
     * Main-looper Handler that runs every connection, operation and pairing timeout Runnable, so
     * those timeouts fire on the main thread.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * applicationIds that called onBluetoothAdapterStateChange; removed again by
     * offBluetoothAdapterStateChange and by unregisterApp.
     */
    @JvmField
    val listenerKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * applicationIds with a running scan; getBluetoothAdapterState reports membership as
     * "discovering".
     */
    @JvmField
    val discoveringKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Keyed by device address alone, so at most one request per address is held; the pairing
     * timeout removes an entry only while it still maps to its own request.
     */
    @JvmField
    val pendingPairings = ConcurrentHashMap<String, PairRequest>()

    /**
     * Keyed by connectionKey, so two apps hold separate GattConnection entries for the same
     * device.
     */
    val connections = ConcurrentHashMap<String, GattConnection>()

    /**
     * Apps that passed openBluetoothAdapter; opened rejects every other API with 10000 until then,
     * and the state receiver is unregistered once this set empties.
     */
    private val openedApps: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val scans = ConcurrentHashMap<String, BluetoothScanCallback>()
    /**
     * Per-app scan results keyed by address; they survive stopBluetoothDevicesDiscovery and are
     * dropped only by unregisterApp.
     */
    private val foundDevices = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()
    /**
     * One mutex for the whole hub, so GATT operations are serialized across every connection and
     * app, not just per device.
     */
    private val gattMutex = Mutex()
    /**
     * The descriptor that notifyBLECharacteristicValueChange writes the enable or disable
     * notification value to.
     */
    private val clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private var receiver: BluetoothStateReceiver? = null
    /**
     * The last application context passed to registerReceiver; unregisterApp uses it to stop scans
     * and to unregister the receiver.
     */
    private var receiverContext: Context? = null

    /**
     * Example: app "a1" and device "AA:BB:CC:DD:EE:FF" give "a1|AA:BB:CC:DD:EE:FF".
     */
    fun connectionKey(applicationId: String, deviceId: String): String = "$applicationId|$deviceId"

    @JvmStatic
    fun emitEvent(event: String, data: Map<String, Any?>) {
        // Events are dropped silently while eventSink is null.
        eventSink?.invoke(event, data)
    }

    suspend fun handle(state: WebContainerState, api: String, params: JSONObject): Any {
        // Listener toggles skip the permission request; every other API requests the bluetooth
        // scope before any state below changes.
        val isToggle = api.startsWith("on") || api.startsWith("off")
        if (!isToggle) state.permissions.request("bluetooth", api)
        val appId = state.manifest.applicationId
        val context = state.requireActivity().applicationContext
        when (api) {
            "onBluetoothAdapterStateChange" -> listenerKeys.add(appId)
            "offBluetoothAdapterStateChange" -> listenerKeys.remove(appId)
            "openBluetoothAdapter" -> {
                val adapter = adapter(context)
                // An adapter that exists but is switched off fails with 10001 and leaves the app
                // unopened.
                if (!adapter.isEnabled) throw BridgeException(10001, "not available")
                openedApps.add(appId)
                // A second open only refreshes receiverContext, because registerReceiver returns
                // early once a receiver exists.
                registerReceiver(context)
            }
            "closeBluetoothAdapter" -> unregisterApp(appId)
            else -> if (!isToggle) return opened(appId, context, api, params)
        }
        // Adapter open/close and toggle names not matched above, such as onBluetoothDeviceFound,
        // all answer with an empty object.
        return JSONObject()
    }

    private suspend fun opened(appId: String, context: Context, api: String, params: JSONObject): Any {
        if (appId !in openedApps) throw BridgeException(10000, "not init")
        val adapter = adapter(context)
        // optString turns a missing deviceId into an empty string, which device() rejects with
        // 10002 and the connection lookups with 10006.
        val deviceId = params.optString("deviceId")
        return when (api) {
            "getBluetoothAdapterState" ->
                JSONObject().put("available", adapter.isEnabled).put("discovering", appId in discoveringKeys)
            "startBluetoothDevicesDiscovery" -> {
                val scanner = adapter.bluetoothLeScanner ?: throw BridgeException(10001, "not available")
                // Any earlier scan of this app is stopped before the new callback replaces it, so
                // each app runs at most one scan.
                scans.remove(appId)?.let { scanner.stopScan(it) }
                val callback = BluetoothScanCallback(appId, params.optBoolean("allowDuplicatesKey"))
                scans[appId] = callback
                discoveringKeys.add(appId)
                scanner.startScan(callback)
                // emitEvent does not consult listenerKeys, so this event is sent whether or not
                // the app registered onBluetoothAdapterStateChange.
                emitEvent("bluetoothAdapterStateChange", mapOf("available" to true, "discovering" to true))
                JSONObject()
            }
            "stopBluetoothDevicesDiscovery" -> {
                stopScan(appId, context)
                emitEvent("bluetoothAdapterStateChange", mapOf("available" to adapter.isEnabled, "discovering" to false))
                JSONObject()
            }
            "getBluetoothDevices" -> JSONObject().put("devices", JSONArray(foundDevices[appId]?.values.orEmpty()))
            "getConnectedBluetoothDevices" -> JSONObject().put("devices", JSONArray(connections.values
                .filter { it.applicationId == appId && it.connected }
                .map { JSONObject().put("deviceId", it.deviceId).put("name", it.gatt?.device?.name ?: "") }))
            "makeBluetoothPair" -> pair(appId, device(adapter, deviceId), params.optLong("timeout", 20000))
            "createBLEConnection" -> connect(appId, context, device(adapter, deviceId), params.optLong("timeout", 20000))
            "closeBLEConnection" -> {
                // Removing before close means later calls for this device fail with 10006 at once,
                // while close rejects any operation still waiting on it.
                val connection = connections.remove(connectionKey(appId, deviceId))
                    ?: throw BridgeException(10006, "no connection")
                close(connection)
                JSONObject()
            }
            else -> gattCall(connection(appId, deviceId), api, params)
        }
    }

    private suspend fun gattCall(connection: GattConnection, api: String, params: JSONObject): Any {
        val gatt = connection.gatt ?: throw BridgeException(10006, "no connection")
        // Service discovery, MTU and RSSI need no service, so they are dispatched before serviceId
        // is parsed; the MTU defaults to 23 when absent.
        if (api == "getBLEDeviceServices") return operate(connection, api) { gatt.discoverServices() }
        if (api == "setBLEMTU") return operate(connection, api) { gatt.requestMtu(params.optInt("mtu", 23)) }
        if (api == "getBLEDeviceRSSI") return operate(connection, api) { gatt.readRemoteRssi() }
        // A malformed serviceId and a well-formed but unknown one both end in 10004.
        val service = gatt.getService(uuid(params.optString("serviceId"), 10004, "no service"))
            ?: throw BridgeException(10004, "no service")
        // Answered directly from the cached service without operate or the mutex; "write" is true
        // for either write type.
        if (api == "getBLEDeviceCharacteristics") {
            return JSONObject().put("characteristics", JSONArray(service.characteristics.map { ch ->
                JSONObject().put("uuid", ch.uuid.toString()).put("properties", JSONObject()
                    .put("read", ch.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0)
                    .put("write", ch.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                    .put("notify", ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                    .put("indicate", ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0))
            }))
        }
        // characteristicId is parsed the same way and fails with 10005.
        val characteristic = service.getCharacteristic(uuid(params.optString("characteristicId"), 10005, "no characteristic"))
            ?: throw BridgeException(10005, "no characteristic")
        return when (api) {
            "readBLECharacteristicValue" -> operate(connection, api) { gatt.readCharacteristic(characteristic) }
            "writeBLECharacteristicValue" -> {
                // fromHex runs before operate, so a bad value throws without taking the mutex:
                // "0a1F" becomes bytes 0x0a and 0x1f, while "abc" (odd length) is rejected.
                val value = fromHex(params.optString("value"))
                operate(connection, api) {
                    // From API 33 the value goes into the call and success means GATT_SUCCESS;
                    // older releases set it on the characteristic and use the boolean return.
                    if (Build.VERSION.SDK_INT >= 33) {
                        gatt.writeCharacteristic(characteristic, value, characteristic.writeType) == BluetoothGatt.GATT_SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        characteristic.value = value
                        @Suppress("DEPRECATION")
                        gatt.writeCharacteristic(characteristic)
                    }
                }
            }
            "notifyBLECharacteristicValueChange" -> {
                val enable = params.optBoolean("state", true)
                // Local notification routing is switched first; the remote descriptor write
                // follows only when the characteristic has the client configuration descriptor,
                // otherwise the call answers at once.
                if (!gatt.setCharacteristicNotification(characteristic, enable)) throw BridgeException(10008, "system error")
                val descriptor = characteristic.getDescriptor(clientConfigUuid) ?: return JSONObject()
                val value = if (enable) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                operate(connection, api) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        descriptor.value = value
                        @Suppress("DEPRECATION")
                        gatt.writeDescriptor(descriptor)
                    }
                }
            }
            else -> throw BridgeException(10008, "system error")
        }
    }

    /** One GATT operation at a time: it waits for the GattCallback to settle [GattConnection.pending]. */
    private suspend fun operate(connection: GattConnection, api: String, start: () -> Boolean): Any =
        gattMutex.withLock {
            // The pending slot is set before start(), so a result arriving immediately still finds
            // it; the mutex stays held until pending settles by result, error or the 10-second
            // timeout from schedule.
            val pending = CompletableDeferred<Any?>()
            connection.pendingApi = api
            connection.pending = pending
            schedule(connection, 10012, "operate time out", 10000)
            // A refused start settles at once with 10008; await then rethrows it and withLock
            // releases the mutex.
            if (!start()) reject(connection, 10008, "system error")
            // A null result becomes an empty object.
            pending.await() ?: JSONObject()
        }

    private suspend fun connect(appId: String, context: Context, device: BluetoothDevice, timeoutMs: Long): Any {
        val key = connectionKey(appId, device.address)
        // A connected entry answers at once; an entry that is not connected is replaced by a fresh
        // GattConnection.
        connections[key]?.takeIf { it.connected }?.let { return JSONObject() }
        val pending = CompletableDeferred<Any?>()
        val connection = GattConnection(appId, device.address, pending = pending)
        connections[key] = connection
        // On timeout the entry is removed only if it is still this connection, so a newer attempt
        // for the same key is left alone; this connection's gatt is then closed.
        schedule(connection, 10003, "connection fail", timeoutMs) {
            connections.remove(key, connection)
            connection.gatt?.close()
        }
        // The timeout is armed before connectGatt, so the call settles even if no connection
        // callback ever arrives.
        connection.gatt = device.connectGatt(context, false, GattCallback(connection))
        return pending.await() ?: JSONObject()
    }

    private suspend fun pair(appId: String, device: BluetoothDevice, timeoutMs: Long): Any {
        // An already bonded device answers at once without starting a bond.
        if (device.bondState == BluetoothDevice.BOND_BONDED) return JSONObject()
        val request = PairRequest(appId, CompletableDeferred())
        pendingPairings[device.address] = request
        request.timeoutTask = Runnable {
            // remove(address, request) succeeds only for this request, so an older timer cannot
            // fail a newer request for the same address.
            if (pendingPairings.remove(device.address, request)) {
                request.deferred.completeExceptionally(BridgeException(10003, "pairing failed"))
            }
        }.also { handler.postDelayed(it, timeoutMs) }
        // When createBond refuses, the entry and timer are undone at once so nothing can settle
        // the deferred later.
        if (!device.createBond()) {
            pendingPairings.remove(device.address, request)
            request.timeoutTask?.let(handler::removeCallbacks)
            throw BridgeException(10003, "pairing failed")
        }
        return request.deferred.await() ?: JSONObject()
    }

    /**
     * Each connection holds one timer: scheduling cancels the previous Runnable, so an operation's
     * timer replaces whatever timer the connection had.
     */
    private fun schedule(connection: GattConnection, code: Int, message: String, delayMs: Long, onTimeout: () -> Unit = {}) {
        connection.timeoutTask?.let(handler::removeCallbacks)
        connection.timeoutTask = Runnable {
            // The field is cleared before reject, so settle finds no timer to cancel; onTimeout
            // runs only after the caller has been rejected.
            connection.timeoutTask = null
            reject(connection, code, message)
            onTimeout()
        }.also { handler.postDelayed(it, delayMs) }
    }

    /**
     * Both do nothing when no request is pending, so a callback arriving after a timeout or close
     * is ignored.
     */
    fun resolve(connection: GattConnection, result: Any?) {
        settle(connection)?.complete(result)
    }

    fun reject(connection: GattConnection, code: Int, message: String) {
        settle(connection)?.completeExceptionally(BridgeException(code, message))
    }

    private fun settle(connection: GattConnection): CompletableDeferred<Any?>? {
        // Empties the slot and cancels the timer before handing back the deferred, so whichever of
        // result, timeout or close comes first wins and later ones get null.
        val pending = connection.pending ?: return null
        connection.pending = null
        connection.pendingApi = null
        connection.timeoutTask?.let(handler::removeCallbacks)
        connection.timeoutTask = null
        return pending
    }

    fun servicesToJson(services: List<BluetoothGattService>): JSONObject =
        JSONObject().put("services", JSONArray(services.map {
            JSONObject().put("uuid", it.uuid.toString())
                .put("isPrimary", it.type == BluetoothGattService.SERVICE_TYPE_PRIMARY)
        }))

    fun emitCharacteristic(connection: GattConnection, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // Each byte becomes two lower-case hex digits, so bytes 0x0A and 0xFF give "0aff", the
        // form fromHex accepts back.
        emitEvent("BLECharacteristicValueChange", mapOf(
            "deviceId" to connection.deviceId,
            "serviceId" to characteristic.service?.uuid?.toString(),
            "characteristicId" to characteristic.uuid.toString(),
            "value" to value.joinToString("") { "%02x".format(it) },
        ))
    }

    @JvmStatic
    fun dispatchScanResults(scanKey: String, results: List<ScanResult>, reportAll: Boolean) {
        // seen persists per scanKey across scans, so a device found in an earlier scan is not new
        // in a later one.
        val seen = foundDevices.getOrPut(scanKey) { ConcurrentHashMap() }
        val devices = results.mapNotNull { result ->
            val address = result.device.address
            val known = seen.containsKey(address)
            val device = JSONObject()
                .put("deviceId", address)
                .put("name", result.device.name ?: result.scanRecord?.deviceName ?: "")
                .put("localName", result.scanRecord?.deviceName ?: "")
                .put("RSSI", result.rssi)
                .put("advertisServiceUUIDs", JSONArray(result.scanRecord?.serviceUuids.orEmpty().map { it.toString() }))
            // The stored entry is refreshed on every sighting, so getBluetoothDevices shows the
            // latest RSSI and name even when no event is sent.
            seen[address] = device
            // Without reportAll only first sightings pass: a batch with known device A and new
            // device B emits only B.
            device.takeIf { reportAll || !known }
        }
        // A batch of only known devices sends no event.
        if (devices.isNotEmpty()) emitEvent("bluetoothDeviceFound", mapOf("devices" to JSONArray(devices)))
    }

    /** Ends everything the app holds: its connections, scan, listener, pairings and open adapter. */
    fun unregisterApp(applicationId: String) {
        // Iterates a filtered copy while removing; remove(key, connection) leaves a replacement
        // stored under the same key untouched.
        connections.entries.filter { it.value.applicationId == applicationId }.forEach { (key, connection) ->
            connections.remove(key, connection)
            close(connection)
        }
        receiverContext?.let { stopScan(applicationId, it) }
        foundDevices.remove(applicationId)
        listenerKeys.remove(applicationId)
        pendingPairings.entries.filter { it.value.applicationId == applicationId }.forEach { (address, request) ->
            pendingPairings.remove(address, request)
            request.timeoutTask?.let(handler::removeCallbacks)
            // Any makeBluetoothPair call of this app still waiting fails with 10006.
            request.deferred.completeExceptionally(BridgeException(10006, "no connection"))
        }
        openedApps.remove(applicationId)
        // The receiver is shared by all apps and is unregistered only after the last opened app
        // goes; receiverContext is kept.
        if (openedApps.isEmpty()) {
            receiver?.let { receiverContext?.unregisterReceiver(it) }
            receiver = null
        }
    }

    private fun close(connection: GattConnection) {
        // Rejects any operation still waiting before tearing down the gatt, then reports the
        // device as disconnected to the page.
        reject(connection, 10006, "no connection")
        connection.connected = false
        connection.gatt?.disconnect()
        connection.gatt?.close()
        emitEvent("BLEConnectionStateChange", mapOf("deviceId" to connection.deviceId, "connected" to false))
    }

    private fun stopScan(appId: String, context: Context) {
        // discoveringKeys is cleared even when no scan callback is stored.
        discoveringKeys.remove(appId)
        val callback = scans.remove(appId) ?: return
        adapterOrNull(context)?.bluetoothLeScanner?.stopScan(callback)
    }

    /**
     * Synchronized so two concurrent openBluetoothAdapter calls cannot each register a receiver.
     */
    @Synchronized
    private fun registerReceiver(context: Context) {
        receiverContext = context
        if (receiver != null) return
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        val created = BluetoothStateReceiver()
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(created, filter, Context.RECEIVER_EXPORTED)
        else context.registerReceiver(created, filter)
        receiver = created
    }

    /**
     * Only connected entries count, so a connection still being established also fails with 10006.
     */
    private fun connection(appId: String, deviceId: String): GattConnection =
        connections[connectionKey(appId, deviceId)]?.takeIf { it.connected }
            ?: throw BridgeException(10006, "no connection")

    private fun adapterOrNull(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    private fun adapter(context: Context): BluetoothAdapter =
        adapterOrNull(context) ?: throw BridgeException(10001, "not available")

    /**
     * checkBluetoothAddress accepts only upper-case colon-separated addresses, so
     * "aa:bb:cc:dd:ee:ff" is rejected with 10002.
     */
    private fun device(adapter: BluetoothAdapter, deviceId: String): BluetoothDevice =
        if (BluetoothAdapter.checkBluetoothAddress(deviceId)) adapter.getRemoteDevice(deviceId)
        else throw BridgeException(10002, "no device")

    /**
     * Parse errors become the bridge code the caller passes, so services fail with 10004 and
     * characteristics with 10005.
     */
    private fun uuid(raw: String, code: Int, message: String): UUID =
        runCatching { UUID.fromString(raw) }.getOrElse { throw BridgeException(code, message) }

    private fun fromHex(hex: String): ByteArray {
        if (hex.length % 2 != 0 || !hex.all { it in "0123456789abcdefABCDEF" }) {
            throw IllegalArgumentException("value must be a hex string")
        }
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
