package app.bridge.permission;

import android.content.DialogInterface;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuation;

public final class CancelResumer implements DialogInterface.OnCancelListener {
   public final CancellableContinuation continuation;

   public CancelResumer(CancellableContinuation continuation) {
      this.continuation = continuation;
   }

   @Override
   public final void onCancel(DialogInterface dialogInterface) {
      if (continuation.isActive()) {
         CancellableContinuation target = continuation;
         Result.Companion companion = Result.Companion;
         target.resumeWith(false);
      }
   }
}
