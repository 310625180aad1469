/*
 * LocationListener that delivers the first location fix to a suspended coroutine. Before resuming,
 * it asks GetLocationHandler to cancel every request in the shared listeners and callbacks lists
 * on the given LocationManager.
 */
package bridge;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuation;

/**
 * 单次定位监听器：收到位置后取消所有挂起的位置请求并 resume coroutine。
 */
public final class SingleLocationListener implements LocationListener {
    public final CancellableContinuation<? super Location> continuation;
    /**
     * Raw lists shared with the handler. They are only passed through to cancelLocationRequests.
     */
    public final ArrayList listeners;
    public final ArrayList callbacks;
    public final LocationManager locationManager;
    public final GetLocationHandler handler;

    public SingleLocationListener(CancellableContinuation<? super Location> continuation,
                            ArrayList listeners,
                            ArrayList callbacks,
                            GetLocationHandler handler,
                            LocationManager locationManager) {
        this.continuation = continuation;
        this.listeners = listeners;
        this.callbacks = callbacks;
        this.locationManager = locationManager;
        this.handler = handler;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // After the first fix resumes the continuation, or after the caller is cancelled, later
        // updates return here without acting.
        if (!continuation.isActive()) return;
        // Cancelling before resuming stops the other registered requests, so no further fixes
        // arrive for this call.
        handler.cancelLocationRequests(listeners, callbacks, locationManager);
        continuation.resumeWith(location);
    }
}
