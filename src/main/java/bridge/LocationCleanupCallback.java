package bridge;

import android.location.LocationManager;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 位置请求清理回调：结束时取消挂起的位置请求。
 */
public final class LocationCleanupCallback implements Function1<Throwable, Unit> {
    public final ArrayList listeners;
    public final ArrayList callbacks;
    public final LocationManager locationManager;

    public LocationCleanupCallback(ArrayList listeners,
                             ArrayList callbacks,
                             GetLocationHandler handler,
                             LocationManager locationManager) {
        this.listeners = listeners;
        this.callbacks = callbacks;
        this.locationManager = locationManager;
    }

    @Override
    public Unit invoke(Throwable cause) {
        // The cause is ignored, so the listeners and callbacks are released however the request
        // ended, including on cancellation.
        GetLocationHandler.cancelLocationRequests(listeners, callbacks, locationManager);
        return Unit.INSTANCE;
    }
}
