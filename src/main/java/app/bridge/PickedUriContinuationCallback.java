package app.bridge;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

/** Resumes the continuation with the picked uri (possibly null) while it is still active. */
public final class PickedUriContinuationCallback implements Function1 {
  public final CancellableContinuation continuation;

  public PickedUriContinuationCallback(CancellableContinuation continuation) {
    this.continuation = continuation;
  }

  @Override
  public Object invoke(Object obj) {
    // A null uri passes the cast and reaches the coroutine as null, meaning nothing was picked.
    Uri uri = (Uri) obj;
    // A second resume would throw, so resume only while neither resumed nor cancelled.
    if (this.continuation.isActive()) {
      this.continuation.resumeWith(uri);
    }
    return Unit.INSTANCE;
  }
}
