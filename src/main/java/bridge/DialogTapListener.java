/*
 * Resumes a suspended dialog call with a one-entry map that holds the clicked index under
 * tapIndex. The guard ignores clicks after the continuation has been resumed or cancelled.
 */
package bridge;

import android.content.DialogInterface;

import java.util.Map;

import kotlin.Result;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Dialog 按钮点击监听器：resume CancellableContinuation 回传 map{tapIndex}。
 */
public final class DialogTapListener implements DialogInterface.OnClickListener {
    public final CancellableContinuation<? super Map<String, Integer>> continuation;

    public DialogTapListener(CancellableContinuation<? super Map<String, Integer>> continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (continuation.isActive()) {
            // Passing the map itself is a successful Result. For list items, which is the
            // position, so the second item gives {tapIndex=1}. For the standard buttons it is the
            // negative BUTTON_* constant.
            continuation.resumeWith(MapsKt.mapOf(
                    TuplesKt.to("tapIndex", which)
            ));
        }
    }
}
