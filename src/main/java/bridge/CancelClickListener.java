/*
 * Dialog button listener that answers a waiting coroutine with confirm false and cancel true.
 */
package bridge;

import android.content.DialogInterface;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CancellableContinuation;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final CancellableContinuation continuation;

    public CancelClickListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only an active continuation is resumed, so a click after the wait has ended does not
        // resume it a second time.
        if (this.continuation.isActive()) {
            Map result = MapsKt.mapOf(TuplesKt.to("confirm", Boolean.FALSE), TuplesKt.to("cancel", Boolean.TRUE));
            this.continuation.resumeWith(result);
        }
    }
}
