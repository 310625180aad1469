/*
 * Moves single values between bridge arguments and JSON text: it reads an optional string
 * argument, renders a value as a JSON literal, and parses a literal back into a Kotlin value.
 */
package bridge

import org.json.JSONObject
import org.json.JSONTokener

object JsonUtils {

    /**
     * A missing key, JSON null or a blank string gives null, and any non-string value such as 5
     * throws IllegalArgumentException.
     */
    fun optNonBlankString(key: String, obj: JSONObject): String? {
        val value = obj.opt(key)
        if (value == null || value == JSONObject.NULL) return null
        if (value !is String) {
            throw IllegalArgumentException("$key must be a string or null")
        }
        return value.ifBlank { null }
    }

    /**
     * A value that JSONObject.wrap cannot convert falls back to its quoted toString.
     */
    fun toJsonLiteral(value: Any?): String {
        return when (value) {
            null -> "null"
            is Boolean, is Number -> value.toString()
            is String -> JSONObject.quote(value)
            is JSONObject -> value.toString()
            else -> JSONObject.wrap(value)?.toString() ?: JSONObject.quote(value.toString())
        }
    }

    fun parseJsonValue(input: String): Any? {
        val raw = input.trim()
        if (raw == "null") return null
        if (raw == "true") return true
        if (raw == "false") return false
        // Long is tried before Double, so "42" gives 42L and "4.2" gives 4.2.
        if (raw.toLongOrNull() != null) return raw.toLong()
        if (raw.toDoubleOrNull() != null) return raw.toDouble()
        // Quoted strings are unescaped by a JSON parse; objects and arrays come back as
        // JSONObject / JSONArray. Other text is returned trimmed.
        if (raw.startsWith("{") || raw.startsWith("[")) return JSONTokener(raw).nextValue()
        // Wrapping the text in an object lets JSONObject handle the unescaping.
        if (raw.startsWith("\"") && raw.endsWith("\"")) return JSONObject("{\"v\":$raw}").getString("v")
        return raw
    }
}
