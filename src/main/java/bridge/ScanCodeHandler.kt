/*
 * Handles "scanCode" by asking for camera permission, storing a ScanResultResumer on
 * state.callbacks and then launching the scanner for QR, Code 128 and Code 39 in a locked portrait
 * capture screen. The call suspends until the resumer is driven, and on cancellation
 * ClearScanObserver is registered with the callbacks. A null result or null contents throws
 * CancelException; otherwise it returns the text, the format, a UTF-8 label, the raw bytes in
 * Base64 and a path.
 */
package bridge

import android.util.Base64
import app.bridge.CancelException
import app.bridge.ClearScanObserver
import app.bridge.ScanResultResumer
import app.bridge.WebContainerState
import com.zenlavan.container.web.PortraitCaptureActivity
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class ScanCodeHandler : ApiHandler {
    override val name: String = "scanCode"
    override val category: String? = "camera"
    override suspend fun handle(state: WebContainerState, params: JSONObject): Any {
        state.permissions.request("camera", "scanCode")
        val callbacks = state.callbacks
        val result = suspendCancellableCoroutine<ScanIntentResult?> { cont ->
            callbacks.scanCallback = ScanResultResumer(cont)
            val options = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE, ScanOptions.CODE_128, ScanOptions.CODE_39)
                setPrompt("对准条码或二维码")
                setBeepEnabled(false)
                setOrientationLocked(true)
                setCaptureActivity(PortraitCaptureActivity::class.java)
            }
            callbacks.scanLauncher.launch(options)
            cont.invokeOnCancellation(ClearScanObserver(callbacks))
        } ?: throw CancelException()
        val content = result.contents ?: throw CancelException()
        val scanType = result.formatName ?: "QR_CODE"
        // When the scanner gives no raw bytes or an empty array, the UTF-8 bytes of the text are
        // used.
        val rawData = result.rawBytes?.takeIf { it.isNotEmpty() } ?: content.toByteArray(Charsets.UTF_8)
        // path is the text itself only for a QR code starting with "/", such as "/pages/a";
        // otherwise it is empty.
        return mapOf(
            "result" to content,
            "scanType" to scanType,
            "charSet" to "UTF-8",
            "rawData" to Base64.encodeToString(rawData, Base64.NO_WRAP),
            "path" to if (scanType == "QR_CODE" && content.startsWith("/")) content else ""
        )
    }
}
