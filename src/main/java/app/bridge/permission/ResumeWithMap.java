package app.bridge.permission;

import java.util.Map;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class ResumeWithMap implements Function1 {
   public final CancellableContinuationImpl continuation;

   public ResumeWithMap(CancellableContinuationImpl continuation) {
      this.continuation = continuation;
   }

   @Override
   public final Object invoke(Object o) {
      Map map = (Map) o;
      if (continuation.isActive()) {
         CancellableContinuationImpl target = continuation;
         Result.Companion companion = Result.Companion;
         target.resumeWith(Result.constructor_impl(map));
      }

      return Unit.INSTANCE;
   }
}
