/*
 * Handles showLoading: replaces any current loading dialog with a new non-cancelable AlertDialog
 * holding an indeterminate ProgressBar. The new dialog is stored in state.callbacks.loadingDialog
 * so that hideLoading can dismiss it later.
 */
package bridge;

import android.app.Dialog;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.bridge.WebContainerState;

import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import org.json.JSONObject;

// ─── showLoading ──────────────────────────────────────────────────

/** 显示加载指示 —— ProgressBar 进度对话框 */
public final class ShowLoadingHandler implements ApiHandler {
    @Override public String getName() { return "showLoading";
    }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        String title = params.optString("title");
        Dialog loadingDialog = state.callbacks.loadingDialog;
        // Dismissing the previous dialog first means at most one tracked loading dialog exists.
        // Two showLoading calls in a row leave only the second showing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        state.callbacks.loadingDialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(state.callbacks.activity)
                .setTitle(StringsKt.isBlank(title) ? "加载中…" : title);
        ProgressBar bar = new ProgressBar(state.callbacks.activity);
        bar.setIndeterminate(true);
        bar.setPadding(48, 24, 48, 24);
        // With setCancelable(false), Back does not close the dialog. Only hideLoading or another
        // showLoading removes it.
        AlertDialog dialog = builder.setView(bar).setCancelable(false).create();
        dialog.show();
        state.callbacks.loadingDialog = dialog;
        return null;
    }
}
