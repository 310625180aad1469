/*
 * Tests the permission layer through the bridge. Runtime scopes are asked, granted and denied
 * through the system prompt and the app's own dialog. WebView capture requests are decided by
 * origin, ability checks show a dialog that depends on a security record, and those records are
 * loaded page by page from a loopback server. answer plays the system by granting or denying in
 * the shadow application and delivering the matching result, while CaptureRequest plays a WebView
 * PermissionRequest and records how it was settled.
 */
package app.bridge.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import aiapp.util.ManifestReader
import androidx.lifecycle.lifecycleScope
import com.zenlavan.container.Capsule
import com.zenlavan.container.R
import kotlinx.coroutines.async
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
import kotlinx.coroutines.runBlocking
import testing.AppHarness
import testing.LoopbackHttps

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Answers the system permission prompt the activity raised, as the system does. */
    private fun answer(harness: AppHarness, grant: Boolean) {
        // The request being answered is the next activity the container started for a result.
        val request = harness.awaitScript { shadowOf(harness.activity).nextStartedActivityForResult }
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // The shadow's permission state is changed too, so later checks see the same answer.
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result carries the asked names and one result per name, all with the same value.
        shadowOf(harness.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        harness.idle()
    }

    @Test
    fun runtimePermissionsAreAskedGrantedDeniedAndReported() {
        val harness = AppHarness.start()
        val camera = harness.send("requestPermission", """{"scope":"scope.camera"}""")
        answer(harness, grant = true)
        assertTrue(harness.reply(camera).getJSONObject("data").getBoolean("granted"))
        // The status query names the scope without its "scope." prefix and still resolves to
        // camera.
        assertEquals("granted", harness.invoke("getPermissionStatus", """{"scope":"camera"}""").getJSONObject("data").getString("state"))
        val settings = harness.invoke("getSetting").getJSONObject("data").getJSONObject("authSetting")
        assertTrue(settings.getBoolean("scope.camera"))
        // authSetting lists scope.record as false before it has been asked.
        assertFalse(settings.getBoolean("scope.record"))
        val location = harness.send("requestPermission", """{"scope":"scope.userLocation"}""")
        answer(harness, grant = true)
        assertTrue(harness.reply(location).getJSONObject("data").getBoolean("granted"))

        val record = harness.send("requestPermission", """{"scope":"scope.record"}""")
        answer(harness, grant = false)
        assertFalse(harness.reply(record).getJSONObject("data").getBoolean("granted"))
        // Asked before, so the app's own dialog comes first; "later" answers without a prompt.
        val again = harness.send("requestPermission", """{"scope":"scope.record"}""")
        val dialog = harness.awaitScript { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        dialog.findViewById<View>(R.id.permission_later)!!.performClick()
        assertFalse(harness.reply(again).getJSONObject("data").getBoolean("granted"))
        val afterContinue = harness.send("authorize", """{"scope":"scope.record"}""")
        harness.awaitScript { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            .findViewById<View>(R.id.permission_continue)!!.performClick()
        // No rationale after a denial means a permanent one: "continue" opens the app's settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(harness.activity).nextStartedActivity.action)
        // Even after "continue" opens settings, the reply is still a failure with "auth deny".
        assertEquals("authorize:fail auth deny", harness.reply(afterContinue).getString("errMsg"))
        // A scope outside the known set fails with "invalid scope".
        assertEquals("authorize:fail invalid scope", harness.invoke("authorize", """{"scope":"scope.nope"}""").getString("errMsg"))
    }

    @Test
    fun webViewCaptureRequestsAreGrantedOnlyWhenAuthorised() {
        // CAMERA is granted up front, so the capture request needs no system prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val harness = AppHarness.start()
        val chrome = shadowOf(harness.webView).webChromeClient
        val trusted = CaptureRequest("https://${Capsule.config.virtualHost}/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(trusted)
        // The grant arrives after a wait and covers exactly the video capture resource that was
        // asked for.
        harness.awaitScript { trusted.granted }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), trusted.granted)
        val foreign = CaptureRequest("https://evil.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(foreign)
        // A request from another origin is denied at once, with no wait, and grant is never
        // called.
        assertTrue(foreign.denied)
        assertNull(foreign.granted)
    }

    @Test
    fun abilityRecordsDecideTheDialogAndGrantsAreKept() {
        val harness = AppHarness.start()
        val authorizer = AbilityAuthorizer(harness.activity, ManifestReader.readManifest(app, "ai-app"))
        // check starts checkAbility on the activity's lifecycle scope, so its result is read with
        // getCompleted after idling.
        fun check(name: String) = harness.activity.lifecycleScope.async { authorizer.checkAbility(name) }

        val pass = check("weather.query")
        harness.idle()
        // weather.query settles true without any dialog being answered.
        assertTrue(pass.isCompleted && pass.getCompleted())

        val three = check("contacts.read")
        val dialog = harness.awaitScript { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // contacts.read shows the three-option dialog, in which the "always" button is visible.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ability_auth_always)!!.visibility)
        dialog.findViewById<View>(R.id.ability_auth_always)!!.performClick()
        harness.idle()
        assertTrue(three.getCompleted())
        assertEquals("ALWAYS_ALLOW", harness.invoke("permission.getAbilityGrants")
            .getJSONObject("data").getJSONObject("grants").getString("contacts.read"))
        // Once ALWAYS_ALLOW is stored, a second check completes after idling with no click.
        assertTrue(check("contacts.read").also { harness.idle() }.getCompleted())

        val two = check("sms.send")
        // The `!==` test keeps the wait from matching the earlier dialog.
        val twoDialog = harness.awaitScript { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== dialog } }
        // sms.send gets a dialog with no "always" button, and deny settles the check false.
        assertEquals(View.GONE, twoDialog.findViewById<View>(R.id.ability_auth_always)!!.visibility)
        twoDialog.findViewById<View>(R.id.ability_auth_deny)!!.performClick()
        harness.idle()
        assertFalse(two.getCompleted())

        val once = check("unknown.ability")
        harness.awaitScript { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== twoDialog } }
            .findViewById<View>(R.id.ability_auth_once)!!.performClick()
        harness.idle()
        assertTrue(once.getCompleted())

        // Two grants are held at this point; clearing reports 2 and leaves the grant map empty.
        assertEquals(2, harness.invoke("permission.clearAbilityGrants").getJSONObject("data").getInt("cleared"))
        assertEquals(0, harness.invoke("permission.getAbilityGrants").getJSONObject("data").getJSONObject("grants").length())
    }

    @Test
    fun remoteRecordsAreFetchedPageByPageKeptAndDecide() {
        LoopbackHttps("services.example") { exchange ->
            val page = Regex("pageNum=(\\d+)").find(exchange.requestURI.query)!!.groupValues[1].toInt()
            val record = if (page == 1) """{"abilityName":"sms.send","dataLevel":"D1 短信","appName":"短信","redLine":0}"""
                else """{"abilityName":"weather.query","dataLevel":"D4 位置","appName":"天气","redLine":0}"""
            val body = """{"code":200,"msg":"ok","data":{"current":$page,"size":1,"total":2,"records":[$record]}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }.use {
            val harness = AppHarness.start()
            val manifest = ManifestReader.readManifest(app, "ai-app")
            try {
                // load reports 2, one record from each page.
                assertEquals(2, runBlocking { AbilitySecurityLoader(manifest, app).load() })
                // The project's records win over the seed; names they lack still come from it.
                assertEquals(SecurityOption.PASS, AbilitySecurityRepository.optionsFor(harness.activity, manifest, "sms.send"))
                assertEquals(SecurityOption.THREE_OPTIONS, AbilitySecurityRepository.optionsFor(harness.activity, manifest, "contacts.read"))
                // Kept across processes: a fresh memory reads the stored records.
                AbilitySecurityRepository.seedsByKey.clear()
                // In the previous test weather.query passed, but its stored remote record now
                // gives THREE_OPTIONS.
                assertEquals(SecurityOption.THREE_OPTIONS, AbilitySecurityRepository.optionsFor(harness.activity, manifest, "weather.query"))
            } finally {
                // The map is cleared in finally as well, so loaded records do not carry into other
                // tests.
                AbilitySecurityRepository.seedsByKey.clear()
            }
        }
    }

    /**
     * In this fake WebView request, granted stays null until grant is called, and deny only sets
     * denied.
     */
    private class CaptureRequest(private val from: String, private vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources(): Array<String> = arrayOf(*wanted)
        override fun grant(resources: Array<out String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }
}
