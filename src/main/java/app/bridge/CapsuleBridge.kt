/*
 * Connects page calls to registered native handlers and sends answers back as script.
 * dispatchInvoke checks consent, runs the handler and replies through respondOk or respondFail.
 * Both end in sendResponse, which builds a JSON envelope for window.capsule.__nativeCallback and
 * passes it through evaluateScript on the main thread; events use the same callback with a channel
 * envelope. mainScope and backgroundScope share one SupervisorJob, so cancelling job stops both,
 * while one failed child leaves the others running.
 */
package app.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import aiapp.util.PrivacyAgreement
import bridge.ActionRegistry
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Log tag shared by the bridge classes in this package.
 */
internal const val TAG = "Capsule"

/**
 * Kotlin facade 统管 JS 桥接：分发 bridge API 调用、记录审计日志，并通过 WebView 回调页面。
 */
class CapsuleBridge(val host: WebContainerState) {
    /**
     * Used to queue scripts on the main thread when evaluateScript is called from another thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val job: CompletableJob = SupervisorJob()
    private val exceptionHandler =
        BridgeExceptionHandler(CoroutineExceptionHandler.Key)

    /** 把安全区边距写入页面的 CSS 变量。 */
    fun injectSafeAreaInsets(insets: SafeArea) = evaluateScript(
        """
            (function(){
              document.documentElement.style.setProperty('--sat','${insets.top}px');
              document.documentElement.style.setProperty('--sab','${insets.bottom}px');
              document.documentElement.style.setProperty('--sal','${insets.left}px');
              document.documentElement.style.setProperty('--sar','${insets.right}px');
            })();
        """.trimIndent()
    )

    /** 主线程协程作用域。 */
    val mainScope = CoroutineScope(job + Dispatchers.Main.immediate + exceptionHandler)

    /** 后台协程作用域；异步 bridge API 与 notify 调用在此运行。 */
    val backgroundScope = CoroutineScope(job + Dispatchers.Default + exceptionHandler)

    /** API 注册表单例。 */
    val registry: ActionRegistry = ActionRegistry.shared.value

    /**
     * 调用前的隐私同意检查：带分类的 API（白名单除外）在未同意时抛出
     * [PrivacyConsentException]；随后记录调用日志。
     */
    fun checkBridgeCall(api: String, capability: String, category: String?) {
        val ctx = host.requireActivity()
        // Only APIs with a category need consent; names in consentFreeApis always pass.
        if (category != null && api !in consentFreeApis &&
            !PrivacyAgreement.isAgreed(ctx, host.manifest)
        ) throw PrivacyConsentException()
        // Reached only after consent passed or was not needed, so a refused call leaves no bridge
        // call line in the log.
        Log.i(
            TAG,
            "bridge call applicationId=${host.manifest.applicationId} version=${host.manifest.version} versionCode=${host.manifest.versionCode} api=$api capability=$capability"
        )
    }

    /** 记录 API 调用结果的审计日志。 */
    fun logAudit(api: String, capability: String, result: String) {
        // result is ok on success or the error message on failure, as passed by the dispatch code.
        Log.i(
            TAG,
            "audit applicationId=${host.manifest.applicationId} version=${host.manifest.version} versionCode=${host.manifest.versionCode} api=$api capability=$capability result=$result"
        )
    }

    /**
     * Path for page notifications that never replies. Blank names, unknown apis, handlers that do
     * not require the UI thread and unparsable params are all dropped; accepted calls run in
     * NotifyCoroutine on the background scope.
     */
    fun dispatchNotify(api: String, paramsJson: String) {
        // Trimmed so that ' x ' and 'x' find the same handler.
        val name = api.trim()
        if (name.isEmpty()) return
        val handler = registry.actions[name] ?: return
        if (!handler.requiresUiThread()) {
            Log.w(TAG, "notify ignored for $name")
            return
        }
        val params = try {
            // A blank string means empty params rather than a parse error.
            if (paramsJson.isBlank()) JSONObject() else JSONObject(paramsJson)
        } catch (e: Exception) {
            Log.w(TAG, "bad notify params", e)
            return
        }
        backgroundScope.launch { NotifyCoroutine(handler, this@CapsuleBridge, params, name).invoke() }
    }

    /** Runs one page call through the registry and answers the page. */
    internal suspend fun dispatchInvoke(request: BridgeRequest) = BridgeDispatchCoroutine(this, request).invoke()

