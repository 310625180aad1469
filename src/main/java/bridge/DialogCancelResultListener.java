package bridge;

import android.content.DialogInterface;

import java.util.Map;

import kotlin.Result;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Treats cancelling the dialog as pressing cancel, not as a failure.
 */
public final class DialogCancelResultListener implements DialogInterface.OnCancelListener {
    public final CancellableContinuation continuation;

    public DialogCancelResultListener(CancellableContinuation cancellableContinuationImpl) {
        this.continuation = cancellableContinuationImpl;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        // Ignores a cancel after the continuation has already resumed.
        if (this.continuation.isActive()) {
            CancellableContinuation cancellableContinuationImpl = this.continuation;
            // Same map as CancelClickListener, so a cancelled dialog and the cancel button look
            // identical to the caller.
            Map mapOf = MapsKt.mapOf(TuplesKt.to("confirm", Boolean.FALSE), TuplesKt.to("cancel", Boolean.TRUE));
            Result.Companion companion = Result.Companion;
            cancellableContinuationImpl.resumeWith(mapOf);
        }
    }
}
