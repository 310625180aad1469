/*
 * Function that ignores its argument, clears the helper's pickFileCallback so no stale callback
 * stays pending, and returns Unit.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ClearPickFileObserver implements Function1<Object, Unit> {
    public final WebContainerHelper helper;

    public ClearPickFileObserver(WebContainerHelper helper) {
        this.helper = helper;
    }

    @Override
    public final Unit invoke(Object t) {
        this.helper.pickFileCallback = null;
        return Unit.INSTANCE;
    }
}
