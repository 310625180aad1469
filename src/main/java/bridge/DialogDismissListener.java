/*
 * Ends a suspended dialog call with CancelException when the button it is attached to is clicked.
 * The button index in which is ignored. Like the other dialog listeners, it resumes only while the
 * continuation is still active.
 */
package bridge;

import android.content.DialogInterface;

import java.util.Map;

import kotlin.Result;
import kotlin.ResultKt;

import app.bridge.CancelException;

import kotlinx.coroutines.CancellableContinuation;

/** Dialog 按钮点击即取消：以 CancelException 结束挂起调用 */
public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final CancellableContinuation<? super Map<String, Integer>> continuation;

    public DialogDismissListener(CancellableContinuation<? super Map<String, Integer>> continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (continuation.isActive()) {
            // Wrapping the exception with createFailure makes the caller's await throw
            // CancelException rather than receive a map.
            continuation.resumeWith(
                    ResultKt.createFailure(new CancelException())
            );
        }
    }
}
