package bridge

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import java.util.function.Consumer

/**
 * Consumer for one location request; the continuation, listener and callback lists and attempts
 * counter are passed in by the caller, so every holder of them sees the same outcome.
 */
class LocationCallback(
    private val continuation: CancellableContinuation<Location>,
    private val listeners: ArrayList<LocationListener>,
    private val callbacks: ArrayList<Consumer<Location?>>,
    private val attempts: Ref.IntRef,
    handler: GetLocationHandler,
    private val locationManager: LocationManager
) : Consumer<Location?> {

    override fun accept(obj: Location?) {
        val location = obj
        if (location != null) {
            // A fix arriving after the continuation has resumed or been cancelled is dropped,
            // since resuming twice would throw.
            if (this.continuation.isActive) {
                // Requests are cancelled before resuming, so no further updates arrive.
                GetLocationHandler.cancelLocationRequests(this.listeners, this.callbacks, this.locationManager)
                this.continuation.resumeWith(Result.success(location))
                return
            }
            return
        }
        // A null fix is reported as a failure, with the attempts counter passed along.
        GetLocationHandler.onProviderFailure(this.continuation, this.attempts, this.listeners, this.callbacks, this.locationManager, IllegalStateException("无法获取当前位置"))
    }
}
