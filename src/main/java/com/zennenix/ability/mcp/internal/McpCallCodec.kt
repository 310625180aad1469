/*
 * Maps a tools/call result object onto McpCallResult, defaulting a missing success to false and
 * errorCode to 0.
 */
package com.zennenix.ability.mcp.internal

import com.google.gson.JsonObject
import com.zennenix.ability.mcp.model.McpCallResult

/** tools/call 结果解析 */
internal object McpCallCodec {

    /**
     * A meta that is not a JSON object casts to null rather than failing.
     */
    fun parseCallResult(o: JsonObject): McpCallResult = McpCallResult(
        o.nonNull("success")?.asBoolean ?: false,
        o.nullableString("content"),
        o.get("structuredContent")?.toPlain(),
        o.num("errorCode")?.toInt() ?: 0,
        o.nullableString("errorMsg"),
        o.get("meta")?.toPlain() as? Map<String, Any>,
    )
}
