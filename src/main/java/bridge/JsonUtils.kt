package bridge

import org.json.JSONObject

object JsonUtils {

    /**
     * Missing, JSON null or blank values give null; a non-string value such as a number throws
     * rather than being converted.
     */
    fun optNonBlankString(key: String, obj: JSONObject): String? {
        val value = obj.opt(key)
        if (value == null || value == JSONObject.NULL) return null
        if (value !is String) {
            throw IllegalArgumentException("$key must be a string or null")
        }
        return value.ifBlank { null }
    }
}
