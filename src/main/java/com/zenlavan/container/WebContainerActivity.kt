/*
 * Hosts a WebView that runs a bundled web app (or, in debug builds, a remote entry) and connects
 * native bridges to it, rebuilding everything on each load. onCreate sets up the panels and the
 * inset listener, then calls startRuntime. startRuntime tears down any previous runtime and
 * prepares the bundle and SDK text. onBundleReady then either shows the privacy panel or calls
 * attachWebView, which builds the bridges, clients and event sinks and loads the launch URL.
 * pendingManifest and pendingConfig hold the current bundle generation, and started gates
 * lifecycle and safe-area events until markHomeLoaded. A separate self-update path driven by
 * intent extras downloads an APK, checks its package name and installs it, deferring through
 * pendingInstallApk until install permission is granted.
 */
package com.zenlavan.container

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import app.analytics.AnalyticsManager
import bridge.BluetoothHub
import bridge.AudioRecorder
import bridge.AudioRecording
import bridge.MediaUtils
import bridge.SystemInfoProvider
import app.bridge.CapsuleBridge
import app.bridge.NetworkMonitor
import app.bridge.SafeArea
import app.bridge.WebContainerHelper
import app.bridge.WebContainerState
import app.bridge.permission.AbilityAuthorizer
import app.bridge.permission.AbilitySecurityRepository
import app.bridge.permission.PermissionRequester
import app.bridge.permission.PermissionLauncher
import app.bridge.permission.UrlPolicy
import runtime.BackPressHandler
import runtime.ChromeLifecycleHooks
import runtime.ContainerHost
import runtime.PreparedRuntime
import aiapp.util.ApkInstaller
import aiapp.util.AppLink
import aiapp.util.AppLinkParser
import aiapp.util.AiAppManifest
import aiapp.util.BundleException
import aiapp.util.BundleLoader
import aiapp.util.ManifestReader
import aiapp.util.PreparedBundle
import aiapp.util.PrivacyAgreement
import app.web.MediaResponder
import app.web.WebViewFactory
import webview.WebViewController
import com.zenlavan.bundlekit.BundleHotfix
import com.zenlavan.container.bridge.JsBridge
import com.zenlavan.container.bridge.McpBridge
import com.zenlavan.container.perf.ContainerMetrics
import com.zenlavan.container.web.ContainerChromeClient
import com.zenlavan.container.web.ContainerWebViewClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

/**
 * H5 容器 Activity：加载 assets/{assetRoot} 本地 Bundle 或远程入口，注入 JS SDK。
 *
 * 本类为生命周期编排。
 */
class WebContainerActivity : AppCompatActivity() {

    /**
     * Intent extra keys read by remoteEntryUrl, previewUpdateVersionCode and
     * maybeStartSelfUpdateFromPreview.
     */
    companion object {
        /** 调试预览入口 URL（仅 debug 生效）。 */
        const val EXTRA_PREVIEW_URL = "com.zenlavan.container.extra.PREVIEW_URL"
        /** 自更新下载地址（预览链路）。 */
        const val EXTRA_UPDATE_DOWNLOAD_URL = "com.zenlavan.container.extra.UPDATE_DOWNLOAD_URL"
        /** 自更新目标 versionCode（缺省或不高于当前版本则跳过自更新）。 */
        const val EXTRA_UPDATE_VERSION_CODE = "com.zenlavan.container.extra.UPDATE_VERSION_CODE"
    }

