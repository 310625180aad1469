package app.bridge.permission;

import android.app.Dialog;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class ResumeAndDismiss implements Function1 {
   public final CancellableContinuationImpl continuation;
   public final Dialog dialog;

   public ResumeAndDismiss(CancellableContinuationImpl continuation, Dialog dialog) {
      this.continuation = continuation;
      this.dialog = dialog;
   }

   @Override
   public final Object invoke(Object o) {
      DialogResult result = (DialogResult) o;
      if (continuation.isActive()) {
         CancellableContinuationImpl target = continuation;
         Result.Companion companion = Result.Companion;
         target.resumeWith(Result.constructor_impl(result));
      }

      dialog.dismiss();
      return Unit.INSTANCE;
   }
}
