/*
 * Serves files packaged under the app's sdk assets folder to the web view. A found file is
 * returned with its MIME type and no-cache and nosniff headers; if opening fails, the answer is an
 * empty 404 text response.
 */
package app.web;

import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import com.zenlavan.container.WebContainerActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class SdkAssetHandler implements WebViewAssetLoader.PathHandler {
   public final WebContainerActivity activity;

   public SdkAssetHandler(WebContainerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final WebResourceResponse handle(String path) {
      String name = path;
      InputStream stream = null;
      try {
         // The loader passes the path after its prefix, so "x/y.js" opens asset "sdk/x/y.js"; a
         // path that does not exist throws and ends up in the 404 branch.
         stream = activity.getAssets().open("sdk/" + name);
         Map<String, String> headers = MapsKt.mapOf(TuplesKt.to("Cache-Control", "no-cache"), TuplesKt.to("X-Content-Type-Options", "nosniff"));
         // The open stream becomes the response body, so it is not closed here on success.
         return new WebResourceResponse(MimeTypes.mimeTypeOf(name), "UTF-8", 200, "OK", headers, stream);
      } catch (Exception e) {
         // A stream opened before the failure is closed here, since no response takes it over.
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException ignored) {
            }
         }
         // Any exception, not only a missing file, yields this 404 with an empty body.
         Map<String, String> headers = MapsKt.emptyMap();
         return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            404,
            "Not Found",
            headers,
            new ByteArrayInputStream(new byte[0])
         );
      }
   }
}
