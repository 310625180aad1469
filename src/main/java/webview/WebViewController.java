/*
 * Drives a WebView through its host activity's pause, resume and destroy steps, managing JS
 * timers, renderer priority and the keep-screen-on flag. destroy is final, and the WebView cannot
 * be used after it, so pause and resume only make sense before destroy.
 */
package webview;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zenlavan.container.WebContainerActivity;

/** WebView 生命周期控制器 — 处理 onPause / onResume / onDestroy 的 WebView 侧细节。 */
public final class WebViewController {

    public final WebContainerActivity activity;
    public final WebView webView;

    public WebViewController(WebContainerActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void pause() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView.onPause();
        // pauseTimers applies to every WebView in the process, not just this one, and resumeTimers
        // reverses it.
        webView.pauseTimers();

        // 暂停后把渲染器优先级降为 WAIVED（不可见时同样放弃）。
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_WAIVED, true);
    }

    public void resume() {
        webView.onResume();
        webView.resumeTimers();

        // 恢复渲染器优先级。
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
    }

    public void destroy() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Undoes a possible earlier pause first; because timers are process-wide, leaving them
        // paused would stall other WebViews.
        webView.onResume();
        webView.resumeTimers();
        webView.stopLoading();
        webView.loadUrl("about:blank");
        // WebView.destroy expects the view to be detached from the hierarchy already, so it is
        // removed from its parent first.
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        // Drops the CapsuleBridge JavaScript interface and the chrome client before destroy, so
        // the dead WebView no longer references them.
        webView.removeJavascriptInterface("CapsuleBridge");
        webView.setWebChromeClient(null);
        webView.destroy();
    }
}
