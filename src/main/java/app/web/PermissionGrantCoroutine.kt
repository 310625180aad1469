/*
 * Asks chromeClient.authorize about each WebView capture resource through a fixed pair of strings
 * and collects the resources it approves. The request is settled only if it is still
 * chromeClient.pendingCapture. Resources other than video and audio capture are skipped and never
 * granted.
 */
package app.web

import android.util.Log
import android.webkit.PermissionRequest
import com.zenlavan.container.web.ContainerChromeClient
import java.util.concurrent.CancellationException

/**
 * 逐个授权 WebView 请求的相机/麦克风资源；请求仍是当前待处理的捕获请求时，
 * 以已授权的资源列表结束它。
 */
internal class PermissionGrantCoroutine(
    private val resources: List<String>,
    private val chromeClient: ContainerChromeClient,
    private val request: PermissionRequest
) {
    suspend fun grant() {
        val granted = ArrayList<String>(resources.size)
        try {
            for (resource in resources) {
                val pair = when (resource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "camera" to "recordVideo"
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "record" to "recordAudio"
                    else -> continue
                }
                val (cap, act) = pair
                if (chromeClient.authorize(cap, act)) {
                    granted.add(resource)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the request is not settled here; any other error ends
            // the loop and settles with whatever was granted so far.
            throw e
        } catch (e: Exception) {
            Log.w("Capsule", "web capture permission failed", e)
        }
        // 确认没有被新请求顶掉
        if (chromeClient.pendingCapture !== request) return
        chromeClient.pendingCapture = null
        chromeClient.settle(request, granted)
    }
}
