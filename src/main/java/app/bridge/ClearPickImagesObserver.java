/*
 * Function that ignores its argument, clears the helper's pickImagesCallback so no stale callback
 * stays pending, and returns Unit.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ClearPickImagesObserver implements Function1<Object, Unit> {
    public final WebContainerHelper helper;

    public ClearPickImagesObserver(WebContainerHelper helper) {
        this.helper = helper;
    }

    @Override
    public final Unit invoke(Object t) {
        this.helper.pickImagesCallback = null;
        return Unit.INSTANCE;
    }
}