    private val metrics = ContainerMetrics()
    private var pendingManifest: AiAppManifest? = null   // 当前 Bundle 的 manifest（供协议确认后使用）
    private var pendingConfig: ContainerConfig? = null   // 与 pendingManifest 同代的容器配置快照
    private var pendingInstallApk: File? = null          // 等待用户授予安装权限的 APK
    /**
     * Raw deep-link string waiting for takeLink; set in onCreate on a fresh start, and in
     * onNewIntent while no WebView or manifest exists yet.
     */
    private var pendingLink: String? = null
    /**
     * Set only by markHomeLoaded and cleared by destroyRuntime; appShow, appHide and safe-area
     * publishing all check it, so nothing is sent before the home page has loaded.
     */
    private var started = false
    @JvmField
    var webView: WebView? = null
    @JvmField
    var lastSafeArea: SafeArea? = null
    /**
     * Latest raw insets from the root listener; stays null until the first dispatch, and
     * currentSafeArea has a fallback for that case.
     */
    private var insets: WindowInsetsCompat? = null
    private var lastTheme: String? = null
    /**
     * Bridge of the current runtime; it is null between teardown and attach, and every
     * dispatchEvent call goes through ?. so events in that window are dropped.
     */
    private var dispatcher: CapsuleBridge? = null
    private var networkMonitor: NetworkMonitor? = null
    private var mcpBridge: McpBridge? = null
    /**
     * Text of assets/sdk/capsule.js, or null if it could not be read, in which case injectSdk does
     * nothing.
     */
    private var sdkSource: String? = null
    /**
     * Created once per activity and passed to a new PermissionRequester on every attachWebView.
     */
    private val permissionLauncher = PermissionLauncher(this)
    private val containerHelper = WebContainerHelper(this)
    private var webViewController: WebViewController? = null
    /**
     * At most one download runs, because maybeStartSelfUpdateFromPreview skips while this job is
     * active; the dialog's cancel button and onDestroy cancel it.
     */
    private var selfUpdateJob: Job? = null
    private var updateDialog: AlertDialog? = null

    // ── 控件引用（findViewById 结果，保证终态赋值）──

    private lateinit var webHost: FrameLayout
    private lateinit var errorPanel: LinearLayout
    private lateinit var errorMessage: TextView
    private lateinit var privacyPanel: LinearLayout

