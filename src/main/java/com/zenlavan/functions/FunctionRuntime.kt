/*
 * Runs one named handler from a snapshot's script in a fresh QuickJs engine, with limits on
 * memory, stack, time, payload and result size. It returns a JSON envelope holding code, message,
 * success and data. invoke checks the function id, the arguments and the script size, then calls
 * execute under a timeout on Dispatchers.Default. execute holds a mutex, stages storage writes in
 * a Transaction and routes net.fetch to a Fetcher. It commits the staged writes only after the
 * script succeeds and its output validates. Any outcome other than caller cancellation becomes a
 * result with a numeric code.
 */
package com.zenlavan.functions

import com.zenlavan.bundlekit.FunctionContract
import com.zenlavan.bundlekit.FunctionDefinition
import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.QuickJsInterruptedException
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.dokar.quickjs.binding.FunctionBinding
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class FunctionRuntime(
    private val store: FunctionStore,
    private val network: FunctionNetwork = HttpFunctionNetwork(),
) {
    /**
     * Serializes execute per runtime, so one invocation's store read and commit never interleave
     * with another's. Waiting for the lock counts against the caller's timeout because it is taken
     * inside withTimeout.
     */
    private val mutex = Mutex()

    suspend fun invoke(snapshot: FunctionSnapshot, id: String, arguments: JSONObject): JSONObject {
        // A fresh id per call, exposed to the script as ctx.requestId.
        val requestId = UUID.randomUUID().toString()
        // An unknown id fails with 20004 before arguments or the script are looked at.
        val function = snapshot.contract.functions.firstOrNull { it.id == id }
            ?: return invokeFailure(20004, "Unknown function: $id")

        try {
            snapshot.contract.validateArguments(function, arguments)
            // The size is counted in UTF-8 bytes, and an empty script is rejected too. This
            // require and validateArguments both throw IllegalArgumentException, which maps to
            // code -2.
            require(snapshot.script.toByteArray().size in 1..1_048_576) {
                "Invalid function script size"
            }
        } catch (error: IllegalArgumentException) {
            return invokeFailure(-2, error.message ?: "Invalid arguments")
        }

        return try {
            // The timeout covers the lock wait, engine setup, script execution and every network
            // request.
            withTimeout(function.timeoutMs.toLong()) {
                withContext(Dispatchers.Default) {
                    execute(snapshot, function, arguments, requestId)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is also a CancellationException, so it must be caught
            // first. ensureActive rethrows if the caller was cancelled, so only this call's own
            // timeout becomes -3.
            currentCoroutineContext().ensureActive()
            invokeFailure(-3, "Function timed out")
        } catch (error: CancellationException) {
            throw error
        } catch (_: QuickJsInterruptedException) {
            // Raised when the engine's own evaluationTimeoutMillis stops running JS, and reported
            // the same way as the coroutine timeout.
            invokeFailure(-3, "Function timed out")
        } catch (error: FunctionCallException) {
            // Keeps the code carried by the exception.
            invokeFailure(error.code, error.message ?: "Function denied")
        } catch (error: Exception) {
            // Any other exception from execute, such as a failed require, becomes 20003.
            invokeFailure(20003, error.message ?: "Function execution failed")
        }
    }

    private suspend fun execute(
        snapshot: FunctionSnapshot,
        function: FunctionDefinition,
        arguments: JSONObject,
        requestId: String,
    ): JSONObject = mutex.withLock {
        // Access is checked here before reading and again before committing.
        store.checkAccess()
        // The transaction works on the stored document as read here. Nothing reaches the store
        // until commitTo.
        val transaction = Transaction(store.read(), function.hostCapabilities)
        val fetcher = Fetcher(snapshot.contract, function, network)
        var output: JSONObject
        // A new engine per call, so no JS state survives between invocations. The finally block
        // closes it on every path.
        val quickJs = QuickJs.create(Dispatchers.Default)
        try {
            // 16 MiB heap and a 256 KiB stack.
            quickJs.memoryLimit = 16L * 1024 * 1024
            quickJs.maxStackSize = 256L * 1024
            // Mirrors withTimeout so that synchronous JS loops, which never suspend, can also be
            // stopped.
            quickJs.evaluationTimeoutMillis = function.timeoutMs.toLong()
            quickJs.defineBinding(
                "__capsuleHost",
                object : AsyncFunctionBinding<Any?> {
                    override suspend fun invoke(args: Array<Any?>): Any? {
                        // Stops a cancelled invocation from starting further writes or requests.
                        currentCoroutineContext().ensureActive()
                        // The generated program always sends an operation name plus a
                        // JSON-stringified payload, so anything else is rejected.
                        require(args.size == 2 && args[0] is String && args[1] is String) {
                            "Invalid host call"
                        }
                        val operation = args[0] as String
                        val payload = args[1] as String
                        // net.fetch goes to the Fetcher. Every other operation goes to the
                        // Transaction, which rejects names not declared in hostCapabilities.
                        return if (operation == "net.fetch") fetcher.fetch(payload)
                        else transaction.call(operation, payload)
                    }
                },
            )
            // The result arrives through this deferred, not through evaluate's return value. The
            // program calls __capsuleComplete from either its try or its catch branch.
            val completion = CompletableDeferred<String>()
            quickJs.defineBinding(
                "__capsuleComplete",
                FunctionBinding<Unit> { args ->
                    require(args.size == 1 && args[0] is String) { "Invalid JS result" }
                    val result = args[0] as String
                    // 260 * 1024 = 266,240 UTF-8 bytes.
                    require(result.toByteArray().size <= 260 * 1024) {
                        "Function result is too large"
                    }
                    completion.complete(result)
                },
            )

            quickJs.evaluate<Any?>(
                program(snapshot.script, function, arguments, requestId),
                "functions.js",
            )
            // If complete is never called, this suspends until the timeout cancels it.
            output = JSONObject(completion.await())
        } finally {
            quickJs.close()
        }

        // The program's envelope is either {ok: true, data} or {ok: false, code, message}.
        if (!output.getBoolean("ok")) {
            // JS numbers arrive as doubles. For example, 4001 passes as 4001, while 1.5, 3e10 and
            // 0 all fall back to 20003. Zero is excluded because result treats code 0 as success.
            val numericCode = output.optDouble("code", 20003.0)
            // Accept only integral, non-zero codes that fit in an Int.
            val code = if (
                numericCode.isFinite() &&
                numericCode % 1.0 == 0.0 &&
                numericCode in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() &&
                numericCode != 0.0
            ) numericCode.toInt() else 20003
            return invokeFailure(code, output.optString("message", "Function failed"))
        }
        // Output is validated before any commit, so invalid output discards the staged storage
        // writes.
        val data = output.opt("data")
        snapshot.contract.validateOutput(function, data)
        // A call cancelled or timed out at this point never persists its writes.
        currentCoroutineContext().ensureActive()
        store.checkAccess()
        transaction.commitTo(store)
        result(0, "OK", data)
    }

    /**
     * Holds one invocation's private working copy of the stored document.
     */
    private class Transaction(
        private var document: JSONObject,
        private val capabilities: Set<String>,
    ) {
        /**
         * Lets read-only calls skip the store commit.
         */
        private var changed = false

        /**
         * Synchronized so overlapping host calls from async JS see and replace document one at a
         * time.
         */
        @Synchronized
        fun call(operation: String, payload: String): String {
            // The operation name itself must be listed in the function's declared capabilities.
            require(operation in capabilities) { "Host capability not declared: $operation" }
            // The size is checked before JSON parsing.
            require(payload.toByteArray().size <= 256 * 1024) {
                "Host payload is too large"
            }
            val request = JSONObject(payload)
            val key = request.getString("key")
            // Keys must be 1 to 128 characters and cannot be any of the three prototype-related
            // names.
            require(key.isNotEmpty() && key.length <= 128 &&
                key !in setOf("__proto__", "constructor", "prototype")
            ) { "Invalid storage key" }
            return when (operation) {
                "storage.read" -> FunctionContract.jsonText(document.opt(key))
                "storage.write" -> {
                    // Works on a copy, so a write that breaks the quota leaves document unchanged.
                    val next = JSONObject(document.toString())
                    // Without remove, a value field must be present, because JSONObject.get throws
                    // when it is absent.
                    if (request.optBoolean("remove")) next.remove(key) else next.put(key, request.get("value"))
                    // The quota is at most 1024 keys and MAX_STORE_BYTES of serialized UTF-8 JSON.
                    require(
                        next.length() <= 1024 &&
                            next.toString().toByteArray().size <= MAX_STORE_BYTES,
                    ) { "Function storage quota exceeded" }
                    document = next
                    changed = true
                    "null"
                }
                else -> error("Unsupported host capability: $operation")
            }
        }

        @Synchronized
        fun commitTo(store: FunctionStore) {
            if (changed) store.commit(document)
        }
    }

    /**
     * Created per invocation, so the fetch count limits one call's requests, not the runtime's.
     */
    private class Fetcher(
        private val contract: FunctionContract,
        private val function: FunctionDefinition,
        private val network: FunctionNetwork,
    ) {
        private var count = 0

        suspend fun fetch(payload: String): String {
            // net.fetch bypasses the Transaction's capability check, so it is checked here.
            require("net.fetch" in function.hostCapabilities) { "Host capability not declared: net.fetch" }
            require(payload.toByteArray().size <= 256 * 1024) {
                "Host payload is too large"
            }
            // The counter goes up before the request is validated, so rejected attempts also
            // count. The 17th call fails.
            synchronized(this) {
                count += 1
                require(count <= MAX_FETCHES) { "Too many network requests in one call" }
            }
            val request = JSONObject(payload)
            var target = request.getString("url")
            // A missing or empty method means GET. Matching is case-insensitive because of
            // uppercase.
            var method = request.optString("method", "GET").ifEmpty { "GET" }.uppercase()
            require(method in FETCH_METHODS) { "Unsupported HTTP method: $method" }
            val headers = headers(request.optJSONObject("headers"))
            // isNull is true for both an absent body and a JSON null.
            var body = if (request.isNull("body")) null else request.getString("body")
            require(method !in setOf("GET", "HEAD") || body == null) {
                "$method requests cannot have a body"
            }
            var checkedUrl = checkUrl(target)
            // runInterruptible lets cancellation interrupt the blocking network call on the IO
            // dispatcher.
            var response = runInterruptible(Dispatchers.IO) {
                network.fetch(FetchRequest(checkedUrl, method, headers, body), function.timeoutMs)
            }
            var redirects = 0
            // Each redirect target goes through checkUrl again, so a redirect cannot leave https
            // or the allowed hosts.
            while (true) {
                // The location header is looked up under its lowercase name only.
                val location = response.headers["location"]
                if (response.status !in REDIRECT_STATUSES || location == null) break
                // Relative locations resolve against the last checked URL.
                target = URI(checkedUrl).resolve(location).toString()
                // A 303 always switches to GET with no body, and 301/302 do so only after POST.
                // 307/308 keep the method and body.
                if (response.status == 303 || (response.status in 301..302 && method == "POST")) {
                    method = "GET"
                    body = null
                }
                redirects += 1
                // The sixth redirect throws, so one fetch makes at most six requests but counts
                // once toward MAX_FETCHES.
                require(redirects <= MAX_REDIRECTS) { "Too many redirects" }
                checkedUrl = checkUrl(target)
                response = runInterruptible(Dispatchers.IO) {
                    network.fetch(FetchRequest(checkedUrl, method, headers, body), function.timeoutMs)
                }
            }
            // Returns the final URL, so the script can see where redirects led.
            return JSONObject()
                .put("status", response.status)
                .put("url", checkedUrl)
                .put("headers", JSONObject(response.headers))
                .put("body", response.body)
                .toString()
        }

        private fun checkUrl(raw: String): String {
            val uri = try {
                URI(raw)
            } catch (_: URISyntaxException) {
                throw IllegalArgumentException("Invalid URL: $raw")
            }
            // A URL without a scheme gives null, which never equals "https".
            require(uri.scheme.equals("https", ignoreCase = true)) { "Only https URLs are allowed" }
            require(uri.rawUserInfo == null) { "URLs must not contain credentials" }
            // host is null when the authority is missing or cannot be parsed as a server host.
            val host = uri.host ?: throw IllegalArgumentException("Invalid URL host: $raw")
            require(contract.isHostAllowed(host)) { "Host not allowed: $host" }
            // The ASCII form is what is sent and reported back as url.
            return uri.toASCIIString()
        }

        private fun headers(raw: JSONObject?): Map<String, String> {
            if (raw == null) return emptyMap()
            // Allows at most 32 headers. A name must be 1 to 64 token characters. A value must be
            // at most 8192 characters with no CR or LF. Forbidden names are matched
            // case-insensitively, but the original casing is sent.
            require(raw.length() <= 32) { "Too many request headers" }
            return linkedMapOf<String, String>().also { result ->
                raw.keys().asSequence().forEach { key ->
                    require(key.matches(Regex("[A-Za-z0-9!#$%&'*+.^_`|~-]{1,64}"))) {
                        "Invalid header name: $key"
                    }
                    val normalized = key.lowercase()
                    require(normalized !in FORBIDDEN_HEADERS) { "Header not allowed: $key" }
                    val value = raw.getString(key)
                    require(value.length <= 8192 && '\r' !in value && '\n' !in value) {
                        "Invalid header value: $key"
                    }
                    result[key] = value
                }
            }
        }
    }

    companion object {
        private const val MAX_REDIRECTS = 5
        const val MAX_FETCHES = 16
        const val MAX_STORE_BYTES = 5 * 1024 * 1024
        private val FETCH_METHODS = setOf("GET", "HEAD", "POST", "PUT", "DELETE")
        private val REDIRECT_STATUSES = setOf(301, 302, 303, 307, 308)
        private val FORBIDDEN_HEADERS = setOf(
            "host",
            "content-length",
            "connection",
            "keep-alive",
            "transfer-encoding",
            "te",
            "trailer",
            "upgrade",
            "proxy-authorization",
            "proxy-connection",
        )

        /**
         * The message is cut to 2000 characters, success is true only for code 0, and a Kotlin
         * null data becomes JSON null.
         */
        fun result(code: Int, message: String, data: Any? = null): JSONObject = JSONObject()
            .put("code", code)
            .put("message", message.take(2000))
            .put("success", code == 0)
            .put("data", data ?: JSONObject.NULL)

        /**
         * Captures both bindings and JSON.parse/stringify, then deletes the bindings from
         * globalThis before the script runs. The script then cannot reach the raw host functions
         * or replace the JSON helpers. The script receives a null-prototype exports object, and
         * the handler is picked from it by name. requestId and the handler name are quoted with
         * JSONObject.quote, while the arguments are inlined as JSON text. ctx.fetch stringifies
         * non-string bodies and adds a JSON Content-Type if none is set. A thrown error's
         * functionCode, or 20003 if it is falsy, becomes the failure code.
         */
        private fun program(
            script: String,
            function: FunctionDefinition,
            arguments: JSONObject,
            requestId: String,
        ): String = """
            (async function() {
              'use strict';
              const nativeCall = globalThis.__capsuleHost;
              const complete = globalThis.__capsuleComplete;
              delete globalThis.__capsuleComplete;
              delete globalThis.__capsuleHost;
              const parse = JSON.parse, stringify = JSON.stringify;
              const call = async (op, value) => parse(await nativeCall(op, stringify(value)));
              const ctx = Object.freeze({
                requestId: ${JSONObject.quote(requestId)},
                storage: Object.freeze({
                  get: key => call('storage.read', {key}),
                  set: (key, value) => call('storage.write', {key, value}),
                  remove: key => call('storage.write', {key, remove: true})
                }),
                async fetch(url, init) {
                  const options = init || {};
                  const headers = Object.assign({}, options.headers || {});
                  let body = options.body == null ? null : options.body;
                  if (body !== null && typeof body !== 'string') {
                    body = stringify(body);
                    if (!Object.keys(headers).some(name => name.toLowerCase() === 'content-type')) headers['Content-Type'] = 'application/json';
                  }
                  const r = await call('net.fetch', {url: String(url), method: options.method, headers, body});
                  return Object.freeze({
                    status: r.status, ok: r.status >= 200 && r.status < 300, url: r.url, headers: Object.freeze(r.headers),
                    text: async () => r.body,
                    json: async () => parse(r.body)
                  });
                },
                fail(code, message) { const e = new Error(message); e.functionCode = code; throw e; }
              });
              const handlers = Object.create(null);
              try {
                (function(exports) {
                  $script
                })(handlers);
                const handler = handlers[${JSONObject.quote(function.handler)}];
                if (typeof handler !== 'function') throw new Error('Function handler not found');
                const data = await handler($arguments, ctx);
                if (data === undefined) throw new Error('Function must return data');
                return complete(stringify({ok: true, data}));
              } catch(e) {
                return complete(stringify({ok: false, code: e && e.functionCode || 20003, message: String(e && e.message || e)}));
              }
            })()
        """.trimIndent()

        private fun invokeFailure(code: Int, message: String): JSONObject = result(code, message)
    }
}
