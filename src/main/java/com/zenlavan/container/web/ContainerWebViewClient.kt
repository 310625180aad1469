/*
 * Steers a WebView's navigation and resource loading for a local host. Main-frame links that
 * resolve to a local URL are reloaded, allowed links load normally, and the rest go to an external
 * activity. localReloadUrl and mainFrameFailed act as a loop guard shared by the callbacks. A
 * local URL is reloaded at most once until a main frame finishes on the allowed host without
 * error. Page start and page finish inject the SDK through callbacks. Finish also pushes safe-area
 * insets, dispatches appShow and marks the home page as loaded.
 */
package com.zenlavan.container.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import app.bridge.CapsuleBridge
import runtime.ContainerHost
import app.bridge.permission.UrlPolicy
import app.web.MediaResponder

// WebViewClient
//
// 本地导航重载到解析后的可信 URL；/media/ 请求交给 MediaResponder，其余交给 WebViewAssetLoader；
// 不被放行的链接交给系统打开。
internal class ContainerWebViewClient(
    // shouldInterceptRequest 处理 /media/ 请求时使用。
    private val context: android.content.Context,
    private val assetLoader: WebViewAssetLoader,
    private val host: String,
    private val entryUrl: String,
    private val debug: Boolean,
    private val callbacks: ContainerHost,
    // preview 模式的来源，参与导航放行与媒体请求。
    private val previewOrigin: String? = null,
) : WebViewClient() {

    // 最近一次本地重载的目标 URL，避免对同一 URL 反复重载。
    private var localReloadUrl: String? = null
    /**
     * Set by onReceivedError for the main frame and cleared by onPageStarted. It stops
     * onPageFinished from releasing the reload guard after a failed load.
     */
    private var mainFrameFailed: Boolean = false

    /**
     * Returns false when the same URL is already the reload target, and true when a load is queued
     * with post rather than run inside the current callback.
     */
    private fun reloadLocal(view: WebView, url: String): Boolean {
        if (localReloadUrl == url) return false
        localReloadUrl = url
        view.post { view.loadUrl(url) }
        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val urlString = request.url.toString()
        val localUrl = UrlPolicy.resolveAllowedUrl(urlString, host, entryUrl)
        // Returns true even when reloadLocal skips a repeat, so the original navigation is
        // cancelled either way.
        if (request.isForMainFrame && localUrl != null) {
            if (debug) Log.i("Capsule", "local navigation $urlString -> $localUrl")
            reloadLocal(view, localUrl)
            return true
        }
        // False lets the WebView load the allowed URL itself.
        if (UrlPolicy.isNavigationAllowed(urlString, host, previewOrigin)) return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (view.context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                view.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // 没有可处理的 app 时转抛，与非法 URL 走同一个 catch。
                throw IllegalArgumentException("no app for url")
            }
            true    // 外链已交给系统处理，这次导航不再由 WebView 接手。
        } catch (e: IllegalArgumentException) {
            // 没有 app 或 scheme 非法 → 静默退掉避免 crash。
            //
            // debug 时记一行方便看是哪条 URL 没接住。
            if (debug) Log.w("Capsule", "external launch failed: $urlString")
            // Also true on failure, so the WebView never tries to load a URL it was not allowed to
            // load.
            true
        }
    }

    // 媒体 → /media/ 流；其余 → AssetLoader。
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Falls back to the raw URL when it cannot be resolved; requestUri reuses the original Uri
        // object when the string is unchanged.
        val urlStr = UrlPolicy.resolveAllowedUrl(request.url.toString(), host, entryUrl)
            ?: request.url.toString()
        val requestUri = if (urlStr == request.url.toString()) request.url else Uri.parse(urlStr)
        val path = requestUri.path.orEmpty()
        if (requestUri.host == host && path.startsWith("/media/")) {
            // The header map is looked up by exact key, so both spellings are tried.
            val rangeHeader = request.requestHeaders["Range"] ?: request.requestHeaders["range"]
            return MediaResponder.handleRequest(context, path, rangeHeader, previewOrigin)
        }
        return assetLoader.shouldInterceptRequest(requestUri)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        mainFrameFailed = false
        // The SDK is injected here and again on finish, so a page gets it early and once more
        // after it has loaded.
        callbacks.activity.injectSdk(callbacks.webView, callbacks.config.debugLog)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // 主帧加载成功且属于本地 host 时清除重载标记。
        if (!mainFrameFailed && UrlPolicy.isAllowedHost(url, host)) localReloadUrl = null
        // about: pages such as a blank page skip injection, the safe-area push and markHomeLoaded.
        if (url.startsWith("about:")) return
        callbacks.activity.injectSdk(callbacks.webView, callbacks.config.debugLog)
        val insets = callbacks.activity.currentSafeArea()
        callbacks.activity.lastSafeArea = insets
        callbacks.bridge.injectSafeAreaInsets(insets)
        callbacks.bridge.dispatchEvent("appShow", mapOf("safeArea" to CapsuleBridge.toMetricsMap(insets)))
        callbacks.activity.markHomeLoaded()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        super.onReceivedError(view, request, error)
        if (!request.isForMainFrame) return
        mainFrameFailed = true
        val failingUrl = UrlPolicy.resolveAllowedUrl(request.url.toString(), host, entryUrl)
        // The error stays silent in two cases. The first is a host-lookup failure on a local URL
        // for which a reload was newly queued. The second is any other error on the URL already
        // being reloaded. Example: the first ERROR_HOST_LOOKUP on local X queues a reload. If X
        // then fails with host lookup again, reloadLocal returns false and the error is shown.
        if ((failingUrl != null && error.errorCode == ERROR_HOST_LOOKUP &&
                reloadLocal(view, failingUrl)) ||
            (failingUrl != null && localReloadUrl == failingUrl &&
                error.errorCode != ERROR_HOST_LOOKUP)) return
        callbacks.activity.showError("${error.errorCode}: ${error.description}")
    }
}
