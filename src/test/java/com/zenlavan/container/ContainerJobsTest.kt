/*
 * Robolectric tests of the container activity's own jobs. They cover a failed start with retry,
 * the privacy consent gate, app-link routing, bridge reply formats and lifecycle events,
 * self-update download, debug preview, page logging and back navigation. Capsule.init swaps the
 * global configuration; the two tests that switch it set a working configuration again before they
 * end. LoopbackHttps serves the update download, and awaitScript polls for results that arrive
 * after background work.
 */
package com.zenlavan.container

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import testing.AppHarness
import testing.LoopbackHttps
import testing.SignedBundle
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContainerJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun missingManifestShowsTheErrorPanelAndRetryStartsAgain() {
        // An asset root without a manifest makes the start fail, and the error message names the
        // path it looked for.
        Capsule.init(app, ContainerConfig(assetRoot = "no-such-bundle"))
        val harness = AppHarness.start(agree = false)
        val panel = harness.activity.findViewById<View>(R.id.error_panel)!!
        assertEquals(View.VISIBLE, panel.visibility)
        val message = harness.activity.findViewById<android.widget.TextView>(R.id.error_message)!!.text.toString()
        assertTrue(message, message.contains("no-such-bundle/manifest.json"))
        // The working configuration is restored before Retry is tapped. The retry then gets past
        // the manifest and stops at the privacy panel, because consent was not given.
        Capsule.init(app, ContainerConfig(assetRoot = "ai-app"))
        harness.activity.findViewById<View>(R.id.error_retry)!!.performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, harness.activity.findViewById<View>(R.id.privacy_panel)!!.visibility)
    }

    @Test
    fun privacyPanelGatesTheStartAndConsentGatedApis() {
        val declined = AppHarness.start(agree = false)
        assertEquals(View.VISIBLE, declined.activity.findViewById<View>(R.id.privacy_panel)!!.visibility)
        // Until the user agrees, no WebView is created at all.
        assertNull(declined.activity.webView)
        declined.activity.findViewById<View>(R.id.privacy_decline)!!.performClick()
        assertTrue(declined.activity.isFinishing)

        val agreed = AppHarness.start()
        assertTrue(agreed.invoke("privacy.getStatus").getJSONObject("data").getBoolean("agreed"))
        assertTrue(agreed.invoke("setStorage", """{"key":"k","data":1}""").getBoolean("ok"))
        // Revoking consent turns storage calls into "privacy consent required" failures, and
        // getStatus reports agreed=false.
        assertTrue(agreed.invoke("privacy.revoke").getBoolean("ok"))
        val refused = agreed.invoke("setStorage", """{"key":"k","data":1}""")
        assertEquals("setStorage:fail privacy consent required", refused.getString("errMsg"))
        assertFalse(agreed.invoke("privacy.getStatus").getJSONObject("data").getBoolean("agreed"))
    }

    @Test
    fun appLinksLoadSameOriginTargetsOnly() {
        // The target is percent-encoded: %2Faiapp%2Fpage.html%3Fa%3D1 decodes to
        // /aiapp/page.html?a=1. It is loaded against the virtual host, and the extra from=push
        // parameter does not reach the loaded URL.
        val link = "stepxvibe://open/${app.packageName}?url=%2Faiapp%2Fpage.html%3Fa%3D1&from=push"
        val harness = AppHarness.start(intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val host = Capsule.config.virtualHost
        assertEquals("https://$host/aiapp/page.html?a=1", shadowOf(harness.webView).lastLoadedUrl)

        // A link delivered to the running activity through onNewIntent is routed the same way.
        harness.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("page.html", "next.html"))))
        assertEquals("https://$host/aiapp/next.html?a=1", shadowOf(harness.webView).lastLoadedUrl)
        // A target on another origin is ignored: the last loaded URL stays on next.html.
        harness.controller.newIntent(Intent(Intent.ACTION_VIEW,
            Uri.parse("stepxvibe://open/${app.packageName}?url=https%3A%2F%2Fevil.example%2F")))
        assertEquals("https://$host/aiapp/next.html?a=1", shadowOf(harness.webView).lastLoadedUrl)
    }

    @Test
    fun bridgeAnswersRepliesErrorsAndEvents() {
        val harness = AppHarness.start()
        val manifest = harness.invoke("getManifest")
        assertTrue(manifest.getBoolean("ok"))
        assertEquals("demo.capsule", manifest.getJSONObject("data").getString("applicationId"))
        // Successful replies carry ok=true, the data and errMsg "<api>:ok".
        assertEquals("getManifest:ok", manifest.getString("errMsg"))
        assertEquals("nope:fail unknown api", harness.invoke("nope").getString("errMsg"))
        // Argument text that is not valid JSON, such as "{oops", fails with "invalid params"
        // instead of throwing.
        assertEquals("getManifest:fail invalid params", harness.invoke("getManifest", "{oops").getString("errMsg"))
        // appShow is sent once the page has finished loading, and its data includes the safe area.
        harness.pageFinished()
        assertTrue(harness.events("appShow").single().getJSONObject("data").has("safeArea"))
        // Pause sends appHide and resume sends a second appShow. Trimming at RUNNING_CRITICAL
        // sends memoryWarning with level 15, the value of that platform constant.
        harness.controller.pause()
        harness.controller.resume()
        harness.activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        // Runs the queued main-thread work so the events are delivered before they are counted.
        harness.idle()
        assertEquals(1, harness.events("appHide").size)
        assertEquals(2, harness.events("appShow").size)
        assertEquals(15, harness.events("memoryWarning").single().getJSONObject("data").getInt("level"))
    }

    @Test
    fun selfUpdateDownloadsTheApkAndHandsItToTheInstaller() {
        // The built resources archive serves as the download payload; only byte-for-byte equality
        // with the saved file is checked.
        val apk = File("target/resources.ap_").readBytes()
        LoopbackHttps { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.write(apk)
        }.use { server ->
            val intent = Intent(app, WebContainerActivity::class.java)
                .putExtra(WebContainerActivity.EXTRA_UPDATE_DOWNLOAD_URL, "${server.base}/update.apk")
                .putExtra(WebContainerActivity.EXTRA_UPDATE_VERSION_CODE, 30000L)
            val harness = AppHarness.start(intent = intent)
            // Depending on whether installing from unknown sources is allowed, the activity opens
            // either the installer view or that settings page.
            val started = harness.awaitScript { shadowOf(harness.activity).nextStartedActivity }
            assertTrue(started.action, started.action in setOf(Intent.ACTION_VIEW,
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
            // The download is saved under cache/updates/update.apk.
            assertTrue(File(app.cacheDir, "updates/update.apk").readBytes().contentEquals(apk))
        }
        val failing = Intent(app, WebContainerActivity::class.java)
            .putExtra(WebContainerActivity.EXTRA_UPDATE_DOWNLOAD_URL, "https://127.0.0.1:9/none.apk")
            .putExtra(WebContainerActivity.EXTRA_UPDATE_VERSION_CODE, 30000L)
        val harness = AppHarness.start(intent = failing)
        val dialog = harness.awaitScript { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(app.getString(R.string.self_update_failed), shadowOf(dialog).let {
            dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString() })
    }

    @Test
    fun debugPreviewLoadsTheRemoteEntry() {
        // In a debug configuration the preview URL is loaded as given. With debug=false the same
        // intent falls back to the bundle entry.
        Capsule.init(app, ContainerConfig(debug = true))
        val intent = Intent(app, WebContainerActivity::class.java)
            .putExtra(WebContainerActivity.EXTRA_PREVIEW_URL, "https://preview.example/dev/index.html")
        val harness = AppHarness.start(intent = intent)
        assertEquals("https://preview.example/dev/index.html", shadowOf(harness.webView).lastLoadedUrl)
        Capsule.init(app, ContainerConfig(debug = false))
        val release = AppHarness.start(intent = intent)
        assertEquals("https://${Capsule.config.virtualHost}/aiapp/index.html", shadowOf(release.webView).lastLoadedUrl)
    }

    @Test
    fun pageLogReachesLogcatAndTheDebugLogFile() {
        val harness = AppHarness.start()
        // The page log is written to logcat under "Capsule/<applicationId>/<tag>", with the
        // message and the extra JSON joined by " | ". "warn" maps to Log.WARN.
        harness.bridge.notify("log", """{"level":"warn","tag":"home","message":"hello","extra":{"n":1}}""")
        val line = harness.awaitScript {
            ShadowLog.getLogsForTag("Capsule/demo.capsule/home").firstOrNull()
        }
        assertEquals("hello | {\"n\":1}", line.msg)
        assertEquals(android.util.Log.WARN, line.type)

        // A bundle that turns debugLog on also writes the page's log to the log file.
        SignedBundle.dropRepackaged(harness.activity, 2) { it.put("debugLog", true) }
        val debug = AppHarness.start()
        debug.bridge.notify("log", """{"level":"error","tag":"home","message":"to file"}""")
        val file = File(debug.activity.filesDir, "logs/capsule.log")
        // Only the line's end is asserted: the level letter E, the tag and the message. The text
        // before that varies.
        assertTrue(debug.awaitScript { file.takeIf { it.isFile }?.readText()?.takeIf { it.isNotEmpty() } }.endsWith(" E home: to file\n"))
    }

    @Test
    fun backGoesThroughWebViewHistoryThenEnds() {
        val harness = AppHarness.start()
        val web = shadowOf(harness.webView)
        web.pushEntryToHistory("https://${Capsule.config.virtualHost}/aiapp/index.html")
        web.pushEntryToHistory("https://${Capsule.config.virtualHost}/aiapp/page.html")
        // With two history entries, back goes back in the WebView once and leaves the activity
        // open. With the history cleared, back finishes the activity.
        harness.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(harness.activity.isFinishing)
        harness.webView.clearHistory()
        harness.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(harness.activity.isFinishing)
    }
}
