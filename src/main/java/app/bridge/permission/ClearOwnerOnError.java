package app.bridge.permission;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ClearOwnerOnError implements Function1 {
   public final PermissionRequester2 requester;

   public ClearOwnerOnError(PermissionRequester2 requester) {
      this.requester = requester;
   }

   @Override
   public final Object invoke(Object cause) {
      requester.pendingCallback = null;
      return Unit.INSTANCE;
   }
}
