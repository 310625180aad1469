/*
 * Routes one named Bluetooth call to BluetoothHub; names starting with "on" or "off" get no
 * category, all others fall under "bluetooth".
 */
package bridge

import app.bridge.WebContainerState
import org.json.JSONObject

class BluetoothApiHandler(override val name: String) : ApiHandler {
    override val category: String? = if (name.startsWith("on") || name.startsWith("off")) null else "bluetooth"
    override suspend fun handle(state: WebContainerState, params: JSONObject): Any {
        return BluetoothHub.handle(state, name, params)
    }
}
