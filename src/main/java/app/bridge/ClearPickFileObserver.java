package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Ignores its argument. Every invocation sets the helper's pickFileCallback to null, whatever the
 * outcome.
 */
public final class ClearPickFileObserver implements Function1<Object, Unit> {
    public final WebContainerHelper helper;

    public ClearPickFileObserver(WebContainerHelper webContainerHelper) {
        this.helper = webContainerHelper;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object t) {
        this.helper.pickFileCallback = null;
        return Unit.INSTANCE;
    }
}
