/*
 * Builds the app's WebView and the asset loader that serves its local content. A content security
 * policy is chosen from the manifest or a built-in default and passed only to the bundle handler.
 * The loader maps three path prefixes to handlers, and the view gets a fixed set of settings, a
 * tagged user agent and cookie rules. Both objects are returned as a pair for the caller to wire
 * together.
 */
package app.web;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewFeature;

import aiapp.util.AiAppManifest;

import com.zenlavan.container.ContainerConfig;
import com.zenlavan.container.WebContainerActivity;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.text.StringsKt;

public abstract class WebViewFactory {
   public static String buildUserAgent(String baseUserAgent, AiAppManifest manifest) {
      // Prepends a fixed client token and the manifest's id and version to the base agent; for
      // example, id com.example.app and version 3 give "…/1.1.0 App/com.example.app/3 " followed
      // by the base string.
      return "Capsule/1.1.0 App/" + manifest.applicationId + "/" + manifest.version + " " + baseUserAgent;
   }

   public static Pair<WebView, WebViewAssetLoader> createWebView(WebContainerActivity activity, ContainerConfig config, AiAppManifest manifest, String remoteOrigin) {
      String policy = manifest.contentSecurityPolicy;
      // A null or blank manifest policy is replaced by this default, which allows https, data and
      // blob sources, inline and eval scripts, blocks plugins and forbids framing by other pages.
      if (policy == null || StringsKt.isBlank(policy)) {
         policy = "default-src 'self' https: data: blob:; script-src 'self' 'unsafe-inline' 'unsafe-eval' https: blob:; style-src 'self' 'unsafe-inline' https:; img-src 'self' data: blob: https:; font-src 'self' data: https:; media-src 'self' blob: data: https:; connect-src 'self' https: blob: data:; worker-src 'self' blob:; frame-src 'self' https:; object-src 'none'; base-uri 'self'; frame-ancestors 'none'";
      }

      // The loader serves only https on the configured virtual host; /aiapp/ goes to the bundle
      // handler with the chosen policy, /sdk/ to packaged assets and /media/ to the media handler
      // with the remote origin.
      WebViewAssetLoader loader = (new WebViewAssetLoader.Builder()).setDomain(config.getVirtualHost()).setHttpAllowed(false).addPathHandler("/aiapp/", new BundleAssetHandler(activity, config.getAssetRoot(), config.getLocalBundleDir(), config.getLocalFileHashes(), policy)).addPathHandler("/sdk/", new SdkAssetHandler(activity)).addPathHandler("/media/", new MediaPathHandler(activity, remoteOrigin)).build();
      if (config.getDebug()) {
         // This switch is static and affects every WebView in the process, and nothing here turns
         // it back off.
         WebView.setWebContentsDebuggingEnabled(true);
      }

      WebView view = new WebView(activity);
      view.setOverScrollMode(View.OVER_SCROLL_NEVER);
      view.setVerticalScrollBarEnabled(false);
      view.setHorizontalScrollBarEnabled(false);
      view.setHapticFeedbackEnabled(true);
      view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      // Passing true lets the renderer's important priority be waived while the view is not
      // visible.
      view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
      WebSettings settings = view.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setDatabaseEnabled(true);
      settings.setCacheMode(WebSettings.LOAD_DEFAULT);
      // The default agent is read before it is overridden, so it becomes the base string of the
      // tagged agent.
      String userAgent = settings.getUserAgentString();
      settings.setUserAgentString(buildUserAgent(userAgent, manifest));
      // File and content URLs are blocked and mixed content is never loaded, so local files reach
      // the page only through the asset loader.
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      // Media may start playing without a user gesture.
      settings.setMediaPlaybackRequiresUserGesture(false);
      // Pages get a wide viewport at overview scale, with all zooming and zoom controls turned
      // off.
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
      settings.setBuiltInZoomControls(false);
      settings.setDisplayZoomControls(false);
      settings.setSupportZoom(false);
      // Scripts cannot open windows, multiple windows are unsupported, and geolocation is
      // disabled.
      settings.setJavaScriptCanOpenWindowsAutomatically(false);
      settings.setGeolocationEnabled(false);
      settings.setSupportMultipleWindows(false);
      settings.setOffscreenPreRaster(true);
      // Safe Browsing runs only in non-debug builds, the inverse of the debugging switch above.
      settings.setSafeBrowsingEnabled(!config.getDebug());
      // The feature check comes first because the compat setter is only usable on WebView versions
      // that support algorithmic darkening.
      if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
         WebSettingsCompat.setAlgorithmicDarkeningAllowed(view.getSettings(), false);
      }

      // CookieManager is a process-wide singleton, so accepting cookies applies app-wide, while
      // third-party cookies are refused for this view only.
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
      // Nothing here attaches the loader to the view, so requests reach the handlers only if the
      // caller routes them to the returned loader.
      return TuplesKt.to(view, loader);
   }
}
