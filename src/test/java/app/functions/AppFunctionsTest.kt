/*
 * Drives the packaged bundle's functions through the functions.invoke bridge API and checks the
 * reply codes. The tests cover stored data kept between calls, fetch through the host with
 * redirects followed and plain http refused, and refusals for an unknown id, for arguments that
 * break the contract, and for revoked consent when the host is reached directly.
 */
package app.functions

import com.zenlavan.container.functions.AppFunctionHostProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppHarness
import testing.LoopbackHttps

/** functions.invoke runs the packaged bundle's functions in QuickJS. */
@RunWith(RobolectricTestRunner::class)
class AppFunctionsTest {
    /**
     * arguments is pasted in as raw JSON text, so callers pass a JSON object literal.
     */
    private fun AppHarness.function(id: String, arguments: String): JSONObject =
        invoke("functions.invoke", """{"functionId":"$id","arguments":$arguments}""")

    @Test
    fun packagedFunctionKeepsItsStorageBetweenCalls() {
        val harness = AppHarness.start()
        val first = harness.function("notes.add", """{"text":"牛奶"}""").getJSONObject("data")
        assertEquals(0, first.getInt("code"))
        assertTrue(first.getBoolean("success"))
        // notes.add answers a count that grows by one per call, 1 then 2, so the store outlives a
        // single call.
        assertEquals(1, first.getInt("data"))
        assertEquals(2, harness.function("notes.add", """{"text":"面包"}""").getJSONObject("data").getInt("data"))
    }

    @Test
    fun fetchGoesThroughTheHostAndFollowsRedirects() {
        LoopbackHttps { exchange ->
            if (exchange.requestURI.path == "/old") {
                exchange.responseHeaders.add("Location", "/new")
                exchange.sendResponseHeaders(302, -1)
            } else {
                exchange.sendResponseHeaders(200, 5)
                exchange.responseBody.write("hello".toByteArray())
            }
        }.use { server ->
            val harness = AppHarness.start()
            val page = harness.function("page.status", """{"url":"${server.base}/old"}""").getJSONObject("data")
            assertEquals(0, page.getInt("code"))
            // The function's fetch of /old ends on /new, with status 200 and length 5 for "hello".
            assertEquals(200, page.getJSONObject("data").getInt("status"))
            assertEquals(5, page.getJSONObject("data").getInt("length"))
            val plain = harness.function("page.status", """{"url":"http://127.0.0.1/"}""").getJSONObject("data")
            // An http URL is refused with code 20003 and that message.
            assertEquals(20003, plain.getInt("code"))
            assertEquals("Only https URLs are allowed", plain.getString("message"))
        }
    }

    @Test
    fun unknownFunctionsBadArgumentsAndMissingConsentAreRefused() {
        val harness = AppHarness.start()
        assertEquals(20004, harness.function("notes.drop", "{}").getJSONObject("data").getInt("code"))
        val bad = harness.function("notes.add", """{"text":1}""").getJSONObject("data")
        // A number for text, and an extra argument key, both give code -2 with success false.
        assertEquals(-2, bad.getInt("code"))
        assertFalse(bad.getBoolean("success"))
        assertEquals(-2, harness.function("notes.add", """{"text":"a","extra":1}""").getJSONObject("data").getInt("code"))

        // The host is taken from the application, outside the bridge.
        val host = (harness.activity.application as AppFunctionHostProvider).appFunctionHost!!
        // The system's path reaches the host directly; without consent it refuses.
        harness.invoke("privacy.revoke")
        val refused = runBlocking { host.invoke("notes.add", JSONObject().put("text", "x")) }
        // After privacy.revoke, the host answers 10501 instead of running the function.
        assertEquals(10501, refused.getInt("code"))
    }
}
