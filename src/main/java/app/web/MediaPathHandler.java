package app.web;

import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import com.zenlavan.container.WebContainerActivity;

import kotlin.text.StringsKt;

public final class MediaPathHandler implements WebViewAssetLoader.PathHandler {
   public final WebContainerActivity activity;
   public final String mediaToken;

   public MediaPathHandler(WebContainerActivity activity, String mediaToken) {
      this.activity = activity;
      this.mediaToken = mediaToken;
   }

   @Override
   public final WebResourceResponse handle(String path) {
      return MediaResponder.handleRequest(activity, "/media/" + StringsKt.trimStart(path, new char[]{}), null, mediaToken);
   }
}
