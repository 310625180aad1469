/*
 * Function that ignores its argument, clears the helper's openDocumentCallback so no stale
 * callback stays pending, and returns Unit.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ClearPendingObserver implements Function1<Object, Unit> {
    public final WebContainerHelper helper;

    public ClearPendingObserver(WebContainerHelper helper) {
        this.helper = helper;
    }

    @Override
    public final Unit invoke(Object t) {
        this.helper.openDocumentCallback = null;
        return Unit.INSTANCE;
    }
}
