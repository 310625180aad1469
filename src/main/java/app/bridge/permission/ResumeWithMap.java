/*
 * Hands a map result to a suspended wait as a one-argument callback; unlike the dialog variants,
 * it dismisses nothing.
 */
package app.bridge.permission;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

public final class ResumeWithMap implements Function1 {
   public final CancellableContinuation continuation;

   public ResumeWithMap(CancellableContinuation continuation) {
      this.continuation = continuation;
   }

   @Override
   public final Object invoke(Object o) {
      Map map = (Map) o;
      // A continuation that is already resumed or cancelled is left alone, so repeat calls are
      // ignored.
      if (continuation.isActive()) {
         continuation.resumeWith(map);
      }

      return Unit.INSTANCE;
   }
}
