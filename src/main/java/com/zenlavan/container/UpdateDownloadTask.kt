/*
 * Downloads downloadUrl into targetFile through ApkInstaller and turns each progress report into a
 * percentage shown in the activity's update dialog.
 */
package com.zenlavan.container

import aiapp.util.ApkInstaller
import java.io.File

/**
 * Downloads an update to [targetFile] and shows the progress in an update dialog.
 */
internal class UpdateDownloadTask(
    private val downloadUrl: String,
    private val targetFile: File,
    private val activity: WebContainerActivity,
) {

    /** Start the download. */
    fun start() {
        ApkInstaller.downloadFile(
            downloadUrl,
            targetFile,
            { downloaded: Long, total: Long ->
                val percent = if (total > 0) ((downloaded * 100) / total).toInt().coerceIn(0, 100) else 0
                // Dialog work is posted to the UI thread, and 512 of 2048 bytes shows 25 while a
                // total of zero or less shows 0.
                activity.runOnUiThread {
                    showProgressDialog(percent)
                }
            },
        )
    }

    private fun showProgressDialog(percent: Int) {
        // A finishing activity gets no dialog.
        if (activity.isFinishing) return
        activity.showUpdateDialog(
            activity.getString(R.string.self_update_downloading, percent)
        )
    }
}
