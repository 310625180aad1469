/*
 * Clears the launcher's pending callback whenever invoked, ignoring the cause argument and
 * returning Unit.
 */
package app.bridge.permission;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ClearOwnerOnError implements Function1 {
   public final PermissionLauncher requester;

   public ClearOwnerOnError(PermissionLauncher requester) {
      this.requester = requester;
   }

   @Override
   public final Object invoke(Object cause) {
      requester.pendingCallback = null;
      return Unit.INSTANCE;
   }
}