    // ── onCreate ──────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        metrics.onActivityCreate()
        super.onCreate(savedInstanceState)
        // 系统栏边到边：关闭 fitsSystemWindows，由 container_root 监听 inset 后写入下方缓存
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_web_container)
        // Kotlin sees findViewById as a platform type, so !! throws NullPointerException if the
        // layout lacks any of these ids.
        webHost = findViewById<FrameLayout>(R.id.web_host)!!
        // Needs container_root, so it must follow setContentView.
        applyCompiledPageChrome()
        errorPanel = findViewById<LinearLayout>(R.id.error_panel)!!
        errorMessage = findViewById<TextView>(R.id.error_message)!!
        privacyPanel = findViewById<LinearLayout>(R.id.privacy_panel)!!
        findViewById<Button>(R.id.error_retry)!!.setOnClickListener {
            metrics.onRetry()
            startRuntime()
        }
        findViewById<Button>(R.id.privacy_agree)!!.setOnClickListener { onPrivacyAgreed() }
        findViewById<Button>(R.id.privacy_decline)!!.setOnClickListener {
            finish()
        }
        // Stores the insets, moves the overlay panels inside the bars and publishes the safe area.
        // It then returns the insets with status, navigation and cutout zeroed, so child views add
        // no padding of their own; the page learns the bar sizes through the bridge instead.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.container_root)!!) { _, windowInsets ->
            insets = windowInsets
            applyContentInsets()
            publishSafeAreaIfChanged()
            // 消费系统栏/缺口 inset，不再向子视图传递
            WindowInsetsCompat.Builder(windowInsets)
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.NONE)
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.NONE)
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.NONE)
                .build()
        }
        onBackPressedDispatcher.addCallback(this, BackPressHandler(this))

        // On recreation the launch link is not read again, so a restored activity opens the remote
        // or bundled entry instead of reapplying the old link.
        if (savedInstanceState == null) {
            pendingLink = intent?.dataString
        }
        // Runs on every create, recreation included, so each new instance builds its own runtime.
        startRuntime()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The new intent still replaces getIntent(), which later extra reads use, even when it
        // carries no data.
        val raw = intent.dataString ?: return
        val view = webView
        val manifest = pendingManifest
        // Before the WebView exists, for example while the privacy panel is up, the link is parked
        // for takeLink; a later link overwrites an earlier one.
        if (view == null || manifest == null) {
            pendingLink = raw
            return
        }
        val base = manifest.buildUrl(Capsule.config.virtualHost)
        // Links that fail to parse against the bundled entry are ignored.
        val link = AppLinkParser.parseAppLink(raw, packageName, base) ?: return
        logLink(link)
        view.loadUrl(link.url)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The threshold also matches every higher level, such as TRIM_MEMORY_UI_HIDDEN and the
        // background levels, not only RUNNING_CRITICAL.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            dispatcher?.dispatchEvent("memoryWarning", mapOf("level" to level))
        }
    }

    override fun onResume() {
        super.onResume()
        // 有待应用的热更包时重新装载运行时
        if (BundleHotfix.incomingFile(File(filesDir, "capsule-bundles")).isFile) {
            startRuntime()
        }
        webViewController?.resume()
        if (started) {
            dispatcher?.dispatchEvent("appShow", emptyMap<String, Any>())
        }
        // Finishes an install deferred by startApkInstall: after the user returns from the
        // unknown-sources screen, the install starts once permission is granted and the file still
        // exists.
        val apk = pendingInstallApk
        if (apk != null && apk.isFile && ApkInstaller.canInstallPackages(this)) {
            startApkInstall(apk)
        }
    }

    override fun onPause() {
        // The page receives appHide before the WebView controller is paused and before
        // super.onPause.
        if (started) {
            dispatcher?.dispatchEvent("appHide", emptyMap<String, Any>())
        }
        webViewController?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // The download and its dialog are stopped before the runtime is torn down.
        selfUpdateJob?.cancel()
        dismissUpdateDialog()
        destroyRuntime()
        super.onDestroy()
    }

    // ── 运行时装载 ──────────────────────────────────────────────

    private fun startRuntime() {
        // Hiding both panels and then calling destroyRuntime lets a retry or a hotfix reload start
        // from an empty host.
        errorPanel.visibility = View.GONE
        privacyPanel.visibility = View.GONE
        destroyRuntime()

        val app = application as Application
        // Capsule.init runs once per process, with the debug flag taken from the app's
        // FLAG_DEBUGGABLE; later calls reuse that config.
        if (!Capsule.isInitialized()) {
            // init 仅在此处调用一次；重试路径沿用已初始化的 config
            val debug = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            Capsule.init(app, ContainerConfig(debug = debug))
        }
        val phaseStart = SystemClock.elapsedRealtime()
        try {
            // config.assetRoot is only the fallback; the resolved root is written back so later
            // config reads see the directory that was actually loaded.
            val runtime = prepareRuntime(app, Capsule.config.assetRoot)
            metrics.onBundlePrepared(SystemClock.elapsedRealtime() - phaseStart, runtime.bundle.manifest.applicationId, runtime.bundle.source)
            sdkSource = runtime.sdkSource
            Capsule.updateAssetRoot(runtime.assetRoot)
            // 记录本地包目录与文件指纹表
            Capsule.updateLocalBundleDir(runtime.bundle.dir, runtime.bundle.fileHashes)
            onBundleReady(runtime.bundle)
        } catch (e: BundleException) {
            showError(e.message ?: "Bundle 校验失败")
        } catch (e: Exception) {
            showError("缺少 assets/${Capsule.config.assetRoot}/manifest.json\n${e.message}")
        }
    }

    /** 解析调试远程入口：预览 URL → manifest 调试地址 → entryUrlOverride；非 debug 返回 null。 */
    private fun remoteEntryUrl(config: ContainerConfig, manifest: AiAppManifest): String? {
        // Release builds never use a remote entry. Order: a preview extra with a valid origin,
        // then manifest.debugUrl, then the entryUrlOverride callback. An invalid preview URL falls
        // through instead of failing.
        if (!config.debug) return null
        intent?.getStringExtra(EXTRA_PREVIEW_URL)
            ?.takeIf { UrlPolicy.originOf(it) != null }
            ?.let { return it }
        return manifest.debugUrl ?: Capsule.entryUrlOverride?.invoke(this)
    }

    /** Bundle 就绪：应用窗口策略；未同意隐私协议时先显示协议面板，否则挂载 WebView。 */
    private fun onBundleReady(prepared: PreparedBundle) {
        val manifest = prepared.manifest
        val config = Capsule.config
        // The window policy is applied before the privacy check, so the panel already uses the
        // bundle's orientation and fullscreen mode.
        applyWindowPolicy(manifest)
        // Both fields are written together so onPrivacyAgreed attaches with the matching config
        // and manifest.
        pendingConfig = config
        pendingManifest = manifest
        if (!PrivacyAgreement.isAgreed(this, manifest)) {
            privacyPanel.visibility = View.VISIBLE
            return
        }
        attachWebView(config, manifest)
    }

    private fun onPrivacyAgreed() {
        // Returns silently if no bundle has been prepared.
        val config = pendingConfig ?: return
        val manifest = pendingManifest ?: return
        // Agreement is saved before attaching, so later launches with this manifest skip the
        // panel.
        PrivacyAgreement.saveAgreement(this, manifest)
        privacyPanel.visibility = View.GONE
        attachWebView(config, manifest)
    }

    private fun attachWebView(config: ContainerConfig, manifest: AiAppManifest) {
        // 后台刷新能力安全配置
        AbilitySecurityRepository.launchRefresh(applicationContext, manifest)
        // 初始化数据分析
        AnalyticsManager.init(this, config.debug)
        // remoteOrigin is non-null only for a debug remote entry with a valid origin; it drives
        // mixed content, the trusted origins and the WebView client.
        val directUrl = remoteEntryUrl(config, manifest)
        val remoteOrigin = directUrl?.let { UrlPolicy.originOf(it) }
        val (view, assetLoader) = WebViewFactory.createWebView(this, config, manifest, remoteOrigin)
        webView = view
        webViewController = WebViewController(this, view)
        // The safe area is passed as a lambda, so bridge code reads the value current at call time
        // rather than a snapshot.
        val state = WebContainerState(
            this,
            view,
            manifest,
            config,
            PermissionRequester(this, permissionLauncher, manifest),
            webViewController!!,
            containerHelper,
            { currentSafeArea() },
        )
        val bridge = CapsuleBridge(state)
        dispatcher = bridge
        // A global sink, reassigned on each attach so Bluetooth events reach the newest bridge.
        BluetoothHub.eventSink = { event, payload -> bridge.dispatchEvent(event, payload) }
        // 录音结束后向页面派发 recordAudioStop 事件
        MediaUtils.audioRecorder = (MediaUtils.audioRecorder ?: AudioRecorder(applicationContext)).apply {
            onRecordingFinished = { r: AudioRecording ->
                bridge.dispatchEvent(
                    "recordAudioStop",
                    MediaUtils.getRecordingInfo(config.virtualHost, r),
                )
            }
        }
        // Baseline for onConfigurationChanged, which dispatches themeChange only when the name
        // differs.
        lastTheme = SystemInfoProvider.themeName(this)
        // Any earlier monitor is stopped before it is replaced, so only one reports network
        // changes.
        networkMonitor?.stopMonitoring()
        networkMonitor = NetworkMonitor(this) { event ->
            bridge.dispatchEvent("networkStatusChange", event)
        }.also { it.startMonitoring() }
        // The page sees two objects, window.CapsuleBridge and window.AbilityMcp.
        view.addJavascriptInterface(JsBridge(bridge), "CapsuleBridge")
        val mcp = McpBridge(this, view, lifecycleScope, manifest.apiKey, AbilityAuthorizer(this, manifest))
        mcpBridge = mcp
        view.addJavascriptInterface(mcp, "AbilityMcp")
        // 远程（调试）入口需允许混合内容
        if (remoteOrigin != null) {
            view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        val bundledEntry = manifest.buildUrl(config.virtualHost)
        val trustedOrigins = buildSet {
            add("https://${config.virtualHost}")
            remoteOrigin?.let { add(it) }
        }
        view.webViewClient = ContainerWebViewClient(
            this,
            assetLoader,
            config.virtualHost,
            bundledEntry,
            config.debug,
            ContainerHost(this, view, manifest, bridge),
            remoteOrigin,
        )
        view.webChromeClient = ContainerChromeClient(
            config.debug,
            trustedOrigins,
            manifest.permissions,
            lifecycleScope,
            ChromeLifecycleHooks(state, null),
        )
        // Uses the same color resource as applyCompiledPageChrome.
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.capsule_page_background))
        webHost.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        metrics.onLoadUrl()
        view.onResume()
        // resumeTimers acts on all WebViews in the process, not just this one.
        view.resumeTimers()
        // Priority: the pending deep link (parsed against the bundled entry), then the debug
        // remote entry, then the bundled entry.
        val launchUrl = takeLink(bundledEntry)?.url ?: directUrl ?: bundledEntry
        view.loadUrl(launchUrl)
        // Runs on every attach, including retries; the active-job check prevents a second
        // download.
        maybeStartSelfUpdateFromPreview()
    }

    /** 取走待消费的启动链接并解析；无效链接返回 null。 */
    private fun takeLink(entryUrl: String): AppLink? {
        val raw = pendingLink ?: return null
        // The link is cleared before parsing, so an invalid link is dropped rather than retried.
        pendingLink = null
        return AppLinkParser.parseAppLink(raw, packageName, entryUrl)?.also { logLink(it) }
    }

    private fun logLink(link: AppLink) {
        if (Capsule.config.debug) {
            Log.i("Capsule", "app link from=${link.from} url=${link.url}")
        }
    }

    // ── 运行时销毁 ──────────────────────────────────────────────

    /** 销毁运行态：停网络监听 → 释放录音器并删除残留录音文件 → 解绑桥接 → 移除 WebView。 */
    private fun destroyRuntime() {
        // Every step tolerates an absent runtime; this runs at the start of startRuntime and in
        // onDestroy.
        networkMonitor?.stopMonitoring()
        networkMonitor = null
        MediaUtils.audioRecorder?.let { audio ->
            audio.onRecordingFinished = null
            val mediaRecorder = audio.recorder
            if (mediaRecorder != null) {
                // The recorder is detached before stop and release, so the audio object drops it
                // even if both calls throw.
                audio.recorder = null
                try {
                    if (!audio.stopped) {
                        mediaRecorder.stop()
                    }
                } catch (e: RuntimeException) {
                    // 未录到有效数据时 stop 会抛异常，忽略
                }
                try {
                    mediaRecorder.release()
                } catch (e: Exception) {
                    // 释放失败时忽略
                }
                audio.reset()
                // Deletes any leftover recording file before the recorder itself is discarded.
                audio.outputFile?.delete()
                audio.outputFile = null
            }
        }
        MediaUtils.audioRecorder = null
        containerHelper.videoResultCallback = null
        // Called from startRuntime, this runs before onBundleReady replaces pendingManifest, so it
        // unregisters the previous generation's app id.
        pendingManifest?.applicationId?.let { BluetoothHub.unregisterApp(it) }
        dispatcher?.job?.cancel()
        dispatcher = null
        mcpBridge?.close()
        mcpBridge = null
        // Global token maps are emptied, so media tokens from the old page are no longer kept.
        MediaResponder.uriTokens.clear()
        MediaResponder.fileTokens.clear()
        webViewController?.destroy()
        webViewController = null
        webView = null
        webHost.removeAllViews()
        // Lifecycle events and safe-area publishing stay off until the next markHomeLoaded.
        started = false
        lastSafeArea = null
    }

    private fun previewUpdateVersionCode(): Long? {
        // A missing key gives null. getLong is tried first; an Int stored under the key makes
        // Bundle.getLong return the default -1, so getInt is tried next. For example,
        // putExtra(key, 42) gives 42L, and negative values give null.
        val extras = intent?.extras ?: return null
        if (!extras.containsKey(EXTRA_UPDATE_VERSION_CODE)) return null
        return extras.getLong(EXTRA_UPDATE_VERSION_CODE, -1L).takeIf { it >= 0 }
            ?: extras.getInt(EXTRA_UPDATE_VERSION_CODE, -1).toLong().takeIf { it >= 0 }
    }

    private fun maybeStartSelfUpdateFromPreview() {
        // Needs both a URL accepted by validateHttpsUrl and a version code; the target must be
        // strictly higher, so target 12 against installed 12 is skipped.
        val downloadUrl = ApkInstaller.validateHttpsUrl(intent?.getStringExtra(EXTRA_UPDATE_DOWNLOAD_URL)) ?: return
        val targetVersionCode = previewUpdateVersionCode() ?: return
        val currentVersionCode = ApkInstaller.getVersionCode(this)
        if (targetVersionCode <= currentVersionCode) return
        if (selfUpdateJob?.isActive == true) return

        selfUpdateJob = lifecycleScope.launch {
            runSelfUpdate(downloadUrl)
        }
    }

    private fun applyCompiledPageChrome() {
        // One color is applied to the root view and to the window background.
        val backgroundColor = ContextCompat.getColor(this, R.color.capsule_page_background)
        findViewById<View>(R.id.container_root)!!.setBackgroundColor(backgroundColor)
        window.setBackgroundDrawable(ColorDrawable(backgroundColor))
    }

    /** 按 manifest 的 orientation / fullscreen 应用窗口策略。 */
    private fun applyWindowPolicy(manifest: AiAppManifest) {
        // "landscape" maps to sensor landscape and "auto" to unspecified; any other value, null
        // included, locks portrait.
        requestedOrientation = when (manifest.orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // 系统栏背景由应用绘制并设为透明
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // These contrast-enforcement properties exist from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 关闭系统栏对比度遮罩
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }

        // In fullscreen the bars are hidden and return only transiently on a swipe.
        if (manifest.fullscreen) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }

        (findViewById<View>(R.id.container_root))?.let(ViewCompat::requestApplyInsets)
    }

    // ── SDK 注入 ─────────────────────────────────────────────────

    /** 容器侧注入 debugLog 开关后评估 SDK 源码。 */
    fun injectSdk(view: WebView, debugLog: Boolean) {
        // Does nothing if the SDK failed to load. The immediately invoked function sets
        // window.__capsuleDebugLog to true or false before the SDK source runs.
        val source = sdkSource ?: return
        view.evaluateJavascript("(function(){window.__capsuleDebugLog=$debugLog;$source})()", null)
    }

    // ── 状态栏 ─────────────────────────────────────────────────

    fun applyStatusBarForeground(darkForeground: Boolean) {
        // isAppearanceLightStatusBars=true gives dark status-bar icons, matching darkForeground.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = darkForeground
    }

    // ── Insets / SafeArea ───────────────────────────────────────

    private fun applyContentInsets() {
        // Margins cover both system bars and the display cutout; with no insets yet, the margins
        // become zero.
        val bars = insets?.getInsets(systemBarTypes()) ?: Insets.NONE
        placeOverlay(errorPanel, bars)
        placeOverlay(privacyPanel, bars)
    }

    private fun publishSafeAreaIfChanged() {
        // Nothing is published before the home page loads; markHomeLoaded does not publish itself,
        // so the first inset dispatch after it sends the value.
        if (!started) return
        val current = currentSafeArea()
        // Skips values equal to the last one published.
        if (current == lastSafeArea) return
        lastSafeArea = current
        dispatcher?.let {
            it.injectSafeAreaInsets(current)
            it.dispatchEvent("safeAreaChange", mapOf("safeArea" to CapsuleBridge.toMetricsMap(current)))
        }
    }

    private fun placeOverlay(view: View, bars: Insets) {
        // Views without margin params are skipped, and params are reassigned only when a margin
        // changes, because setting layoutParams requests a new layout.
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (params.leftMargin != bars.left || params.topMargin != bars.top ||
            params.rightMargin != bars.right || params.bottomMargin != bars.bottom
        ) {
            params.setMargins(bars.left, bars.top, bars.right, bars.bottom)
            view.layoutParams = params
        }
    }

    /**
     * Before any insets arrive, top falls back to 24dp and the other sides to 0. Example at
     * density 2.75: a 66px top gives 24, and a width of 1080px gives 392.
     */
    fun currentSafeArea(): SafeArea {
        val bars = insets?.getInsets(systemBarTypes())
        val density = resources.displayMetrics.density
        val top = bars?.top ?: TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics,
        ).toInt()
        return SafeArea(
            top.pxToDp(density),
            bars?.bottom?.pxToDp(density) ?: 0,
            bars?.left?.pxToDp(density) ?: 0,
            bars?.right?.pxToDp(density) ?: 0,
            resources.displayMetrics.widthPixels.pxToDp(density),
            resources.displayMetrics.heightPixels.pxToDp(density),
            density,
        )
    }

    private fun systemBarTypes(): Int =
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()

    /**
     * Truncates toward zero, so 65px at density 2.75 (23.6) gives 23.
     */
    private fun Int.pxToDp(density: Float): Int = (this / density).toInt()

    // ── 自更新 ──────────────────────────────────────────────────

    suspend fun runSelfUpdate(downloadUrl: String) {
        // The same path is reused, so each download overwrites the previous file.
        val apkFile = File(File(cacheDir, "updates"), "update.apk")
        val initial = getString(R.string.self_update_downloading, 0)
        showUpdateDialog(initial)

        try {
            withContext(Dispatchers.IO) {
                UpdateDownloadTask(downloadUrl, apkFile, this@WebContainerActivity).start()
            }
            // A package with a different name is deleted, and the thrown error lands in the
            // generic failure branch.
            if (!isOwnUpdatePackage(apkFile)) {
                apkFile.delete()
                throw IllegalStateException("downloaded package does not match $packageName")
            }
            // Set before the install so that, if permission is missing, onResume can retry.
            pendingInstallApk = apkFile
            dismissUpdateDialog()
            startApkInstall(apkFile)
        } catch (e: CancellationException) {
            dismissUpdateDialog()
            throw e
        } catch (e: Exception) {
            dismissUpdateDialog()
            if (Capsule.config.debug) Log.w("Capsule", "self update failed", e)
            // The failure dialog is skipped while the activity is finishing.
            if (!isFinishing) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.self_update_failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    /** 更新包必须与当前应用同包名，系统安装器随后校验签名一致。 */
    private fun isOwnUpdatePackage(apkFile: File): Boolean {
        if (!apkFile.isFile) return false
        // getPackageArchiveInfo returns null for a file it cannot parse, which counts as a
        // mismatch.
        val archive = packageManager.getPackageArchiveInfo(apkFile.path, 0) ?: return false
        return archive.packageName == packageName
    }

    private fun startApkInstall(apkFile: File) {
        if (!apkFile.isFile) return
        // Without install permission, the file is remembered and the unknown-sources screen is
        // opened; onResume continues the install afterwards.
        if (!ApkInstaller.canInstallPackages(this)) {
            pendingInstallApk = apkFile
            startActivity(ApkInstaller.unknownSourcesIntent(this))
            return
        }
        pendingInstallApk = null
        ApkInstaller.installApk(this, apkFile)
    }

    fun showUpdateDialog(message: String) {
        // A dialog that is already showing just gets its message updated. Otherwise a new
        // non-cancelable dialog is built whose cancel button cancels the job, which then takes the
        // CancellationException path.
        updateDialog?.takeIf { it.isShowing }?.let {
            it.setMessage(message)
            return
        }
        updateDialog = AlertDialog.Builder(this)
            .setTitle(R.string.self_update_title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ -> selfUpdateJob?.cancel() }
            .show()
    }

    private fun dismissUpdateDialog() {
        // Can be called when no dialog exists.
        updateDialog?.dismiss()
        updateDialog = null
    }

    // ── 错误面板 ────────────────────────────────────────────────

    fun showError(message: String?) {
        errorPanel.visibility = View.VISIBLE
        errorMessage.text = message
    }

    // ── WebView 首帧 ───────────────────────────────────────────

    fun markHomeLoaded() {
        // Only the first call after each reload counts, because destroyRuntime resets started.
        if (started) return
        started = true
        metrics.onHomeLoaded()
        reportFullyDrawn()
    }

    // ── Bundle 运行时准备 ──────────────────────────────────────

    private fun prepareRuntime(app: Application, fallbackAssetRoot: String): PreparedRuntime {
        // A missing SDK file gives null through runCatching, while bundle-loading errors propagate
        // to the catches in startRuntime.
        val assetRoot = ManifestReader.resolveAssetDir(app, fallbackAssetRoot)
        return PreparedRuntime(
            assetRoot,
            BundleLoader.loadBundle(app, assetRoot),
            runCatching { app.assets.open("sdk/capsule.js").bufferedReader().use { it.readText() } }.getOrNull(),
        )
    }

    /**
     * Returns the current generation's manifest, even while the privacy panel is showing.
     */
    fun getCurrentManifest(): AiAppManifest? = pendingManifest

    // ── 配置变化 ────────────────────────────────────────────────

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // themeChange is dispatched only when the theme name differs from the one last recorded.
        val name = SystemInfoProvider.themeName(this)
        if (name != lastTheme) {
            lastTheme = name
            dispatcher?.dispatchEvent("themeChange", mapOf("theme" to name))
        }
    }
}
