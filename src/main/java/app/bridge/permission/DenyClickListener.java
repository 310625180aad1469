/*
 * Button click listener that hands DialogResult.DENY to the ResumeAndDismiss callback supplied at
 * construction, ignoring the clicked view.
 */
package app.bridge.permission;

import android.view.View;

public final class DenyClickListener implements View.OnClickListener {
    public final ResumeAndDismiss callback;

    public DenyClickListener(ResumeAndDismiss callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.invoke(DialogResult.DENY);
    }
}
