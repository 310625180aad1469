/*
 * Treats cancelling the dialog as an ordinary answer: the waiting coroutine receives the same
 * confirm false, cancel true map as a cancel button.
 */
package bridge;

import android.content.DialogInterface;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CancellableContinuation;

public final class DialogCancelResultListener implements DialogInterface.OnCancelListener {
    public final CancellableContinuation continuation;

    public DialogCancelResultListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Resumes only while the continuation is still waiting.
        if (this.continuation.isActive()) {
            Map result = MapsKt.mapOf(TuplesKt.to("confirm", Boolean.FALSE), TuplesKt.to("cancel", Boolean.TRUE));
            this.continuation.resumeWith(result);
        }
    }
}
