package testing

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.zenlavan.container.R
import com.zenlavan.container.WebContainerActivity
import com.zenlavan.container.bridge.JsBridge
import android.webkit.ValueCallback
import android.webkit.WebSettings
import androidx.webkit.WebSettingsCompat
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Starts the app as the launcher would, and talks to its page through the registered bridge. */
class AppHarness(val controller: ActivityController<WebContainerActivity>) {
    val activity: WebContainerActivity get() = controller.get()
    val webView: WebView get() = activity.webView!!
    val bridge: JsBridge get() = shadowOf(webView).getJavascriptInterface("CapsuleBridge") as JsBridge
    private var callbackSeq = 0

    /** Invokes an API as the page does and returns the reply the page gets, `{id, ok, data, errMsg}`. */
    fun invoke(api: String, params: String = "{}"): JSONObject = reply(send(api, params))

    /** Invokes an API without waiting; [reply] reads its answer. */
    fun send(api: String, params: String = "{}"): String {
        val id = "t${++callbackSeq}"
        bridge.invoke(api, params, id)
        idle()
        return id
    }

    fun reply(id: String): JSONObject = awaitScript { replies().firstOrNull { it.optString("id") == id } }

    /** Every `__nativeCallback` payload the page has received so far. */
    fun replies(): List<JSONObject> = scripts().mapNotNull { script ->
        val prefix = "window.capsule&&window.capsule.__nativeCallback("
        if (script.startsWith(prefix)) JSONObject(script.removePrefix(prefix).removeSuffix(")")) else null
    }

    fun events(channel: String): List<JSONObject> = replies().filter { it.optString("channel") == channel }

    fun scripts(): List<String> = RecordingWebView.scripts.toList()

    fun <T : Any> awaitScript(timeoutMs: Long = 10_000, find: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            find()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out; page got: ${scripts().takeLast(5)}" }
            Thread.sleep(10)
        }
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** What the WebView reports once the entry page has loaded. */
    fun pageFinished() {
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url ?: shadowOf(webView).lastLoadedUrl)
        idle()
    }

    fun request(url: String, headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, FakeRequest(url, headers))

    companion object {
        /** Launches the app; with [agree] the user accepts the privacy panel first. */
        fun start(agree: Boolean = true, intent: android.content.Intent? = null): AppHarness {
            RecordingWebView.scripts.clear()
            val controller = if (intent == null) Robolectric.buildActivity(WebContainerActivity::class.java)
            else Robolectric.buildActivity(WebContainerActivity::class.java, intent)
            val harness = AppHarness(controller.setup())
            if (agree) harness.activity.findViewById<android.view.View>(R.id.privacy_agree)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return harness
        }
    }
}

/** Keeps every script the app evaluates in its WebView (the stock shadow keeps only the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}

class FakeRequest(private val url: String, private val headers: Map<String, String> = emptyMap()) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}

/**
 * Robolectric has no WebView APK, so androidx.webkit finds none of its features while the
 * platform reports them; this stands in for the provider's algorithmic-darkening switch.
 */
@Implements(WebSettingsCompat::class)
class WebViewProviderSettings {
    companion object {
        var algorithmicDarkening: Boolean? = null

        @JvmStatic
        @Implementation
        fun setAlgorithmicDarkeningAllowed(settings: WebSettings, allow: Boolean) {
            algorithmicDarkening = allow
        }
    }
}
