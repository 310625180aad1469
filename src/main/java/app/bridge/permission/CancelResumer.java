/*
 * Ends a suspended wait with false when a dialog is cancelled, serving as the dialog's cancel
 * listener.
 */
package app.bridge.permission;

import android.content.DialogInterface;


import kotlinx.coroutines.CancellableContinuation;

public final class CancelResumer implements DialogInterface.OnCancelListener {
   public final CancellableContinuation continuation;

   public CancelResumer(CancellableContinuation continuation) {
      this.continuation = continuation;
   }

   @Override
   public final void onCancel(DialogInterface dialogInterface) {
      // Only an active continuation is resumed, so a cancel after the wait has already ended or
      // been cancelled does nothing.
      if (continuation.isActive()) {
         continuation.resumeWith(false);
      }
   }
}
