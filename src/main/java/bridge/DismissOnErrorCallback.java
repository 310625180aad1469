/*
 * Function1 that dismisses the dialog whenever it is invoked. The Throwable is not examined, and
 * it may be null.
 */
package bridge;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** 结束回调：关闭 AlertDialog。 */
public final class DismissOnErrorCallback implements Function1<Throwable, Unit> {
    public final AlertDialog dialog;

    public DismissOnErrorCallback(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Unit invoke(Throwable cause) {
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
