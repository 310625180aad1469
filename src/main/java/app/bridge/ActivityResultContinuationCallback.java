/*
 * Adapts a one-argument callback into a coroutine resume: the received activity result goes to the
 * waiting continuation, and Unit is returned as the callback's value.
 */
package app.bridge;

import androidx.activity.result.ActivityResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

/** Resumes the continuation with the activity result while it is still active. */
public final class ActivityResultContinuationCallback implements Function1 {
  public final CancellableContinuation continuation;

  public ActivityResultContinuationCallback(CancellableContinuation continuation) {
    this.continuation = continuation;
  }

  @Override
  public Object invoke(Object obj) {
    ActivityResult result = (ActivityResult) obj;
    // Inactive means cancelled or already completed, so a late result is dropped.
    if (this.continuation.isActive()) {
      this.continuation.resumeWith(result);
    }
    return Unit.INSTANCE;
  }
}
