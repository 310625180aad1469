/*
 * Starts the app and checks that reportEvent, setAnalyticsUserId and setAnalyticsCommonProperties
 * reach AppLog once AnalyticsManager has started. It also checks that a blank event name is
 * answered with an error instead.
 */
package app.analytics

import com.bytedance.applog.AppLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Test
    fun analyticsApisReachTheSdkOnceItHasStarted() {
        val harness = AppHarness.start()
        assertTrue(AnalyticsManager.started)
        val event = harness.invoke("reportEvent", """{"eventName":"open_page","pageName":"home","properties":{"n":1}}""")
        assertTrue(event.getJSONObject("data").getBoolean("accepted"))
        // eventNames.last() is checked, so the most recent event AppLog recorded must be
        // open_page.
        assertEquals("open_page", AppLog.eventNames.last())
        assertTrue(harness.invoke("setAnalyticsUserId", """{"userId":"u-42"}""").getJSONObject("data").getBoolean("accepted"))
        assertEquals("u-42", AppLog.userUniqueId)
        harness.invoke("setAnalyticsCommonProperties", """{"properties":{"plan":"pro"}}""")
        assertEquals("pro", AppLog.headers["plan"])
        // Errors come back as errMsg in the form "<api>:fail <reason>".
        assertEquals("reportEvent:fail eventName must be a non-blank string",
            harness.invoke("reportEvent", """{"eventName":""}""").getString("errMsg"))
    }
}
