/*
 * Dismisses the held dialog whenever invoked, ignoring the cause argument and returning Unit.
 */
package app.bridge.permission;

import android.app.Dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DismissOnError implements Function1 {
   public final Dialog dialog;

   public DismissOnError(Dialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final Object invoke(Object cause) {
      dialog.dismiss();
      return Unit.INSTANCE;
   }
}
