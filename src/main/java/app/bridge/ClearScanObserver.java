package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Ignores its argument. Each invocation only sets the helper's scanCallback to null.
 */
public final class ClearScanObserver implements Function1<Object, Unit> {
    public final WebContainerHelper helper;

    public ClearScanObserver(WebContainerHelper webContainerHelper) {
        this.helper = webContainerHelper;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object t) {
        this.helper.scanCallback = null;
        return Unit.INSTANCE;
    }
}
