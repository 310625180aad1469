/*
 * Tests the AbilityMcp JavaScript interface (McpBridge) against AbilityServerProvider, registered
 * under the authority "com.zennenix.ability.mcp". Each call passes a fresh id. The bridge answers
 * by running window.__abilityMcpCallback(id, ok, payload) in the WebView, and the test finds that
 * script among those executed and parses it. Setup registers the provider and adds an issued key
 * before the app starts. Teardown shuts the server down and empties the key set, which lives on
 * the provider class and so outlives each test.
 */
package com.zenlavan.container.bridge

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.widget.TextView
import aiapp.util.ManifestReader
import androidx.lifecycle.lifecycleScope
import app.bridge.permission.AbilityAuthorizer
import com.zenlavan.container.R
import com.zennenix.ability.server.AbilityServerProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.AppHarness

/** window.AbilityMcp against the stand-in Ability app, registered as the installed app would be. */
@RunWith(RobolectricTestRunner::class)
class AbilityMcpTest {
    private lateinit var server: AbilityServerProvider
    private lateinit var harness: AppHarness
    /**
     * Read from the WebView shadow on each access, so it is the interface the activity registered
     * under "AbilityMcp".
     */
    private val mcp get() = shadowOf(harness.webView).getJavascriptInterface("AbilityMcp") as McpBridge
    /**
     * Counter behind the call ids m1, m2, …, which keeps ids unique within a test so each reply
     * can be matched to its call.
     */
    private var seq = 0

    @Before
    fun start() {
        server = Robolectric.setupContentProvider(AbilityServerProvider::class.java, "com.zennenix.ability.mcp")
        // Adds a key to the set the provider accepts. keysThatAreBlankOrNotIssuedAreRefused clears
        // this set, and connect is then refused.
        AbilityServerProvider.issuedKeys += "demo-api-key"
        harness = AppHarness.start()
    }

    @After
    fun stop() {
        // Stops the server and empties the shared key set, so the next test starts without earlier
        // state.
        server.shutdown()
        AbilityServerProvider.issuedKeys.clear()
    }

    /** Makes a call as the page does and returns `__abilityMcpCallback`'s (ok, parsed payload). */
    private fun call(send: McpBridge.(String) -> Unit): Pair<Boolean, Any> {
        // The id is passed to the bridge method and then used by await to pick out this call's
        // callback among all the scripts run so far.
        val id = "m${++seq}"
        mcp.send(id)
        return await(id)
    }

    /**
     * Turns a callback script into a JSON array of its arguments. The prefix, the trailing ";" and
     * the ")" are stripped in that order and the rest is wrapped in brackets:
     * window.__abilityMcpCallback("m1",true,"{…}"); becomes ["m1",true,"{…}"]. The payload is
     * itself a JSON string, parsed as an array when it starts with "[" and as an object otherwise.
     */
    private fun await(id: String): Pair<Boolean, Any> {
        val prefix = "window.__abilityMcpCallback("
        val args = harness.awaitScript {
            harness.scripts().filter { it.startsWith(prefix) }
                .map { JSONArray("[" + it.removePrefix(prefix).removeSuffix(";").removeSuffix(")") + "]") }
                .firstOrNull { it.getString(0) == id }
        }
        val payload = args.getString(2)
        return args.getBoolean(1) to (if (payload.startsWith("[")) JSONArray(payload) else JSONObject(payload))
    }

