package runtime

import androidx.activity.OnBackPressedCallback
import com.zenlavan.container.WebContainerActivity

/** System back: steps back through the WebView history, then ends the activity. */
class BackPressHandler(private val activity: WebContainerActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val view = activity.webView
        if (view != null && view.canGoBack()) view.goBack() else activity.finish()
    }
}
