/*
 * When the dialog is cancelled rather than answered by a button, the waiting coroutine is failed
 * with CancelException, so the awaiting call throws instead of returning a result.
 */
package bridge;

import android.content.DialogInterface;

import app.bridge.CancelException;

import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuation;

public final class DialogCancelFailListener implements DialogInterface.OnCancelListener {
    public final CancellableContinuation continuation;

    public DialogCancelFailListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Prevents a second resume if a button already answered.
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(ResultKt.createFailure(new CancelException()));
        }
    }
}
