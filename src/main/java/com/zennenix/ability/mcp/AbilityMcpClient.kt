package com.zennenix.ability.mcp

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zennenix.ability.mcp.internal.JsonRpc
import com.zennenix.ability.mcp.internal.McpCallCodec
import com.zennenix.ability.mcp.internal.McpHandshake
import com.zennenix.ability.mcp.internal.RetryPolicy
import com.zennenix.ability.mcp.internal.nonNull
import com.zennenix.ability.mcp.internal.num
import com.zennenix.ability.mcp.internal.str
import com.zennenix.ability.mcp.internal.strList
import com.zennenix.ability.mcp.model.ConnectionInfo
import com.zennenix.ability.mcp.model.McpCallResult
import com.zennenix.ability.mcp.model.McpTool
import com.zennenix.ability.mcp.model.McpToolDetail

/**
 * 能力 MCP 协议客户端（对外入口）。
 *
 * 经 JSON-RPC 完成连线握手与工具查询/搜索/描述/调用。
 *
 * ## 使用顺序
 *  1. [connect] —— 握手，拿到端口等连线信息。
 *  2. [listTools] —— 查询工具列表（name/description/permissions/timeout/packageName）。
 *  3. [searchTools] —— 按语义搜工具，返回 Top-K 轻量条目（含相关度）。
 *  4. [describeTool] —— 取选中工具的详情。
 *  5. [callTool] —— 执行工具（参数以 JSON 字符串或 Map 传入）。
 *
 * 公开函数均为 suspend；错误通过 `Result.failure` 返回，不向外抛异常。
 */
