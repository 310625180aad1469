/*
 * Takes elapsed-realtime timestamps while an activity launches and its home page loads, then logs
 * one home_loaded line per round. onActivityCreate or onRetry opens a round and clears its
 * per-round state. onBundlePrepared and onLoadUrl fill in segments, and onHomeLoaded turns them
 * into durations once. The companion's applicationCreatedAt is shared by the whole process and is
 * set at most once.
 */
package com.zenlavan.container.perf

import android.os.Process
import android.os.SystemClock
import android.util.Log

// 从进程启动（图标点击）到首屏加载完成的分段计时，各分段用于定位瓶颈。
class ContainerMetrics {
    /**
     * Makes onHomeLoaded log only on its first call in a round; onActivityCreate and onRetry reset
     * it.
     */
    private var reported = false

    // 本轮首屏是否由重试触发，用于区分 retry_to_home_ms。
    private var retry = false
    private var activityCreateAt = 0L
    private var retryAt = 0L
    private var prepareMs = -1L
    private var applicationId = ""
    private var source = ""
    private var loadUrlAt = 0L

    fun onActivityCreate() {
        activityCreateAt = SystemClock.elapsedRealtime()
        retryAt = 0L
        prepareMs = -1L
        loadUrlAt = 0L
        applicationId = ""
        source = ""
        reported = false
        retry = false
    }

    /**
     * Unlike onActivityCreate, this keeps activityCreateAt, applicationId and source, so
     * activity_to_home_ms still counts from the original create.
     */
    fun onRetry() {
        retryAt = SystemClock.elapsedRealtime()
        loadUrlAt = 0L
        reported = false
        retry = true
        prepareMs = -1L
    }

    fun onBundlePrepared(elapsedMs: Long, applicationId: String, source: String) {
        prepareMs = elapsedMs
        this.applicationId = applicationId
        this.source = source
        Log.i("Capsule", "bundle_prepare_ms=" + elapsedMs + " applicationId=" + applicationId + " source=" + source)
    }

    fun onLoadUrl() {
        loadUrlAt = SystemClock.elapsedRealtime()
    }

    fun onHomeLoaded() {
        if (reported) return
        reported = true
        val now = SystemClock.elapsedRealtime()
        // Process.getStartElapsedRealtime uses the same clock as SystemClock.elapsedRealtime, so
        // the difference is milliseconds since process start.
        val iconToHome = now - Process.getStartElapsedRealtime()
        // -1 marks a segment not measured this round. For example, if no onLoadUrl follows a
        // retry, loadUrlAt stays 0 and webview_ms logs -1.
        val activityToHome = if (activityCreateAt > 0) now - activityCreateAt else -1L
        val retryToHome = if (retry && retryAt > 0) now - retryAt else -1L
        val webviewMs = if (loadUrlAt > 0) now - loadUrlAt else -1L
        val appCreateMs =
            if (applicationCreatedAt > 0) applicationCreatedAt - Process.getStartElapsedRealtime() else -1L
        Log.i(
            "Capsule",
            "home_loaded applicationId=" + applicationId +
                " source=" + source +
                " retry=" + retry +
                " icon_to_home_ms=" + iconToHome +
                " activity_to_home_ms=" + activityToHome +
                " retry_to_home_ms=" + retryToHome +
                " app_create_ms=" + appCreateMs +
                " bundle_prepare_ms=" + prepareMs +
                " webview_ms=" + webviewMs,
        )
    }

    companion object {
        @Volatile
        var applicationCreatedAt: Long = 0
            private set

        /**
         * Only the first call records a time, with 0 meaning unset, so repeat calls cannot move
         * the start of app_create_ms.
         */
        fun markApplicationCreated() {
            if (applicationCreatedAt == 0L) {
                applicationCreatedAt = SystemClock.elapsedRealtime()
            }
        }
    }
}
