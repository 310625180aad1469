package runtime

import aiapp.util.AiAppManifest
import android.webkit.WebView
import app.bridge.CapsuleBridge
import com.zenlavan.container.WebContainerActivity

/** What the WebViewClient needs of the running container: the activity, its WebView, manifest and bridge. */
class ContainerHost(
    val activity: WebContainerActivity,
    val webView: WebView,
    val config: AiAppManifest,
    val bridge: CapsuleBridge,
)
