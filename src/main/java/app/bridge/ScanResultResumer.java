/*
 * Function that takes a scan result and passes it to a waiting coroutine continuation, which lets
 * a callback-style scanner be awaited from suspending code.
 */
package app.bridge;

import com.journeyapps.barcodescanner.ScanIntentResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

public final class ScanResultResumer implements Function1<Object, Unit> {
    public final CancellableContinuation<ScanIntentResult> continuation;

    public ScanResultResumer(CancellableContinuation<ScanIntentResult> continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Unit invoke(Object t) {
        ScanIntentResult result = (ScanIntentResult) t;
        // Skipped if the continuation was already cancelled or completed; resuming a completed
        // continuation a second time would throw.
        if (this.continuation.isActive()) {
            // A successful Result is passed as the bare value
            continuation.resumeWith(result);
        }
        return Unit.INSTANCE;
    }
}
