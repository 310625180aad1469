/*
 * Ends a suspended dialog call with CancelException when the dialog is cancelled, for example by
 * Back or a touch outside. The isActive check leaves alone a continuation that another listener
 * has already settled.
 */
package bridge;

import android.content.DialogInterface;

import java.util.Map;

import kotlin.Result;
import kotlin.ResultKt;

import app.bridge.CancelException;

import kotlinx.coroutines.CancellableContinuation;

/** DialogInterface.OnCancelListener 对话框被取消时以 CancelException 结束 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final CancellableContinuation<? super Map<String, Integer>> continuation;

    public DialogCancelListener(CancellableContinuation<? super Map<String, Integer>> continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (continuation.isActive()) {
            // createFailure wraps the exception as a failed Kotlin Result, so the awaiting
            // coroutine sees CancelException thrown.
            continuation.resumeWith(
                    ResultKt.createFailure(new CancelException())
            );
        }
    }
}
