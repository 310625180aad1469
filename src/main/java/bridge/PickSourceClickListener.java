/*
 * Source-picker listener that resumes a waiting coroutine with "camera" for item 0 and "album" for
 * any other index, e.g. 1.
 */
package bridge;

import android.content.DialogInterface;

import kotlinx.coroutines.CancellableContinuation;

public final class PickSourceClickListener implements DialogInterface.OnClickListener {
    public final CancellableContinuation continuation;

    public PickSourceClickListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Ignores clicks once the continuation has finished.
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(which == 0 ? "camera" : "album");
        }
    }
}
