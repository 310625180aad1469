/*
 * Passes a web page's log call to logcat at the requested level, and also to FileLog when the
 * manifest's debugLog flag is set. requiresUiThread returns true, and handle always returns null.
 */
package bridge

import android.util.Log
import app.bridge.WebContainerState
import logging.FileLog
import org.json.JSONObject

class LogHandler : ApiHandler {
    override val name: String = "log"

    override fun requiresUiThread(): Boolean {
        return true
    }

    override suspend fun handle(state: WebContainerState, payload: JSONObject): Any? {
        // The level is lowercased so "WARN" and "Warn" match, and any level not listed in the when
        // below logs at info.
        val level: String = payload.optString("level", "info").lowercase()
        val tag: String = payload.optString("tag").ifBlank { "H5" }
        val message: String = payload.optString("message")
        // A JSON null extra counts as absent, so no "| null" suffix is added to the message.
        val extra: Any? = payload.opt("extra").takeIf { value ->
            value != null && value != JSONObject.NULL
        }
        // The combined tag is cut to 64 characters, dropping the end of a long custom tag.
        val logTag: String = "Capsule/${state.manifest.applicationId}/$tag".take(64)
        val logMessage: String = if (extra == null) message else "$message | $extra"
        when (level) {
            "debug", "d" -> Log.d(logTag, logMessage)
            "warn", "warning", "w" -> Log.w(logTag, logMessage)
            "error", "e" -> Log.e(logTag, logMessage)
            "verbose", "v" -> Log.v(logTag, logMessage)
            else -> Log.i(logTag, logMessage)
        }
        if (state.manifest.debugLog) {
            FileLog.log(state.requireActivity(), level, tag, logMessage)
        }
        return null
    }
}
