/*
 * Groups together what bridge handlers need from one web container screen: the app manifest, the
 * config, the permission requester, the WebView controller, the shared callback holder and a
 * safe-area provider. The activity and the WebView are held through weak references, so this state
 * object does not keep them alive after the screen is gone. requireActivity turns a collected
 * activity into an exception rather than returning null.
 */
package app.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.zenlavan.container.ContainerConfig;
import com.zenlavan.container.WebContainerActivity;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function0;

import aiapp.util.AiAppManifest;
import app.bridge.permission.PermissionRequester;
import webview.WebViewController;

public final class WebContainerState {
    /**
     * Stored as a raw WeakReference, so requireActivity has to cast what it reads back.
     */
    public final WeakReference activityRef;
    public final AiAppManifest manifest;
    /**
     * This is the same helper whose pending picker and scan callback fields the Clear*Observer
     * functions reset to null.
     */
    public final WebContainerHelper callbacks;
    public final ContainerConfig config;
    public final Function0 safeAreaProvider;
    public final PermissionRequester permissions;
    public final WebViewController webViewController;
    public final WeakReference<WebView> viewRef;

    public WebContainerState(WebContainerActivity activity, WebView webView, AiAppManifest manifest, ContainerConfig config, PermissionRequester permissions, WebViewController webViewController, WebContainerHelper callbacks, Function0 safeAreaProvider) {
        this.manifest = manifest;
        this.config = config;
        this.permissions = permissions;
        this.callbacks = callbacks;
        this.webViewController = webViewController;
        this.safeAreaProvider = safeAreaProvider;
        this.activityRef = new WeakReference(activity);
        this.viewRef = new WeakReference<>(webView);
    }

    /**
     * After the activity has been garbage-collected, this always throws
     * IllegalStateException("activity gone"), so callers must expect that exception once the
     * screen is gone.
     */
    public final Activity requireActivity() {
        Activity activity = (Activity) this.activityRef.get();
        if (activity != null) {
            return activity;
        }
        throw new IllegalStateException("activity gone");
    }
}
