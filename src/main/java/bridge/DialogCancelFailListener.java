package bridge;

import android.content.DialogInterface;

import app.bridge.CancelException;

import kotlin.Result;
import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Turns dismissing the dialog by cancel into a failed result.
 */
public final class DialogCancelFailListener implements DialogInterface.OnCancelListener {
    public final CancellableContinuation continuation;

    public DialogCancelFailListener(CancellableContinuation cancellableContinuationImpl) {
        this.continuation = cancellableContinuationImpl;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.continuation.isActive()) {
            CancellableContinuation cancellableContinuationImpl = this.continuation;
            Result.Companion companion = Result.Companion;
            // Resumes with a CancelException failure, unlike DialogCancelResultListener, which
            // resumes with a result map.
            cancellableContinuationImpl.resumeWith(ResultKt.createFailure(new CancelException()));
        }
    }
}
