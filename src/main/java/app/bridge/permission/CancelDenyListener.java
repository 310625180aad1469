/*
 * Turns a dialog cancel, such as a back press, into a DENY result for the coroutine suspended on
 * that dialog.
 */
package app.bridge.permission;

import android.content.DialogInterface;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuation;

/** 对话框取消监听器 — 协程仍活跃时以 DialogResult.DENY 恢复。 */
public final class CancelDenyListener implements DialogInterface.OnCancelListener {
    public final CancellableContinuation continuation;

    public CancelDenyListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Skips a continuation that was already resumed or cancelled elsewhere, since resuming it
        // a second time would throw.
        if (continuation.isActive()) {
            continuation.resumeWith(DialogResult.DENY);
        }
    }
}
