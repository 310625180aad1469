/*
 * Kotlin Function1 that dismisses the held dialog whatever value it receives, returning Unit
 * because a Function1 must return something.
 */
package app.bridge.permission;

import android.app.Dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** 关闭对话框的回调，忽略传入的参数。 */
public final class DismissDialogAction implements Function1 {
    public final Dialog dialog;

    public DismissDialogAction(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Object invoke(Object value) {
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
