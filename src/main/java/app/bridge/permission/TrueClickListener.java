package app.bridge.permission;

import android.view.View;

/**
 * Counterpart of FalseClickListener: each click passes Boolean.TRUE to the held
 * ResumeBoolAndDismiss callback and ignores the view.
 */
public final class TrueClickListener implements View.OnClickListener {
    public final ResumeBoolAndDismiss callback;

    public TrueClickListener(ResumeBoolAndDismiss callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.invoke(Boolean.TRUE);
    }
}
