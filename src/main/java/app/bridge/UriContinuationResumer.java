/*
 * Function that takes a single picked URI and resumes a waiting coroutine continuation with it,
 * bridging a callback result into suspending code.
 */
package app.bridge;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

public final class UriContinuationResumer implements Function1<Object, Unit> {
    public final CancellableContinuation<Uri> continuation;

    public UriContinuationResumer(CancellableContinuation<Uri> continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Unit invoke(Object t) {
        Uri uri = (Uri) t;
        // The continuation is resumed only while it is active, so a cancelled or already-finished
        // wait is left alone and nothing is thrown.
        if (this.continuation.isActive()) {
            // A successful Result is passed as the bare value
            continuation.resumeWith(uri);
        }
        return Unit.INSTANCE;
    }
}
