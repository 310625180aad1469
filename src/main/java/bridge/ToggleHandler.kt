package bridge

import app.bridge.WebContainerState
import bridge.ActionRouter as BluetoothHub
import org.json.JSONObject

class ToggleHandler(override val name: String) : ApiHandler {
    /**
     * Names starting with "on" or "off" get no category. All other names fall under bluetooth.
     */
    override val category: String? = if (name.startsWith("on") || name.startsWith("off")) null else "bluetooth"
    override suspend fun handle(context: WebContainerState, params: JSONObject): Any {
        return BluetoothHub.handle(context, name, params)
    }
}
