/*
 * Checks a default start. The WebView loads the bundle entry on the virtual host, and requests to
 * that host are answered from the bundle with MIME types by file extension. The bundle's
 * manifest.json is withheld with a 404. Once the page has finished, a script is injected that sets
 * the debug-log flag to false and defines window.capsule, while the error panel stays hidden.
 */
package com.zenlavan.container

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheBundleEntryAndServesItsFiles() {
        val app = AppHarness.start()
        val host = Capsule.config.virtualHost
        assertEquals("https://$host/aiapp/index.html", shadowOf(app.webView).lastLoadedUrl)
        val entry = app.request("https://$host/aiapp/index.html")!!
        assertEquals("text/html", entry.mimeType)
        assertTrue(entry.data.bufferedReader().readText().contains("<title>"))
        assertEquals("text/javascript", app.request("https://$host/sdk/capsule.js")!!.mimeType)
        assertEquals("text/css", app.request("https://$host/aiapp/app.css")!!.mimeType)
        assertEquals(404, app.request("https://$host/aiapp/manifest.json")!!.statusCode)
        app.pageFinished()
        assertTrue(app.scripts().any { it.contains("window.__capsuleDebugLog=false;") && it.contains("window.capsule") })
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.error_panel)!!.visibility)
    }
}
