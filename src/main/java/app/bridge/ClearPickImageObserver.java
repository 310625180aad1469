/*
 * Function that ignores its argument, clears the helper's pickImageCallback so no stale callback
 * stays pending, and returns Unit.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ClearPickImageObserver implements Function1<Object, Unit> {
    public final WebContainerHelper helper;

    public ClearPickImageObserver(WebContainerHelper helper) {
        this.helper = helper;
    }

    @Override
    public final Unit invoke(Object t) {
        this.helper.pickImageCallback = null;
        return Unit.INSTANCE;
    }
}
