// Stand-in for the Ability app's MCP server (another app, not here): JSON-RPC 2.0 over HTTP on
// 127.0.0.1, POST /mcp with "Authorization: Bearer <issued api key>", the handshake's nonce echoed
// in X-Mcp-Nonce on every answer. It serves tools/list, tools/search, tools/describe and tools/call
// for a few small tools of its own that work on their arguments.
package com.zennenix.ability.server

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class AbilityMcpServer(private val context: Context) : Closeable {
    val nonce: String = UUID.randomUUID().toString()
    private val socket = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort

    private class Tool(
        val name: String,
        val displayName: String,
        val description: String,
        val abilityId: Int,
        /** Each argument is a string; all are required. */
        val arguments: List<String>,
        /** A permission the Ability app must hold for this tool (10304 without it). */
        val permission: String? = null,
        /** Whether the user must have agreed to the Ability app's privacy policy (10501 without it). */
        val needsPrivacy: Boolean = false,
        val run: (JSONObject) -> JSONObject,
    )

    private val notes get() = context.getSharedPreferences("ability_server_notes", Context.MODE_PRIVATE)

    private val tools = listOf(
        Tool("text.stats", "文本统计", "统计一段文本的字符数、词数和行数", 1, listOf("text")) { args ->
            val text = args.getString("text")
            JSONObject().put("characters", text.length)
                .put("words", text.split(Regex("\\s+")).count { it.isNotEmpty() })
                .put("lines", if (text.isEmpty()) 0 else text.lines().size)
        },
        Tool("notes.save", "保存笔记", "把一条笔记按标题保存到能力应用", 2, listOf("title", "text")) { args ->
            notes.edit().putString(args.getString("title"), args.getString("text")).commit()
            JSONObject().put("saved", args.getString("title")).put("total", notes.all.size)
        },
        Tool("notes.search", "查找笔记", "按关键词查找已保存的笔记", 3, listOf("query"), needsPrivacy = true) { args ->
            val query = args.getString("query")
            val found = notes.all.filter { (title, text) -> title.contains(query) || text.toString().contains(query) }
            JSONObject().put("notes", JSONArray(found.map { (title, text) -> JSONObject().put("title", title).put("text", text) }))
        },
        Tool("sms.send", "发送短信", "向一个号码发送短信", 4, listOf("to", "text"), permission = Manifest.permission.SEND_SMS) { args ->
            @Suppress("DEPRECATION") val sms = SmsManager.getDefault()
            val parts = sms.divideMessage(args.getString("text"))
            sms.sendMultipartTextMessage(args.getString("to"), null, parts, null, null)
            JSONObject().put("sent", true).put("parts", parts.size)
        },
    )

    init {
        thread(isDaemon = true, name = "ability-mcp-$port") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use(::serve) }
            }
        }
    }

    override fun close() = socket.close()

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream().buffered())
        val requestLine = readLine(input) ?: return
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0).also { input.readFully(it) }
        val (status, answer) = answer(requestLine, headers["authorization"], String(body, Charsets.UTF_8))
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\n" +
            "Content-Type: application/json; charset=utf-8\r\nContent-Length: ${bytes.size}\r\n" +
            "X-Mcp-Nonce: $nonce\r\nConnection: close\r\n\r\n"
        client.getOutputStream().apply { write(head.toByteArray(Charsets.ISO_8859_1)); write(bytes); flush() }
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return line.takeIf { it.isNotEmpty() }?.toString()
            if (b == '\n'.code) return line.toString().removeSuffix("\r")
            line.append(b.toChar())
        }
    }

    /** Returns the HTTP status and the JSON-RPC answer. */
    private fun answer(requestLine: String, authorization: String?, body: String): Pair<Int, JSONObject> {
        if (!requestLine.startsWith("POST /mcp ")) return 404 to error(null, 404, "not found")
        val key = authorization?.removePrefix("Bearer ")
        if (authorization?.startsWith("Bearer ") != true || key !in AbilityServerProvider.issuedKeys) {
            return 401 to error(null, 401, "api key not accepted")
        }
        val request = runCatching { JSONObject(body) }.getOrNull() ?: return 400 to error(null, -32700, "parse error")
        val id = request.opt("id")
        val params = request.optJSONObject("params") ?: JSONObject()
        return try {
            val result: Any = when (request.optString("method")) {
                "tools/list" -> JSONObject().put("tools", JSONArray(tools.map { it.summary() }))
                "tools/search" -> search(params.optString("query"), params.optInt("top_k", 10))
                "tools/describe" -> find(params.optString("name")).detail()
                "tools/call" -> call(find(params.optString("name")), params.optJSONObject("arguments") ?: JSONObject())
                else -> return 200 to error(id, -32601, "method not found")
            }
            200 to JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result)
        } catch (e: NoSuchElementException) {
            200 to error(id, 404, e.message ?: "tool not found")
        }
    }

    private fun error(id: Any?, code: Int, message: String) = JSONObject().put("jsonrpc", "2.0")
        .put("id", id ?: JSONObject.NULL).put("error", JSONObject().put("code", code).put("message", message))

    private fun find(name: String) = tools.firstOrNull { it.name == name } ?: throw NoSuchElementException("tool not found: $name")

    private fun Tool.summary() = JSONObject().put("name", name).put("description", description)
        .put("permissions", JSONArray(listOfNotNull(permission))).put("timeout", 30).put("packageName", PACKAGE)

    private fun Tool.detail() = JSONObject().put("name", name).put("display_name", displayName).put("description", description)
        .put("input_schema", JSONObject().put("type", "object").put("required", JSONArray(arguments))
            .put("properties", JSONObject().apply { arguments.forEach { put(it, JSONObject().put("type", "string")) } }))
        .put("output_schema", JSONObject().put("type", "object"))
        .put("permissions", JSONArray(listOfNotNull(permission))).put("timeout", 30).put("package_name", PACKAGE)
        .put("function_name", name.substringAfter('.')).put("call_type", "sync").put("ability_id", abilityId).put("extra", JSONObject())

    /** Scores each tool by the share of the query's words found in its name, label and description. */
    private fun search(query: String, topK: Int): JSONArray {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val scored = tools.map { tool ->
            val text = "${tool.name} ${tool.displayName} ${tool.description}".lowercase()
            tool to if (words.isEmpty()) 0.0 else words.count { text.contains(it) }.toDouble() / words.size
        }.filter { it.second > 0 }.sortedByDescending { it.second }.take(topK)
        return JSONArray(scored.map { (tool, score) -> JSONObject().put("name", tool.name).put("description", tool.description).put("score", score) })
    }

    private fun call(tool: Tool, arguments: JSONObject): JSONObject {
        val missing = tool.arguments.filter { !arguments.has(it) }
        val failure = when {
            missing.isNotEmpty() -> 400 to "missing arguments: ${missing.joinToString()}"
            tool.needsPrivacy && !privacyAgreed() -> 10501 to "the user has not agreed to the privacy policy"
            tool.permission != null && context.checkSelfPermission(tool.permission) != PackageManager.PERMISSION_GRANTED ->
                10304 to "permission not granted: ${tool.permission}"
            else -> null
        }
        if (failure != null) return JSONObject().put("success", false).put("errorCode", failure.first).put("errorMsg", failure.second)
        val output = tool.run(arguments)
        return JSONObject().put("success", true).put("content", output.toString()).put("structuredContent", output)
            .put("errorCode", 0).put("meta", JSONObject().put("tool", tool.name))
    }

    /** Whether the user agreed to the Ability app's privacy policy, which that app's own UI records. */
    private fun privacyAgreed() =
        context.getSharedPreferences("ability_server", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false)

    private companion object {
        /** The Ability app's package, which holds the tools' permissions. */
        const val PACKAGE = "com.zennenix.ability"
    }
}
