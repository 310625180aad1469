package bridge;

import android.content.DialogInterface;

import java.util.Map;

import kotlin.Result;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Resumes a pending coroutine when the negative dialog button is clicked.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final CancellableContinuation continuation;

    public CancelClickListener(CancellableContinuation cancellableContinuationImpl) {
        this.continuation = cancellableContinuationImpl;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (this.continuation.isActive()) {
            CancellableContinuation cancellableContinuationImpl = this.continuation;
            // Same keys as ConfirmClickListener with the values swapped, so callers read one shape
            // either way.
            Map mapOf = MapsKt.mapOf(TuplesKt.to("confirm", Boolean.FALSE), TuplesKt.to("cancel", Boolean.TRUE));
            Result.Companion companion = Result.Companion;
            cancellableContinuationImpl.resumeWith(mapOf);
        }
    }
}
