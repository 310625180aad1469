package bridge;

import android.content.DialogInterface;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Resumes a pending coroutine with the chosen image source when a dialog item is clicked.
 */
public final class PickSourceClickListener implements DialogInterface.OnClickListener {
    public final CancellableContinuation continuation;

    public PickSourceClickListener(CancellableContinuation cancellableContinuationImpl) {
        this.continuation = cancellableContinuationImpl;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // A continuation may only be resumed once, so later clicks or clicks after cancellation
        // are ignored.
        if (this.continuation.isActive()) {
            CancellableContinuation cancellableContinuationImpl = this.continuation;
            Result.Companion companion = Result.Companion;
            // Index 0 gives "camera"; every other index gives "album".
            cancellableContinuationImpl.resumeWith(i == 0 ? "camera" : "album");
        }
    }
}
