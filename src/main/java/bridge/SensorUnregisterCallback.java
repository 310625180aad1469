package bridge;

import android.hardware.SensorManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Unregisters the one-shot sensor listener whenever it is invoked.
 */
public final class SensorUnregisterCallback implements Function1<Throwable, Unit> {
    public final SensorOneShotListener listener;
    public final SensorManager sensorManager;

    public SensorUnregisterCallback(SensorManager sensorManager, SensorOneShotListener listener) {
        this.sensorManager = sensorManager;
        this.listener = listener;
    }

    @Override
    public final Unit invoke(Throwable cause) {
        // The cause is not used. The listener is unregistered whatever the argument
        // is, including null.
        this.sensorManager.unregisterListener(this.listener);
        return Unit.INSTANCE;
    }
}
