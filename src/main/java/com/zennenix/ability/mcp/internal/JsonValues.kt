/*
 * Converts Gson values to plain Kotlin data. nullableString accepts only real JSON strings, and
 * toPlain recursively turns a tree into maps, lists, booleans, strings and numbers, with
 * wholeOrDouble choosing each number's type.
 */
package com.zennenix.ability.mcp.internal

import com.google.gson.JsonElement
import com.google.gson.JsonObject

// 只取 JSON string；number/object/array 误发给 content 按缺失处理，不走 asString 强转
internal fun JsonObject.nullableString(key: String): String? {
    val v = get(key) ?: return null
    if (v.isJsonNull) return null
    if (!v.isJsonPrimitive || !v.asJsonPrimitive.isString) return null
    return v.asString
}

/**
 * JsonElement → 普通 Map/List/原始值（供放入 McpCallResult.structuredContent/meta）。
 * JSON 整数还原为 Int（超出 Int 范围为 Long），其余数字为 Double。
 */
fun JsonElement.toPlain(): Any? = when {
    isJsonNull -> null
    isJsonPrimitive -> asJsonPrimitive.let { p ->
        when {
            p.isBoolean -> p.asBoolean
            p.isNumber -> wholeOrDouble(p.asNumber)
            else -> p.asString
        }
    }
    isJsonArray -> asJsonArray.map { it.toPlain() }
    isJsonObject -> asJsonObject.entrySet().associate { (k, v) -> k to v.toPlain() }
    else -> null
}

private fun wholeOrDouble(n: Number): Number {
    val d = n.toDouble()
    // Whole values become Int, or Long beyond Int range: 3.0 gives 3 and 5000000000 gives a Long,
    // while 2.5, NaN and infinities stay Double.
    return if (!d.isNaN() && !d.isInfinite() && d % 1.0 == 0.0) {
        val l = d.toLong()
        if (l in Int.MIN_VALUE..Int.MAX_VALUE) l.toInt() else l
    } else {
        d
    }
}