    /**
     * Waits for a showing dialog other than `except`, so a dialog already answered but still the
     * latest is not mistaken for the next one.
     */
    private fun dialog(except: Dialog? = null) =
        harness.awaitScript { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== except } }

    @Test
    fun toolsAreListedSearchedDescribedAndCalled() {
        val (connected, info) = call { connect(it) }
        assertTrue(connected)
        // A successful connect reports a positive port.
        assertTrue((info as JSONObject).getInt("port") > 0)

        val tools = call { listTools(it) }.second as JSONArray
        // The server lists four tools. sms.send declares SEND_SMS and a 30-second timeout.
        assertEquals(4, tools.length())
        val sms = (0 until tools.length()).map { tools.getJSONObject(it) }.first { it.getString("name") == "sms.send" }
        assertEquals("android.permission.SEND_SMS", sms.getJSONArray("permissions").getString(0))
        assertEquals(30, sms.getInt("timeoutSec"))

        val found = call { searchTools("笔记", 1, it) }.second as JSONArray
        assertEquals(1, found.length())
        // The search yields exactly one hit, scored exactly 1.0.
        assertEquals(1.0, found.getJSONObject(0).getDouble("score"), 0.0)

        val detail = call { describeTool("text.stats", it) }.second as JSONObject
        assertEquals("文本统计", detail.getString("displayName"))
        // inputSchemaJson is a string holding JSON, so it is parsed before "required" is read. An
        // unknown tool name gives ok=false.
        assertEquals("text", JSONObject(detail.getString("inputSchemaJson")).getJSONArray("required").getString(0))
        assertEquals(1, detail.getInt("abilityId"))
        assertFalse(call { describeTool("no.such", it) }.first)

        // text.stats is a D1 ability: it runs without asking.
        val (ok, result) = call { callTool("text.stats", """{"text":"hello world\nbye"}""", it) }
        assertTrue(ok)
        val counted = (result as JSONObject).getJSONObject("structuredContent")
        // "hello world\nbye" has 15 characters (11 + the newline + 3), 3 words and 2 lines.
        assertEquals(listOf(15, 3, 2), listOf("characters", "words", "lines").map(counted::getInt))
        assertFalse(result.getBoolean("isError"))

        // rawRpc sends a JSON-RPC method with its params directly. Leaving out the required text
        // argument gives errorCode 400.
        val raw = call { rawRpc("tools/call", """{"name":"text.stats","arguments":{"text":"a b"}}""", it) }.second as JSONObject
        assertEquals(2, raw.getJSONObject("structuredContent").getInt("words"))
        assertEquals(400, (call { rawRpc("tools/call", """{"name":"text.stats","arguments":{}}""", it) }.second as JSONObject).getInt("errorCode"))
    }

    @Test
    fun callsAskForTheAbilityAndRecoverPermissionAndPrivacyFailures() {
        // notes.save is D3: "always" is kept, so the second call does not ask.
        val first = "m${++seq}".also { mcp.callTool("notes.save", """{"title":"买菜","text":"牛奶"}""", it) }
        val asked = dialog()
        asked.findViewById<View>(R.id.ability_auth_always)!!.performClick()
        // total counts the saved notes, so it goes from 1 to 2 across the two saves.
        assertEquals(1, ((await(first).second as JSONObject).getJSONObject("structuredContent")).getInt("total"))
        val (_, second) = call { callTool("notes.save", """{"title":"会议","text":"周五"}""", it) }
        assertEquals(2, (second as JSONObject).getJSONObject("structuredContent").getInt("total"))

        // sms.send is a red line: denied answers 403 and nothing is sent.
        val denied = "m${++seq}".also { mcp.callTool("sms.send", """{"to":"10086","text":"hi"}""", it) }
        // The earlier dialog is passed as `except`, so only the new authorization dialog is taken.
        val smsDialog = dialog(asked)
        smsDialog.findViewById<View>(R.id.ability_auth_deny)!!.performClick()
        // Denying ends the call with ok=false and code 403.
        assertEquals(403 to false, await(denied).let { (it.second as JSONObject).getInt("code") to it.first })

        // Allowed once, the Ability app lacks SEND_SMS: 10304, then the recovery prompt opens its settings.
        val once = "m${++seq}".also { mcp.callTool("sms.send", """{"to":"10086","text":"hi"}""", it) }
        val onceDialog = dialog(smsDialog)
        onceDialog.findViewById<View>(R.id.ability_auth_once)!!.performClick()
        // After one-time approval, the server's missing SEND_SMS shows as errorCode 10304,
        // followed by a prompt naming the package and the permission's display name.
        assertEquals(10304, (await(once).second as JSONObject).getInt("errorCode"))
        val prompt = dialog(onceDialog)
        val pkg = "com.zennenix.ability"
        assertEquals(harness.activity.getString(R.string.mcp_permission_title, pkg, "发送短信"),
            prompt.findViewById<TextView>(R.id.permission_title)!!.text.toString())
        prompt.findViewById<View>(R.id.permission_continue)!!.performClick()
        // Continuing opens the Ability app's details page in system settings.
        val settings = shadowOf(harness.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:$pkg", settings.dataString)
        harness.controller.pause().stop().restart().start().resume() // back from the settings page

        // notes.search needs the Ability app's privacy consent: 10501 asks to open that app.
        assertEquals(10501, (call { callTool("notes.search", """{"query":"牛奶"}""", it) }.second as JSONObject).getInt("errorCode"))
        val privacy = dialog(prompt)
        assertEquals(harness.activity.getString(R.string.mcp_privacy_title, pkg), privacy.findViewById<TextView>(R.id.permission_title)!!.text.toString())
        privacy.findViewById<View>(R.id.permission_continue)!!.performClick()
        // With no launcher activity for the package, continuing cannot open it and shows the
        // mcp_open_failed toast instead.
        assertEquals(harness.activity.getString(R.string.mcp_open_failed, pkg), ShadowToast.getTextOfLatestToast())
        // Once the Ability app is installed with a launcher entry, "agree" opens it.
        val launcher = ActivityInfo().apply { packageName = pkg; name = "$pkg.MainActivity" }
        // Installs the package with the label "能力" and a launcher activity. The next prompt titles
        // the app by that label, and continuing starts its launcher.
        shadowOf(harness.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "能力" } })
        shadowOf(harness.activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ResolveInfo().apply { activityInfo = launcher })
        call { callTool("notes.search", """{"query":"牛奶"}""", it) }
        val installed = dialog(privacy)
        assertEquals(harness.activity.getString(R.string.mcp_privacy_title, "能力"), installed.findViewById<TextView>(R.id.permission_title)!!.text.toString())
        installed.findViewById<View>(R.id.permission_continue)!!.performClick()
        assertEquals(pkg, shadowOf(harness.activity).nextStartedActivity.component?.packageName)
        // Marks consent as given in the server's own preferences, as if the user agreed inside
        // that app. The search then finds the note saved earlier in this test.
        harness.activity.getSharedPreferences("ability_server", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", true).commit()
        val notes = (call { callTool("notes.search", """{"query":"牛奶"}""", it) }.second as JSONObject).getJSONObject("structuredContent")
        assertEquals("买菜", notes.getJSONArray("notes").getJSONObject(0).getString("title"))
    }

    @Test
    fun keysThatAreBlankOrNotIssuedAreRefused() {
        AbilityServerProvider.issuedKeys.clear()
        // With no issued keys, the handshake fails with ok=false and code -2.
        val (refused, handshake) = call { connect(it) }
        assertFalse(refused)
        assertEquals(-2, (handshake as JSONObject).getInt("code"))

        val manifest = ManifestReader.readManifest(harness.activity, "ai-app")
        // A second bridge built with a blank key " ". Both connect and callTool fail with code 401
        // and the bridge's configurationError text.
        val unconfigured = McpBridge(harness.activity, harness.webView, harness.activity.lifecycleScope, " ", AbilityAuthorizer(harness.activity, manifest))
        for (send in listOf<(String) -> Unit>({ unconfigured.connect(it) }, { unconfigured.callTool("text.stats", "{}", it) })) {
            val id = "m${++seq}".also(send)
            val (ok, error) = await(id)
            assertFalse(ok)
            assertEquals(401, (error as JSONObject).getInt("code"))
            assertEquals(unconfigured.configurationError, error.getString("message"))
        }
        // This bridge was built by the test, so the test closes it.
        unconfigured.close()
    }
}
