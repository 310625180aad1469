package app.bridge.permission;

import android.content.DialogInterface;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class CancelResumer implements DialogInterface.OnCancelListener {
   public final CancellableContinuationImpl continuation;

   public CancelResumer(CancellableContinuationImpl continuation) {
      this.continuation = continuation;
   }

   @Override
   public final void onCancel(DialogInterface dialogInterface) {
      if (continuation.isActive()) {
         CancellableContinuationImpl target = continuation;
         Result.Companion companion = Result.Companion;
         target.resumeWith(Result.constructor_impl(false));
      }
   }
}
