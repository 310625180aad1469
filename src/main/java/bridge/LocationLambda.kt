package bridge

import android.app.Activity
import android.location.LocationManager

/**
 * Binds one activity and provider list so the request can later run as a single suspend call.
 */
class LocationLambda(
    private val owner: GetLocationHandler,
    private val activity: Activity,
    private val locationManager: LocationManager,
    private val providers: List<String>,
) {
    suspend operator fun invoke(): Any? =
        owner.requestFromProviders(activity, locationManager, providers)
}
