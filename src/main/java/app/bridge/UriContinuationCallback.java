package app.bridge;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

/** Resumes the continuation with the received uri (possibly null) while it is still active. */
public final class UriContinuationCallback implements Function1 {
  public final CancellableContinuation continuation;

  public UriContinuationCallback(CancellableContinuation continuation) {
    this.continuation = continuation;
  }

  @Override
  public Object invoke(Object obj) {
    // A null uri passes the cast, so the awaiting coroutine can receive null.
    Uri uri = (Uri) obj;
    // A second resume would throw, so resume only while neither resumed nor cancelled.
    if (this.continuation.isActive()) {
      this.continuation.resumeWith(uri);
    }
    return Unit.INSTANCE;
  }
}
