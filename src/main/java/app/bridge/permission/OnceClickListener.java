/*
 * Button click listener that forwards DialogResult.ALLOW_ONCE to the ResumeAndDismiss callback
 * supplied at construction; the view is unused.
 */
package app.bridge.permission;

import android.view.View;

public final class OnceClickListener implements View.OnClickListener {
    public final ResumeAndDismiss callback;

    public OnceClickListener(ResumeAndDismiss callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.invoke(DialogResult.ALLOW_ONCE);
    }
}
