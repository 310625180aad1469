/*
 * Button click listener that passes Boolean.FALSE to the ResumeBoolAndDismiss callback held since
 * construction; the view is unused.
 */
package app.bridge.permission;

import android.view.View;

/**
 * 点击时以 false 回调。
 */
public final class FalseClickListener implements View.OnClickListener {
    public final ResumeBoolAndDismiss callback;

    public FalseClickListener(ResumeBoolAndDismiss callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.invoke(Boolean.FALSE);
    }
}
