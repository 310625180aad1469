package bridge;

import android.content.DialogInterface;

import java.util.Map;

import kotlin.Result;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Resumes a pending coroutine when the positive dialog button is clicked.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final CancellableContinuation continuation;

    public ConfirmClickListener(CancellableContinuation cancellableContinuationImpl) {
        this.continuation = cancellableContinuationImpl;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Skips clicks after the continuation has already resumed or been cancelled.
        if (this.continuation.isActive()) {
            CancellableContinuation cancellableContinuationImpl = this.continuation;
            // Both flags are always present, so callers can read either key; CancelClickListener
            // sends the inverse.
            Map mapOf = MapsKt.mapOf(TuplesKt.to("confirm", Boolean.TRUE), TuplesKt.to("cancel", Boolean.FALSE));
            Result.Companion companion = Result.Companion;
            cancellableContinuationImpl.resumeWith(mapOf);
        }
    }
}
