/*
 * Function that resumes a waiting coroutine with a list of URIs, trimmed to at most maxItems
 * entries, for multi-item pickers.
 */
package app.bridge;

import android.net.Uri;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

public final class TakeListResumer implements Function1<Object, Unit> {
    public final CancellableContinuation<List<Uri>> continuation;
    public final int maxItems;

    public TakeListResumer(CancellableContinuation<List<Uri>> continuation, int maxItems) {
        this.continuation = continuation;
        this.maxItems = maxItems;
    }

    @Override
    public final Unit invoke(Object t) {
        // A null list would fail inside take, so callers must always pass a list, even an empty
        // one.
        List<Uri> uris = (List) t;
        // take keeps the leading entries in their original order. For example, five URIs with
        // maxItems 3 resume with the first three. A maxItems of 0 yields an empty list, and a
        // negative maxItems makes take throw.
        if (this.continuation.isActive()) {
            // A successful Result is passed as the bare value
            continuation.resumeWith(CollectionsKt.take(uris, this.maxItems));
        }
        return Unit.INSTANCE;
    }
}