class AbilityMcpClient(
    context: Context,
    /** 云端签发的 API key，不能为空。 */
    private val apiKey: String,
) {
    /**
     * A blank key throws IllegalArgumentException at construction. This is the one failure that is
     * not reported through Result.
     */
    init {
        require(apiKey.isNotBlank()) { "apiKey 不能为空，应为云端签发的 API key" }
    }

    /**
     * The application context is kept so that the client does not hold a reference to a
     * shorter-lived context.
     */
    private val appContext = context.applicationContext

    private val rpc = JsonRpc()

    /** Gson：describeTool 中 schema/extra 的 pretty-print 输出。 */
    private val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()

    /** Gson：序列化 arguments/_meta，保留 null 值。 */
    private val nullSafeGson: Gson = GsonBuilder().serializeNulls().create()

    /** 连线握手。 */
    private val handshake = McpHandshake(appContext)

    /** 握手缓存的端点；遇到需重握手的错误时清空并重新握手。 */
    @Volatile
    private var endpoint: McpHandshake.Endpoint? = null

    /**
     * 连线工作流（handshake）。
     *
     * 成功后端点缓存于客户端实例内。
     *
     * @return 连线信息。
     */
    suspend fun connect(): Result<ConnectionInfo> = runCatching {
        val ep = handshake.handshake(apiKey)
        // Every successful connect replaces any previously cached endpoint.
        endpoint = ep
        ConnectionInfo(port = ep.port)
    }

    /**
     * 查询工具列表。
     *
     * 发起 `tools/list` 请求；缺少 `tools` 时返回空列表。
     *
     * @return 工具列表。
     */
    suspend fun listTools(): Result<List<McpTool>> = runCatching {
        val result = call("tools/list", JsonObject())
        // The result must be a JSON object, or asJsonObject throws and the call fails. A missing
        // "tools" key yields an empty list.
        val arr = result.asJsonObject.getAsJsonArray("tools") ?: JsonArray()
        arr.map {
            val o = it.asJsonObject
            // A missing timeout becomes 0, and a missing or null packageName becomes null.
            McpTool(
                name = o.str("name"),
                description = o.str("description"),
                permissions = o.strList("permissions"),
                timeoutSec = o.num("timeout")?.toInt() ?: 0,
                packageName = o.nonNull("packageName")?.asString,
            )
        }
    }

    /**
     * 搜索工具（按语义搜工具，返回 Top-K 轻量条目）。
     *
     * 发起 `tools/search` 请求，返回条目含 name/description/score。
     *
     * @param query 搜索关键词。
     * @param topK  返回 Top-K 结果数，默认 10。
     * @return 工具列表（name + desc + score）。
     */
    suspend fun searchTools(query: String, topK: Int = 10): Result<List<McpTool>> = runCatching {
        val params = JsonObject().apply {
            addProperty("query", query)
            // topK is sent as given, with no range check on this side.
            addProperty("top_k", topK)
        }
        val result = call("tools/search", params)
        // Unlike tools/list, the search result is expected to be a bare top-level array. Any other
        // shape throws and the call fails.
        result.asJsonArray.map {
            val o = it.asJsonObject
            McpTool(
                name = o.str("name"),
                description = o.str("description"),
                score = o.num("score")?.toFloat(),
                // 搜索条目无 permissions/timeout/packageName，留默认
            )
        }
    }

    /**
     * 描述工具。
     *
     * 发起 `tools/describe` 请求，获取指定工具的结构化详情：
     * display_name/description/schema/permissions/timeout/包名/function_name/call_type/ability_id/extra。
     *
     * @param name 目标工具名。
     * @return 工具详情 [McpToolDetail]。
     */
    suspend fun describeTool(name: String): Result<McpToolDetail> = runCatching {
        val params = JsonObject().apply {
            addProperty("name", name)
        }
        val o = call("tools/describe", params).asJsonObject
        // Missing fields fall back to defaults: timeout becomes 0 and ability_id becomes -1.
        // Schemas and extra are re-serialized as pretty-printed JSON strings.
        McpToolDetail(
            name = o.str("name"),
            displayName = o.str("display_name"),
            description = o.str("description"),
            inputSchemaJson = o.nonNull("input_schema")?.let { prettyGson.toJson(it) },
            outputSchemaJson = o.nonNull("output_schema")?.let { prettyGson.toJson(it) },
            permissions = o.strList("permissions"),
            timeoutSec = o.num("timeout")?.toInt() ?: 0,
            packageName = o.nonNull("package_name")?.asString,
            functionName = o.nonNull("function_name")?.asString,
            callType = o.nonNull("call_type")?.asString,
            abilityId = o.num("ability_id")?.toInt() ?: -1,
            extraJson = o.nonNull("extra")?.let { prettyGson.toJson(it) },
        )
    }

    /**
     * 执行工具（Map 参数版，不带 meta）。
     */
    suspend fun callTool(
        name: String,
        arguments: Map<String, Any?>,
    ): Result<McpCallResult> = callTool(name, arguments, null)

    /**
     * 执行工具（Map 参数版）。
     *
     * 入参经 Gson 序列化为 argumentsJson 后调用 JSON 字符串版。
     *
     * @param name      目标工具名。
     * @param arguments 输入参数 Map，序列化为 JSON 字符串。
     * @param meta      可选附加元数据 Map。
     * @return 执行结果 [McpCallResult]。
     */
    suspend fun callTool(
        name: String,
        arguments: Map<String, Any?>,
        meta: Map<String, Any?>?,
    ): Result<McpCallResult> {
        // Serialization errors are caught here so that this overload also reports failure through
        // Result rather than by throwing.
        val json = try { nullSafeGson.toJson(arguments) } catch (e: Throwable) {
            return Result.failure(e)
        }
        return callTool(name, json, meta)
    }

    /**
     * 执行工具（JSON 字符串版，不带 meta）。
     */
    suspend fun callTool(
        name: String,
        argumentsJson: String,
    ): Result<McpCallResult> = callTool(name, argumentsJson, null)

    /**
     * 执行工具。
     *
     * 发起 `tools/call` 请求；结果由 [McpCallCodec.parseCallResult] 解析。
     *
     * @param name          目标工具名。
     * @param argumentsJson 输入参数 JSON 字符串（arguments）。
     * @param meta          可选附加元数据 Map，作为 `_meta` 随请求发送。
     * @return 执行结果 [McpCallResult]。
     */
    suspend fun callTool(
        name: String,
        argumentsJson: String,
        meta: Map<String, Any?>?,
    ): Result<McpCallResult> = runCatching {
        // arguments 解析为 JSON object（空串视为 {}）。
        val argsObj = if (argumentsJson.isBlank()) JsonObject()
            else JsonParser.parseString(argumentsJson).asJsonObject
        val params = JsonObject().apply {
            addProperty("name", name)
            add("arguments", argsObj)
            // _meta is omitted entirely when meta is null. With serializeNulls, null values inside
            // the map are kept as JSON null.
            if (meta != null) add("_meta", nullSafeGson.toJsonTree(meta))
        }
        val result = call("tools/call", params)
        McpCallCodec.parseCallResult(result.asJsonObject)
    }

    // ── 透传入口 ──────────────────────────────────────

    /**
     * 执行任意 MCP JSON-RPC 方法（原始透传入口）。
     *
     * @param method     JSON-RPC method。
     * @param paramsJson params JSON 字符串（空串 → 空 object）。
     * @return 服务端返回的 result JSON 字符串。
     */
    suspend fun rawRpc(method: String, paramsJson: String): Result<String> = runCatching {
        // Blank params become {}. Valid JSON that is not an object, such as an array, throws and
        // the call fails.
        val p = if (paramsJson.isBlank()) JsonObject()
            else JsonParser.parseString(paramsJson).asJsonObject
        // toString yields compact JSON with no pretty-printing.
        call(method, p).toString()
    }

    // ── JSON-RPC 调用（经 JsonRpc 客户端 + McpHandshake 提供端点）──────

    /**
     * 执行 JSON-RPC 方法并返回未类型化的 result JSON。
     *
     * 无缓存端点时先握手；发送失败且 [RetryPolicy] 判定需重握手时，重握手后重试一次。
     *
     * @param method JSON-RPC 方法名。
     * @param params params JSON Object。
     * @return result 字段原始 JSON（各方法再自行解析）。
     */
    private suspend fun call(method: String, params: JsonObject): JsonElement {
        // Reuse the cached endpoint, or handshake on first use. Two concurrent first calls may
        // both handshake; the last write wins, and @Volatile makes it visible to other threads.
        var ep = endpoint ?: handshake.handshake(apiKey).also { endpoint = it }
        return try {
            rpc.send(ep, apiKey, method, params)
        } catch (e: Throwable) {
            // Only errors that RetryPolicy flags trigger a rehandshake. All others propagate
            // unchanged, and the public runCatching wrappers turn them into Result.failure.
            if (!RetryPolicy.shouldRehandshake(e)) throw e
            // 清缓存、重握手、重试一次（判定见 RetryPolicy）。
            endpoint = null
            ep = handshake.handshake(apiKey)
            endpoint = ep
            // The second send is not guarded, so there is at most one retry per call. A second
            // failure propagates as is.
            rpc.send(ep, apiKey, method, params)
        }
    }

    companion object {
        /**
         * 密钥格式前缀。
         *
         * @deprecated 云端签发的 key 不保证带此前缀（实际有 64 位 hex 的形态），端侧不再据此
         *   判断。保留仅为兼容已发布的 SDK，勿在新代码中引用。
         */
        @Deprecated("云端签发的 key 不保证带此前缀（实际有 64 位 hex 的形态），端侧不再据此判断。保留仅为兼容已发布的 SDK，勿在新代码中引用。")
        const val API_KEY_PREFIX = "ak_"
    }
}
