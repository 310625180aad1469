/*
 * Button click listener that forwards DialogResult.ALLOW_ALWAYS to the ResumeAndDismiss callback
 * given at construction; the clicked view is ignored.
 */
package app.bridge.permission;

import android.view.View;

/** 对话框按钮的点击监听器 — 点击时以 DialogResult.ALWAYS 回调。 */
public final class AlwaysClickListener implements View.OnClickListener {
    public final ResumeAndDismiss callback;

    public AlwaysClickListener(ResumeAndDismiss callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.invoke(DialogResult.ALLOW_ALWAYS);
    }
}
