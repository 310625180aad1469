/*
 * Holds one parsed page call: reply id, api name, JSON params and a timestamp.
 */
package app.bridge

import org.json.JSONObject

internal data class BridgeRequest(
    val id: String,
    val api: String,
    val params: JSONObject,
    val ts: Long,
)
