/*
 * Handles WebView chrome callbacks. Camera and microphone requests must pass an origin check and a
 * declared-scope filter. Requests that survive are passed, with this client, to a
 * PermissionGrantCoroutine launched in scope. The client tracks one pending request in
 * pendingCapture and answers every request through settle.
 */
package com.zenlavan.container.web

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.bridge.permission.UrlPolicy
import app.web.PermissionGrantCoroutine

// WebChromeClient
//
// - onConsoleMessage：debug=true 时把 app 的 console 输出转发到 ADB log。
// - onJsAlert：JS 的 alert() 直接 confirm 掉，避免阻塞。
internal class ContainerChromeClient(
    private val debug: Boolean,
    private val allowedOrigins: Set<String>,
    private val declaredScopes: Set<String>,
    private val scope: CoroutineScope,
    internal val authorize: suspend (String, String) -> Boolean,
) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        if (debug) {
            Log.d(
                "Capsule",
                "js[${consoleMessage.messageLevel()}] " +
                    "${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} " +
                    consoleMessage.message(),
            )
        }
        // Returning true marks the message as handled even when debug is false, so it is never
        // forwarded to the log in release builds.
        return true
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.confirm()
        // True tells WebView the dialog was handled, and the confirm above resolves it so the
        // page's script continues.
        return true
    }

    /**
     * The capture request currently awaiting its grant coroutine; it is cleared only by a matching
     * cancel.
     */
    internal var pendingCapture: PermissionRequest? = null

    override fun onPermissionRequest(request: PermissionRequest) {
        val origin = request.origin?.let { it.toString() }
        val requested = request.resources?.toList() ?: emptyList()
        val requestOrigin = origin?.let { UrlPolicy.originOf(it) }
        // Both sides are normalised with UrlPolicy.originOf before comparing; an empty
        // allowedOrigins or an unparsable origin denies everything.
        val granted = if (requestOrigin != null && allowedOrigins.isNotEmpty() &&
            allowedOrigins.any { UrlPolicy.originOf(it) == requestOrigin }
        ) {
            // Example: video and audio are requested, and declaredScopes holds only "camera";
            // granted becomes [RESOURCE_VIDEO_CAPTURE]. Other resource kinds map to null and are
            // dropped.
            requested.mapNotNull { resource ->
                when (resource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                        "camera" to "recordVideo"
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                        "record" to "recordAudio"
                    else -> null
                }?.takeIf { declaredScopes.contains(it.first) }?.let { resource }
            }.distinct()
        } else {
            emptyList()
        }
        // When nothing is grantable the request is denied at once, and any tracked pendingCapture
        // is left as it is.
        if (granted.isEmpty()) {
            settle(request, emptyList())
            return
        }
        // Only the latest request is tracked. A newer request denies the one it replaces and a
        // cancel drops it; the older coroutine then settles nothing.
        pendingCapture?.let { settle(it, emptyList()) }
        pendingCapture = request
        scope.launch { PermissionGrantCoroutine(granted, this@ContainerChromeClient, request).grant() }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        // The identity check means cancelling an older, already replaced request cannot clear the
        // newer one.
        if (pendingCapture === request) pendingCapture = null
    }

    /**
     * An empty list denies; otherwise exactly the listed resources are granted. A request that was
     * already answered throws IllegalStateException, which is logged rather than propagated.
     */
    internal fun settle(request: PermissionRequest, resources: List<String>) {
        try {
            if (resources.isEmpty()) request.deny() else request.grant(resources.toTypedArray())
        } catch (error: IllegalStateException) {
            Log.w("Capsule", "web capture permission already settled", error)
        }
    }

}
