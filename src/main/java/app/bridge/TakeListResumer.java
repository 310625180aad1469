package app.bridge;

import android.net.Uri;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Resumes with at most maxItems uris.
 */
public final class TakeListResumer implements Function1<Object, Unit> {
    public final CancellableContinuation<List<Uri>> continuation;
    public final int maxItems;

    public TakeListResumer(CancellableContinuation<List<Uri>> cancellableContinuationImpl, int i) {
        this.continuation = cancellableContinuationImpl;
        this.maxItems = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object t) {
        List<Uri> uris = (List) t;
        if (this.continuation.isActive()) {
            CancellableContinuation<List<Uri>> cancellableContinuation = this.continuation;
            int i = this.maxItems;
            // A successful Result is passed as the bare value
            cancellableContinuation.resumeWith(CollectionsKt.take(uris, i));
        }
        return Unit.INSTANCE;
    }
}
