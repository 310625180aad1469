/*
 * Sends one JSON-RPC 2.0 request per call as an HTTP POST to the endpoint McpHandshake returned.
 * send numbers the request, attaches the bearer key and checks the X-Mcp-Nonce response header
 * against the handshake nonce before reading any body. It then returns the result subtree or
 * throws McpException. Work runs on Dispatchers.IO, and the opened connection is disconnected in
 * finally whatever the outcome.
 */
package com.zennenix.ability.mcp.internal

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zennenix.ability.mcp.model.McpException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * streamable-http POST 客户端：把 JSON-RPC 请求 POST 到**握手动态下发的** `127.0.0.1:port` 端点，
 * 带 `Authorization: Bearer` 头，校验**原始响应**的 X-Mcp-Nonce 回显，
 * 并设连接/读取超时。返回 JSON-RPC `result` 子树；error 映射为 McpException。
 */
class JsonRpc {

    companion object {
        // 超时
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 60_000
    }

    /**
     * Shared by every send on this instance, so ids start at 1 and stay distinct across concurrent
     * coroutines.
     */
    private val idSeq = AtomicInteger(0)

    suspend fun send(
        endpoint: McpHandshake.Endpoint,
        apiKey: String,
        method: String,
        params: JsonObject,
    ): JsonElement = withContext(Dispatchers.IO) {
        val payload = JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            addProperty("id", idSeq.incrementAndGet())
            addProperty("method", method)
            add("params", params)
        }.toString()

        val conn = (URL(endpoint.url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Bearer 鉴权走 HTTP 头
            setRequestProperty("Authorization", "Bearer $apiKey")
        }
        try {
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // 服务端身份对称自证：先校验原始响应 X-Mcp-Nonce，对不上直接拒绝继续通信
            // （错误响应/空体同样校验）
            val echoed = conn.getHeaderField(McpHandshake.HEADER_NONCE)
            // A missing header reads as null and also fails; code -1 is one that RetryPolicy
            // answers with a fresh handshake.
            if (echoed != endpoint.nonce) {
                throw McpException(
                    -1,
                    "服务端身份校验失败：X-Mcp-Nonce 不匹配，拒绝继续通信。",
                )
            }
            // Error statuses are still read, so a JSON-RPC error inside, say, an HTTP 500 body is
            // reported; a null errorStream becomes a blank body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (raw.isBlank()) {
                throw McpException(code, "HTTP $code，响应体为空")
            }
            val root = JsonParser.parseString(raw).asJsonObject
            // An error object takes precedence; without a numeric code the HTTP status is used, so
            // a 400 reply carrying only a message throws code 400.
            root.nonNull("error")?.asJsonObject?.let { err ->
                throw McpException(err.nonNull("code")?.asNumber?.toInt() ?: code, err.nonNull("message")?.asString ?: "HTTP $code")
            }
            return@withContext root.nonNull("result") ?: throw McpException(code, "响应缺少 result 字段")
        } finally {
            conn.disconnect()
        }
    }

}
