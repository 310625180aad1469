/*
 * Obtains the local MCP server endpoint by querying a content provider with the api key, a step
 * needed before any JsonRpc call. handshake runs the query on Dispatchers.IO and turns the first
 * row's port and nonce into an Endpoint. JsonRpc posts to its url and compares its nonce with each
 * response header. A null or empty cursor throws McpException code -2.
 */
package com.zennenix.ability.mcp.internal

import android.content.Context
import android.net.Uri
import android.util.Log
import com.zennenix.ability.mcp.model.McpException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 跨进程 ContentProvider 握手：取得 MCP Server 的端点。
 *
 * 走常量固定的 provider authority `com.zennenix.ability.mcp`，以 api_key 作为查询条件。
 *
 * MCP 协议在 HTTP 上：本类只取 url（`http://127.0.0.1:{port}/mcp`，streamable-http 单 POST 端点）
 * 与 nonce（响应头回显校验自证），HTTP POST 本身由 [JsonRpc] 发。
 */
class McpHandshake(private val context: Context) {

    /**
     * The url always points at the loopback address on the given port, with path /mcp.
     */
    data class Endpoint(val port: Int, val nonce: String) {
        val url: String get() = "http://127.0.0.1:$port/mcp"
    }

    suspend fun handshake(apiKey: String): Endpoint = withContext(Dispatchers.IO) {
        val cursor = context.contentResolver.query(HANDSHAKE_URI, null, SELECTION_API_KEY, arrayOf(apiKey), null)
            ?: throw McpException(
                -2,
                "MCP 握手失败：provider 返回 null。可能原因：Ability 未安装；MCP Server 未启动；端口被其它进程占用（服务端会 fail closed 拒绝应答）；调用方被拒。",
            )
        cursor.use { c ->
            if (!c.moveToFirst()) {
                throw McpException(-2, "MCP 握手失败：provider 返回空结果")
            }
            // Only the first row is read; a missing port or nonce column makes
            // getColumnIndexOrThrow throw.
            val port = c.getInt(c.getColumnIndexOrThrow(COL_PORT))
            val nonce = c.getString(c.getColumnIndexOrThrow(COL_NONCE))
            Endpoint(port, nonce).also { Log.i(TAG, "handshake ok: port=${it.port}") }
        }
    }

    companion object {
        private const val TAG = "McpHandshake"
        private const val AUTHORITY = "com.zennenix.ability.mcp"
        private const val PATH_HANDSHAKE = "handshake"
        private val HANDSHAKE_URI: Uri = Uri.parse("content://$AUTHORITY/$PATH_HANDSHAKE")
        private const val COL_PORT = "port"
        private const val COL_NONCE = "nonce"
        private const val SELECTION_API_KEY = "api_key"

        /**
         * 服务端在此**响应头**回显握手得到的 nonce。
         * [JsonRpc] 每次响应校验此头 == 握手得到的 nonce。
         */
        const val HEADER_NONCE = "X-Mcp-Nonce"
    }
}
