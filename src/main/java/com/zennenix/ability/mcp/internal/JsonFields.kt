/*
 * Extension helpers read Gson object fields, treating a missing key and an explicit JSON null
 * alike as absent.
 */
package com.zennenix.ability.mcp.internal

import com.google.gson.JsonElement
import com.google.gson.JsonObject

// JSON 字段取值 helper：服务端可能显式发 JSON null，必须按"缺失"处理，不能 !!
internal fun JsonObject.nonNull(key: String): JsonElement? = get(key)?.takeIf { !it.isJsonNull }

internal fun JsonObject.str(key: String): String = nonNull(key)?.asString.orEmpty()

internal fun JsonObject.num(key: String): Number? = nonNull(key)?.asNumber

/** 字符串列表：缺失 / 显式 null / 非数组 归为空列表，数组内 null 跳过 */
internal fun JsonObject.strList(key: String): List<String> =
    nonNull(key)?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?.mapNotNull { e -> if (e.isJsonNull) null else e.asString }
        .orEmpty()
