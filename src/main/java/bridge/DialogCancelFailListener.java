package bridge;

import android.content.DialogInterface;

import app.bridge.CancelException;

import kotlin.Result;
import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuationImpl;

/**
 * Turns dismissing the dialog by cancel into a failed result.
 */
public final class DialogCancelFailListener implements DialogInterface.OnCancelListener {
    public final CancellableContinuationImpl continuation;

    public DialogCancelFailListener(CancellableContinuationImpl cancellableContinuationImpl) {
        this.continuation = cancellableContinuationImpl;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.continuation.isActive()) {
            CancellableContinuationImpl cancellableContinuationImpl = this.continuation;
            Result.Companion companion = Result.Companion;
            // Resumes with a CancelException failure, unlike DialogCancelResultListener, which
            // resumes with a result map.
            cancellableContinuationImpl.resumeWith(Result.constructor_impl(ResultKt.createFailure(new CancelException())));
        }
    }
}
