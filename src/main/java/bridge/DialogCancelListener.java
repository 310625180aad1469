package bridge;

import android.content.DialogInterface;

import java.util.Map;

import kotlin.Result;
import kotlin.ResultKt;

import app.bridge.CancelException;

import kotlinx.coroutines.CancellableContinuationImpl;

/** DialogInterface.OnCancelListener 对话框被取消时以 CancelException 结束 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final CancellableContinuationImpl<? super Map<String, Integer>> continuation;

    public DialogCancelListener(CancellableContinuationImpl<? super Map<String, Integer>> continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or an outside touch maps to CancelException. Does nothing if a button has
        // already resumed the call.
        if (continuation.isActive()) {
            continuation.resumeWith(Result.constructor_impl(
                    ResultKt.createFailure(new CancelException())
            ));
        }
    }
}
