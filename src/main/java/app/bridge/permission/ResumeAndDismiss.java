/*
 * Delivers a dialog result to a suspended wait and then closes the dialog, acting as a
 * one-argument callback.
 */
package app.bridge.permission;

import android.app.Dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

public final class ResumeAndDismiss implements Function1 {
   public final CancellableContinuation continuation;
   public final Dialog dialog;

   public ResumeAndDismiss(CancellableContinuation continuation, Dialog dialog) {
      this.continuation = continuation;
      this.dialog = dialog;
   }

   @Override
   public final Object invoke(Object o) {
      DialogResult result = (DialogResult) o;
      // The resume is skipped once the continuation is no longer active (already resumed or
      // cancelled), but the dialog is dismissed either way.
      if (continuation.isActive()) {
         continuation.resumeWith(result);
      }

      dialog.dismiss();
      return Unit.INSTANCE;
   }
}
