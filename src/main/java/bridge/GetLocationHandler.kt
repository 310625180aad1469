/*
 * Answers getLocation with one position from the platform LocationManager. handle requests the
 * location permission, keeps only enabled providers, and reuses the newest last-known fix when it
 * is fresh. Otherwise requestLocation asks every enabled provider at once, and the first non-null
 * fix wins. The signals and listeners lists record what each request registered, so
 * cancelLocationRequests can stop all of them on success, on total failure or on coroutine
 * cancellation.
 */
package bridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import app.bridge.WebContainerState
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * ═══════════════════════════════════════════════════════════════
 * 功能 API：getLocation - 获取当前位置
 * ═══════════════════════════════════════════════════════════════
 *
 * 使用 Android 原生 LocationManager。
 * 优先使用 60 秒内的最近一次位置，否则请求一次当前位置（12 秒超时），
 * 超时后退回到最近一次已知位置。
 *
 * 返回字段：
 *   latitude   纬度
 *   longitude  经度
 *   speed      速度（m/s）
 *   accuracy   精度（米）
 *   altitude   海拔（米）
 *   verticalAccuracy   海拔精度（米）
 *   horizontalAccuracy 水平精度（米，等同 accuracy）
 */
class GetLocationHandler : ApiHandler {
    override val name = "getLocation"
    override val category = "location"

    override suspend fun handle(state: WebContainerState, args: JSONObject): Any? {
        state.permissions.request("location", null)
        val activity = state.requireActivity()
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val hasFine = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // A provider whose isProviderEnabled check throws counts as disabled and is dropped rather
        // than failing the call.
        val enabledProviders = locationProviders(hasFine).filter { id ->
            runCatching { lm.isProviderEnabled(id) }.getOrDefault(false)
        }
        // error() throws IllegalStateException with this message.
        if (enabledProviders.isEmpty()) error("系统定位未开启")

        // Providers that throw or have no fix are skipped; null means no enabled provider had a
        // fix at all.
        val newest = enabledProviders
            .mapNotNull { id -> runCatching { lm.getLastKnownLocation(id) }.getOrNull() }
            .maxByOrNull { it.time }
        // A fix taken 45000 ms ago is used directly. One taken 90000 ms ago is not, but it is
        // still passed on as the timeout fallback.
        val last = newest?.takeIf { System.currentTimeMillis() - it.time <= 60_000L }

        val loc = last ?: requestLocation(activity, lm, enabledProviders, newest)

        // A missing speed or altitude becomes 0.0, and a missing vertical accuracy reuses the
        // horizontal accuracy.
        return mapOf(
            "latitude"          to loc.latitude,
            "longitude"         to loc.longitude,
            "speed"             to if (loc.hasSpeed()) loc.speed.toDouble() else 0.0,
            "accuracy"          to loc.accuracy.toDouble(),
            "altitude"          to if (loc.hasAltitude()) loc.altitude else 0.0,
            "verticalAccuracy"  to if (loc.hasVerticalAccuracy()) loc.verticalAccuracyMeters.toDouble()
                                   else loc.accuracy.toDouble(),
            "horizontalAccuracy" to loc.accuracy.toDouble()
        )
    }

    /**
     * Resumes with the first non-null fix from any provider and throws once every provider has
     * failed. On the 12 s timeout it returns cached, which may be older than 60 s, or throws.
     */
    suspend fun requestLocation(
        activity: Activity,
        lm: LocationManager,
        providers: List<String>,
        cached: Location?
    ): Location {
        return try {
            // On timeout, withTimeout cancels the inner suspension, so invokeOnCancellation
            // releases every request before TimeoutCancellationException reaches the catch.
            withTimeout(12_000L) {
                suspendCancellableCoroutine { cont ->
                    val signals = ArrayList<CancellationSignal>()
                    val listeners = ArrayList<LocationListener>()
                    // The handler is registered before any request is made, so a cancellation
                    // part-way through the loop still releases the requests already placed.
                    cont.invokeOnCancellation {
                        cancelLocationRequests(signals, listeners, lm)
                    }
                    // 每个 provider 失败时计数，全部失败才结束
                    var remaining = providers.size
                    for (provider in providers) {
                        try {
                            // getCurrentLocation with a CancellationSignal exists from Android R
                            // onward. Older versions use requestSingleUpdate with a listener
                            // instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                val signal = CancellationSignal()
                                signals.add(signal)
                                lm.getCurrentLocation(
                                    provider,
                                    signal,
                                    ContextCompat.getMainExecutor(activity)
                                ) { location: Location? ->
                                    if (location != null) {
                                        // The isActive check stops a later provider from resuming
                                        // a second time, because resuming a continuation twice
                                        // throws.
                                        if (cont.isActive) {
                                            cancelLocationRequests(signals, listeners, lm)
                                            cont.resume(location)
                                        }
                                    } else if (cont.isActive && --remaining <= 0) {
                                        cancelLocationRequests(signals, listeners, lm)
                                        cont.resumeWithException(IllegalStateException("定位超时，请到开阔处或检查定位开关后重试"))
                                    }
                                }
                            } else {
                                @Suppress("DEPRECATION")
                                val listener = SingleLocationListener(cont, signals, listeners, this@GetLocationHandler, lm)
                                listeners.add(listener)
                                // The main looper delivers the callback on the UI thread.
                                lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                            }
                        } catch (e: SecurityException) {
                            // A provider that throws while registering counts as failed. With
                            // three providers, the third such failure resumes with that last
                            // exception.
                            if (cont.isActive && --remaining <= 0) {
                                cancelLocationRequests(signals, listeners, lm)
                                cont.resumeWithException(e)
                            }
                        } catch (e: IllegalArgumentException) {
                            if (cont.isActive && --remaining <= 0) {
                                cancelLocationRequests(signals, listeners, lm)
                                cont.resumeWithException(e)
                            }
                        }
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            cached ?: throw IllegalStateException("定位超时，请到开阔处或检查定位开关后重试")
        }
    }

    /**
     * On S or later with fine permission the list is [fused, network, gps]; with coarse permission
     * only, it is [fused, network].
     */
    private fun locationProviders(hasFine: Boolean): List<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
        add(LocationManager.NETWORK_PROVIDER)
        if (hasFine) add(LocationManager.GPS_PROVIDER)
    }

    /**
     * Removal errors are ignored, and both lists are cleared, so a repeat call does nothing.
     */
    fun cancelLocationRequests(
        signals: ArrayList<CancellationSignal>,
        listeners: ArrayList<LocationListener>,
        lm: LocationManager
    ) {
        signals.forEach { signal -> signal.cancel() }
        listeners.forEach { listener -> runCatching { lm.removeUpdates(listener) } }
        signals.clear()
        listeners.clear()
    }
}