    /** 向页面派发事件。 */
    fun dispatchEvent(channel: String, data: Any?) {
        // For example channel resize with data mapOf("w" to 2) becomes
        // {"channel":"resize","data":{"w":2}}.
        val envelope = JSONObject().apply {
            put("channel", channel)
            put("data", toJsonValue(data))
        }
        // The JSON text is spliced in as a JavaScript object literal; the && guard skips the call
        // when window.capsule is not defined.
        evaluateScript("window.capsule&&window.capsule.__nativeCallback($envelope)")
    }

    fun respondOk(requestId: String, api: String, data: Any?) {
        // An object becomes the payload itself, null becomes {} and any other value is wrapped
        // under data; for api pay, a result of 5 gives {"data":5,"errMsg":"pay:ok"}.
        val payload = when (val value = toJsonValue(data)) {
            is JSONObject -> value
            JSONObject.NULL -> JSONObject()
            else -> JSONObject().put("data", value)
        }
        // A handler's own errMsg is kept, and the same string is also passed as the top-level
        // errMsg.
        if (!payload.has("errMsg")) payload.put("errMsg", "$api:ok")
        sendResponse(requestId, true, payload, payload.optString("errMsg"), null, null)
    }

    fun respondFail(
        requestId: String,
        api: String,
        message: String,
        errorCode: String?,
        errorCodeInt: Int?,
    ) {
        // Adds the prefix only once: api pay with message boom gives "pay:fail boom", while
        // "pay:fail boom" is kept as it is.
        val errMsg = if (message.startsWith("$api:fail")) message else "$api:fail $message"
        sendResponse(requestId, false, null, errMsg, errorCode, errorCodeInt)
    }

    /** 把调用结果回传给页面回调；id 为空时不回传。 */
    fun sendResponse(
        id: String,
        ok: Boolean,
        data: JSONObject?,
        errMsg: String?,
        errorCode: String?,
        errorCodeInt: Int?,
    ) {
        // Requests without an id expect no answer, so nothing is sent to the page.
        if (id.isBlank()) return
        val response = JSONObject().apply {
            put("id", id)
            put("ok", ok)
            // data is already a JSONObject here, so toJsonValue returns it unchanged.
            data?.let { put("data", toJsonValue(it)) }
            if (errMsg != null) put("errMsg", errMsg)
            if (!errorCode.isNullOrBlank()) put("errorCode", errorCode)
            // The integer code is written under both errorCodeInt and errCode.
            errorCodeInt?.let {
                put("errorCodeInt", it)
                put("errCode", it)
            }
        }
        evaluateScript("window.capsule&&window.capsule.__nativeCallback($response)")
    }

    /** 在主线程上把脚本交给 WebView 执行；WebView 已释放时忽略。 */
    fun evaluateScript(script: String) {
        // The view is read when the runnable runs, not when it is built, so a view released in
        // between is skipped.
        val runnable = Runnable {
            val view = host.viewRef.get()
            view?.evaluateJavascript(script, null)
        }
        // On the main thread the script runs synchronously; from other threads it is queued on the
        // main looper, since WebView calls must happen on that thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
            return
        }
        mainHandler.post(runnable)
    }

    companion object {
        /** 这些 API 无需隐私同意即可调用。 */
        val consentFreeApis = setOf("privacy.getStatus", "privacy.revoke")

        /** 安全区度量转为 Map。 */
        fun toMetricsMap(insets: SafeArea): Map<String, Any> = mapOf(
            "top" to insets.top, "bottom" to insets.bottom, "left" to insets.left, "right" to insets.right,
            "width" to insets.width, "height" to insets.height, "density" to insets.density,
        )

        /** 把 Kotlin 值转换为可放入 JSON 的值。 */
        fun toJsonValue(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is JSONObject, is JSONArray, is Number, is Boolean, is String -> value
            is Map<*, *> -> JSONObject().apply {
                // Entries with a null key are dropped and other keys become strings; mapOf(1 to
                // null) gives {"1":null}.
                value.forEach { (key, item) -> if (key != null) put(key.toString(), toJsonValue(item)) }
            }
            is Iterable<*> -> JSONArray().apply {
                // Elements convert recursively, so a list of maps becomes an array of objects.
                value.forEach { put(toJsonValue(it)) }
            }
            is SafeArea -> JSONObject(toMetricsMap(value))
            else -> JSONObject.wrap(value) ?: value.toString()
        }
    }
}
