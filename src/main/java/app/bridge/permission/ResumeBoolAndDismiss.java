/*
 * Delivers a Boolean answer from a dialog to a suspended wait and closes the dialog afterwards.
 */
package app.bridge.permission;

import android.app.Dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

public final class ResumeBoolAndDismiss implements Function1 {
   public final CancellableContinuation continuation;
   public final Dialog dialog;

   public ResumeBoolAndDismiss(CancellableContinuation continuation, Dialog dialog) {
      this.continuation = continuation;
      this.dialog = dialog;
   }

   @Override
   public final Object invoke(Object o) {
      Boolean result = (Boolean) o;
      // An inactive continuation (already resumed or cancelled) is not resumed again; the dismiss
      // still runs, so the dialog closes even when the answer is dropped.
      if (continuation.isActive()) {
         continuation.resumeWith(result);
      }

      dialog.dismiss();
      return Unit.INSTANCE;
   }
}
