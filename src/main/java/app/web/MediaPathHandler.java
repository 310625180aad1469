/*
 * Serves media requests through the web asset loader by forwarding them to the media responder,
 * together with the activity and the remote origin.
 */
package app.web;

import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import com.zenlavan.container.WebContainerActivity;


public final class MediaPathHandler implements WebViewAssetLoader.PathHandler {
   public final WebContainerActivity activity;
   public final String remoteOrigin;

   public MediaPathHandler(WebContainerActivity activity, String remoteOrigin) {
      this.activity = activity;
      this.remoteOrigin = remoteOrigin;
   }

   @Override
   public final WebResourceResponse handle(String path) {
      // The loader hands over the path with its prefix removed, so "/media/" is put back; for
      // example, "a/b.mp4" becomes "/media/a/b.mp4".
      return MediaResponder.handleRequest(activity, "/media/" + path, null, remoteOrigin);
   }
}
