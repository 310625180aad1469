/*
 * Robolectric tests that drive the bridge APIs through AppHarness and check each JSON reply
 * against the Android service the call should have touched. Each test starts the app and calls an
 * API by name with a JSON argument string, then reads the reply's "ok", "data" and "errMsg"
 * fields. `invoke` returns the reply at once. `send` starts a call whose reply waits on a tapped
 * dialog or an activity result, and `reply` collects it after the test has supplied that.
 * Permissions are granted on the application shadow before the call that checks them, and
 * sometimes before the harness starts.
 */
package bridge

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import com.zenlavan.container.Capsule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.AppHarness
import testing.LoopbackHttps
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeApisTest {
    /**
     * A getter rather than a stored value, so every access reads the application Robolectric set
     * up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Grants on the application shadow, so later permission checks in the app pass. It must run
     * before the API that checks the permission, as at the calls to resolveMediaUrl and
     * recordAudio.
     */
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    @Test
    fun systemAndAppInfoComeFromTheDeviceAndManifest() {
        val harness = AppHarness.start()
        // This is only a smoke check that each API answers ok. The API name is the assertion
        // message, so a failure names the call that broke.
        for (api in listOf("getSystemInfo", "getWindowInfo", "getAppBaseInfo", "getBuild", "getSystemSetting",
            "getSafeArea", "getBattery", "getNetworkType", "getMemory", "getDisk")) {
            assertTrue(api, harness.invoke(api).getBoolean("ok"))
        }
        val device = harness.invoke("getDeviceInfo").getJSONObject("data")
        assertEquals("android", device.getString("platform"))
        // These are fixed expectations tied to the SDK level of the test environment and the
        // version in the bundle's manifest.
        assertEquals(35, device.getInt("sdkInt"))
        assertEquals("1.0.0", harness.invoke("getAppBaseInfo").getJSONObject("data").getString("version"))
        // The canIUse answer is nested as data.data: true for a known API and false for an unknown
        // name, not a failure.
        assertTrue(harness.invoke("canIUse", """{"api":"getStorage"}""").getJSONObject("data").getBoolean("data"))
        assertFalse(harness.invoke("canIUse", """{"api":"noSuchApi"}""").getJSONObject("data").getBoolean("data"))
    }

    @Test
    fun uiDialogsAnswerTheTappedChoice() {
        val harness = AppHarness.start()
        // The toast text is read back from ShadowToast, so non-ASCII titles must pass through
        // unchanged.
        harness.invoke("showToast", """{"title":"你好"}""")
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
        // showModal is sent rather than invoked because it only answers once a button is tapped.
        // Tapping the positive button must give confirm=true and cancel=false.
        val modal = harness.send("showModal", """{"title":"T","content":"C"}""")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val answer = harness.reply(modal).getJSONObject("data")
        assertTrue(answer.getBoolean("confirm"))
        assertFalse(answer.getBoolean("cancel"))
        val sheet = harness.send("showActionSheet", """{"itemList":["a","b","c"]}""")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Taps the third list row. tapIndex is zero-based, so the reply carries 2 for item "c".
        shadowOf(dialog.listView).performItemClick(2)
        assertEquals(2, harness.reply(sheet).getJSONObject("data").getInt("tapIndex"))
        // showLoading shows a dialog and hideLoading dismisses it, so both steps are checked
        // through the latest dialog.
        assertTrue(harness.invoke("showLoading", """{"title":"…"}""").getBoolean("ok"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        harness.invoke("hideLoading")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        harness.invoke("exitApp")
        // exitApp finishes the hosting activity rather than the process.
        assertTrue(harness.activity.isFinishing)
    }

    @Test
    fun deviceControlsChangeTheDeviceAndReadBack() {
        val harness = AppHarness.start()
        harness.invoke("setClipboardData", """{"data":"copied"}""")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Checked straight on the system ClipboardManager first, then through getClipboardData, so
        // both directions of the round trip are covered.
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("copied", harness.invoke("getClipboardData").getJSONObject("data").getString("data"))
        harness.invoke("setKeepScreenOn", """{"keepScreenOn":true}""")
        // The flag is tested with a bitmask, because the window may carry other flags as well.
        assertTrue(harness.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        harness.invoke("setScreenBrightness", """{"value":0.25}""")
        // Brightness comes back as the value set, allowing a 0.01 tolerance for float conversion.
        assertEquals(0.25, harness.invoke("getScreenBrightness").getJSONObject("data").getDouble("value"), 0.01)
        assertTrue(harness.invoke("vibrateShort").getBoolean("ok"))
        // vibrateShort must actually start the vibrator; the Vibrator shadow reports that state.
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)
    }

    @Test
    fun storageRoundTripsPerAppAndEnforcesTheQuota() {
        val harness = AppHarness.start()
        // Values keep their JSON types: the number 42 reads back as an int, not as the string
        // "42".
        harness.invoke("setStorage", """{"key":"n","data":42}""")
        harness.invoke("setStorage", """{"key":"s","data":"text"}""")
        assertEquals(42, harness.invoke("getStorage", """{"key":"n"}""").getJSONObject("data").getInt("data"))
        // Nested objects and arrays are stored whole, so the second tag "b" survives the round
        // trip.
        harness.invoke("setStorage", """{"key":"profile","data":{"name":"Lin","tags":["a","b"]}}""")
        val profile = harness.invoke("getStorage", """{"key":"profile"}""").getJSONObject("data").getJSONObject("data")
        assertEquals("b", profile.getJSONArray("tags").getString(1))
        // Keys are sorted before comparing, because getStorageInfo makes no promise about their
        // order.
        assertEquals(listOf("n", "profile", "s"), harness.invoke("getStorageInfo").getJSONObject("data").getJSONArray("keys")
            .let { keys -> (0 until keys.length()).map { keys.getString(it) }.sorted() })
        harness.invoke("removeStorage", """{"key":"n"}""")
        // A removed key reads back as JSON null under "data", not as a failed call.
        assertTrue(harness.invoke("getStorage", """{"key":"n"}""").getJSONObject("data").isNull("data"))
        // Error messages follow the form "<api>:fail <reason>", and a call without a key is
        // rejected.
        assertEquals("setStorage:fail key required", harness.invoke("setStorage", """{"data":1}""").getString("errMsg"))
        // 6 * 1024 * 1024 = 6,291,456 characters, more than the storage quota allows, so the write
        // is refused instead of stored.
        val big = "x".repeat(6 * 1024 * 1024)
        assertEquals("setStorage:fail storage quota exceeded",
            harness.invoke("setStorage", """{"key":"big","data":"$big"}""").getString("errMsg"))
        // clearStorage drops every key, so even the untouched "s" reads back as null.
        harness.invoke("clearStorage")
        assertTrue(harness.invoke("getStorage", """{"key":"s"}""").getJSONObject("data").isNull("data"))
    }

    @Test
    fun pickedAndRecordedMediaComeBackAsServedUrls() {
        MediaUtils.audioRecorder = null // the shared recorder of an earlier test's app
        val harness = AppHarness.start()
        // A four-byte file stands in for the picked photo; its size of 4 is asserted from the
        // reply.
        val picked = File(app.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val call = harness.send("chooseImage", """{"count":1,"sourceType":["album"]}""")
        // The picker is started for a result. The test answers it with RESULT_OK and the file's
        // URI, as the gallery would.
        val request = shadowOf(harness.activity).nextStartedActivityForResult
        shadowOf(harness.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val data = harness.reply(call).getJSONObject("data")
        val url = data.getJSONArray("tempFilePaths").getString(0)
        // The picked file is handed back as an https URL on the virtual host under /media/, not as
        // a file path. harness.request fetches it through the same interception the WebView uses.
        assertTrue(url, url.startsWith("https://${Capsule.config.virtualHost}/media/"))
        assertEquals(4, data.getJSONArray("tempFiles").getJSONObject(0).getInt("size"))
        val served = harness.request(url)!!
        assertEquals(200, served.statusCode)
        assertTrue(served.data.readBytes().contentEquals(byteArrayOf(1, 2, 3, 4)))
        // A cancelled picker result must end the pending call with "chooseImage:fail cancel".
        val cancelled = harness.send("chooseImage", """{"count":1,"sourceType":["album"]}""")
        val again = shadowOf(harness.activity).nextStartedActivityForResult
        shadowOf(harness.activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertEquals("chooseImage:fail cancel", harness.reply(cancelled).getString("errMsg"))
        // A served picture saved to the album lands in MediaStore, and its content URI is served again.
        assertTrue(harness.invoke("saveImageToPhotosAlbum", """{"filePath":"$url"}""").getBoolean("ok"))
        // Reads the first image row's _ID and builds its content URI. saveImageToPhotosAlbum
        // accepts the served /media/ URL as its source.
        val saved = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
            .use { it.moveToFirst(); ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) }
        // Reading the MediaStore entry needs READ_MEDIA_IMAGES, so the grant comes before
        // resolveMediaUrl.
        grant(Manifest.permission.READ_MEDIA_IMAGES)
        val resolved = harness.invoke("resolveMediaUrl", """{"path":"$saved"}""").getJSONObject("data").getJSONArray("urls").getString(0)
        assertEquals(200, harness.request(resolved)!!.statusCode)

        // A recording that reaches its maximum duration stops itself and is announced; stop hands it out.
        grant(Manifest.permission.RECORD_AUDIO)
        // The requested maximum duration in milliseconds is echoed back in the reply.
        assertEquals(60000, harness.invoke("recordAudio", """{"duration":60000}""").getJSONObject("data").getInt("duration"))
        val recorder = MediaUtils.audioRecorder!!
        // The shadow recorder writes nothing, so the test fills the output file itself; these
        // bytes are what must be served later.
        recorder.outputFile!!.writeBytes(byteArrayOf(9, 9, 9))
        // Fires the recorder's max-duration info callback by hand, as the platform would when
        // 60000 ms elapse.
        shadowOf(recorder.recorder).infoListener.onInfo(recorder.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        // awaitScript polls until the page has been sent the recordAudioStop event.
        val stopped = harness.awaitScript { harness.events("recordAudioStop").firstOrNull() }.getJSONObject("data")
        val recorded = harness.invoke("stopRecordAudio").getJSONObject("data")
        // stopRecordAudio after the automatic stop still hands out the same recording as the
        // event.
        assertEquals(stopped.getString("tempFilePath"), recorded.getString("tempFilePath"))
        assertTrue(harness.request(recorded.getString("tempFilePath"))!!.data.readBytes().contentEquals(byteArrayOf(9, 9, 9)))
        // Once the recording has been handed out, a further stop fails with "not recording".
        assertEquals("stopRecordAudio:fail not recording", harness.invoke("stopRecordAudio").getString("errMsg"))
    }

    @Test
    fun locationComesFromTheProvidersAndMapsOpenAnIntent() {
        // Location permissions are granted before the harness starts.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val harness = AppHarness.start()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The GPS provider is enabled with a last known fix; getLocation must report this fix's
        // coordinates.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.23; longitude = 121.47; accuracy = 5f; time = System.currentTimeMillis()
        })
        val fix = harness.invoke("getLocation").getJSONObject("data")
        assertEquals(31.23, fix.getDouble("latitude"), 1e-6)
        assertEquals(121.47, fix.getDouble("longitude"), 1e-6)
        harness.invoke("openLocation", """{"latitude":31.23,"longitude":121.47,"name":"外滩"}""")
        val map = shadowOf(harness.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // Only the "geo:lat,lon" prefix is fixed; what follows, such as the place name, is not
        // asserted.
        assertTrue(map.dataString, map.dataString!!.startsWith("geo:31.23,121.47"))
    }

    @Test
    fun contactAndSharingCallsStartTheRightIntents() {
        val harness = AppHarness.start()
        harness.invoke("makePhoneCall", """{"phoneNumber":"10086"}""")
        val dial = shadowOf(harness.activity).nextStartedActivity
        // makePhoneCall opens the dialer (ACTION_DIAL) with a tel: URI; it does not place the
        // call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)
        harness.invoke("shareText", """{"text":"hi"}""")
        val share = shadowOf(harness.activity).nextStartedActivity
        // shareText wraps its intent in a chooser, so the text is read from the inner intent under
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("hi", (share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        // A contact without firstName is rejected before any intent is started.
        assertEquals("addPhoneContact:fail firstName is required", harness.invoke("addPhoneContact", "{}").getString("errMsg"))

        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // Registers the fake provider under the real contacts authority, so the app's contact
        // lookups after the pick reach it.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        val picking = harness.send("chooseContact")
        val picker = shadowOf(harness.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        shadowOf(harness.activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
        val contact = harness.reply(picking).getJSONObject("data")
        assertEquals("张三", contact.getString("displayName"))
        assertEquals("10086", contact.getString("phoneNumber"))
        // The blank " " row is dropped. phoneNumber is the first number, and phoneNumberList joins
        // the rest in order with commas.
        assertEquals("10086,95555", contact.getString("phoneNumberList"))
    }

    /** The system contacts provider, holding contact 7 with two numbers and a blank one. */
    class ContactsProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers phone queries with one NUMBER column and every other URI, such as the picked
         * contact's, with one DISPLAY_NAME column. Rows appear only for contact 7.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor =
            if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI) {
                MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                    // The rows require exactly one selection argument equal to "7"; `single()`
                    // throws on any other count, and null args give an empty cursor.
                    if (args?.single() == "7") listOf("10086", " ", "95555").forEach { addRow(arrayOf(it)) }
                }
            } else {
                MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME)).apply { if (uri.lastPathSegment == "7") addRow(arrayOf("张三")) }
            }
        /**
         * The write and type methods do nothing; the tests only query this provider.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun requestAndDownloadReachAnHttpsServerAndRefuseHttp() {
        // A local HTTPS server whose handler picks a body by path: "/api" echoes the request
        // method, "/text" returns plain text, and every other path gets "FILE". Every response has
        // status 201 and an X-Test header.
        LoopbackHttps { exchange ->
            val body = when (exchange.requestURI.path) {
                "/api" -> """{"echo":"${exchange.requestMethod}"}"""
                "/text" -> "plain words here"
                else -> "FILE"
            }
            exchange.responseHeaders.add("X-Test", "yes")
            // body.length serves as the byte count, which holds because these bodies are ASCII.
            exchange.sendResponseHeaders(201, body.length.toLong())
            exchange.responseBody.write(body.toByteArray())
        }.use { server ->
            val harness = AppHarness.start()
            // The method is given in lower case; the server's echo of "POST" shows it went out
            // upper-cased. The JSON body is parsed back into an object.
            val reply = harness.invoke("request", """{"url":"${server.base}/api","method":"post","data":{"a":1}}""").getJSONObject("data")
            assertEquals(201, reply.getInt("statusCode"))
            assertEquals("POST", reply.getJSONObject("data").getString("echo"))
            // The header is looked up as "X-test", the spelling under which it reaches the reply
            // here.
            assertEquals("yes", reply.getJSONObject("header").getString("X-test"))
            // A body that is not JSON comes back as a plain string under data.data.
            assertEquals("plain words here", harness.invoke("request", """{"url":"${server.base}/text"}""")
                .getJSONObject("data").getString("data"))
            // downloadFile writes the body to a local file. Unlike chooseImage's URLs,
            // tempFilePath here is a filesystem path that can be read directly.
            val download = harness.invoke("downloadFile", """{"url":"${server.base}/files/report"}""").getJSONObject("data")
            assertEquals("FILE", File(download.getString("tempFilePath")).readText())
            // A plain-http URL is refused with this message.
            assertEquals("request:fail only https is allowed",
                harness.invoke("request", """{"url":"http://127.0.0.1/api"}""").getString("errMsg"))
        }
    }

    @Test
    fun scanCodeReturnsTheScannedText() {
        // CAMERA is granted before start so scanCode can go straight to the scanner.
        grant(Manifest.permission.CAMERA)
        val harness = AppHarness.start()
        val call = harness.send("scanCode")
        val request = shadowOf(harness.activity).nextStartedActivityForResult
        // The scanner is a specific activity named by class, not an implicit intent.
        assertEquals("com.zenlavan.container.web.PortraitCaptureActivity", request.intent.component!!.className)
        shadowOf(harness.activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "hello-qr").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"))
        assertEquals("hello-qr", harness.reply(call).getJSONObject("data").getString("result"))
    }
}
