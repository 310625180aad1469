/*
 * Checks that a signed bundle dropped in the external files dir replaces the packaged one when the
 * app starts. It also checks that bundles are refused when signed with another key, carrying a
 * version code that is not newer, or carrying a changed function contract. drop writes the
 * repackaged bundle, whose entry page title names its version code, so entryPage shows which
 * bundle is being served.
 */
package aiapp.util

import com.zenlavan.container.Capsule
import java.io.File
import java.security.KeyPairGenerator
import java.security.PrivateKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.AppHarness
import testing.SignedBundle

/** Signed hot-fix bundles dropped into the external files dir, as a download would leave them. */
@RunWith(RobolectricTestRunner::class)
class HotfixBundlesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun asset(path: String) = app.assets.open("ai-app/$path").readBytes()

    private fun drop(versionCode: Int, script: String, contract: ByteArray = asset("functions/contract.json"), key: PrivateKey = SignedBundle.testKey) =
        SignedBundle.dropRepackaged(app, versionCode, mapOf("index.html" to "<html><title>v$versionCode</title></html>".toByteArray(),
            "functions/contract.json" to contract, "functions/index.js" to script.toByteArray()), key)

    /**
     * The `!!` fails the test when the virtual host gives no response for the entry page.
     */
    private fun AppHarness.entryPage() = request("https://${Capsule.config.virtualHost}/aiapp/index.html")!!.data.bufferedReader().readText()

    @Test
    fun newerSignedBundleIsAppliedAndServed() {
        val dropped = drop(2, "exports['notes.add'] = async function (args) { return args.text.length; };")
        val harness = AppHarness.start()
        // The dropped file is gone after start, so it was taken in.
        assertFalse(dropped.exists())
        assertEquals("<html><title>v2</title></html>", harness.entryPage())
        val answer = harness.invoke("functions.invoke", """{"functionId":"notes.add","arguments":{"text":"abc"}}""")
        // The new script returns the text's length, so "abc" gives 3, nested under data.data of
        // the reply.
        assertEquals(3, answer.getJSONObject("data").getInt("data"))

        // A bundle already placed as incoming.bundle is applied when the app comes back.
        drop(3, "exports['notes.add'] = async function () { return 0; };")
            .renameTo(File(app.filesDir, "capsule-bundles/incoming.bundle"))
        // Version 3, placed directly as incoming.bundle, is picked up once the activity is paused
        // and resumed and the looper is idled.
        harness.controller.pause().resume()
        harness.idle()
        assertEquals("<html><title>v3</title></html>", harness.entryPage())
    }

    @Test
    fun badSignatureOlderVersionAndChangedContractAreRefused() {
        val packaged = String(asset("index.html"))
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        val changed = JSONObject(String(asset("functions/contract.json")))
        changed.getJSONArray("functions").getJSONObject(0).put("version", 2)
        val script = String(asset("functions/index.js"))
        // There are three cases: a signature from a freshly generated RSA key, version code 1, and
        // version 2 whose first contract function has its version set to 2.
        for (bad in listOf({ drop(2, script, key = otherKey) }, { drop(1, script) }, { drop(2, script, changed.toString().toByteArray()) })) {
            bad()
            val harness = AppHarness.start()
            assertEquals(packaged, harness.entryPage())
            // A refused bundle leaves no current manifest, and the packaged page is still served.
            assertFalse(File(app.filesDir, "capsule-bundles/current/manifest.json").exists())
            // Each case tears its harness down, so the next case starts a fresh activity.
            harness.controller.pause().stop().destroy()
        }
    }
}
