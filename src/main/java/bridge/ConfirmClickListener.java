/*
 * Dialog button listener that answers a waiting coroutine with confirm true and cancel false, the
 * mirror of the cancel listener.
 */
package bridge;

import android.content.DialogInterface;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CancellableContinuation;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final CancellableContinuation continuation;

    public ConfirmClickListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Skips resuming once the continuation has finished or been cancelled.
        if (this.continuation.isActive()) {
            Map result = MapsKt.mapOf(TuplesKt.to("confirm", Boolean.TRUE), TuplesKt.to("cancel", Boolean.FALSE));
            this.continuation.resumeWith(result);
        }
    }
}
