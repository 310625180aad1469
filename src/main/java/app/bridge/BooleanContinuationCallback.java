/*
 * Passes a boolean given to a one-argument callback on to the waiting coroutine, unless that
 * coroutine is no longer active.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

/** Resumes the continuation with the received boolean while it is still active. */
public final class BooleanContinuationCallback implements Function1 {
  public final CancellableContinuation continuation;

  public BooleanContinuationCallback(CancellableContinuation continuation) {
    this.continuation = continuation;
  }

  @Override
  public Object invoke(Object obj) {
    // A non-null argument of another type fails here with ClassCastException, before the
    // continuation is checked.
    Boolean granted = (Boolean) obj;
    if (this.continuation.isActive()) {
      this.continuation.resumeWith(granted);
    }
    return Unit.INSTANCE;
  }
}
