/*
 * Sensor listener that hands the first reading it receives to a suspended coroutine and then stops
 * listening. It is built with the SensorManager it was registered on, so it can unregister itself.
 */
package bridge;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CancellableContinuation;

public final class SensorOneShotListener implements SensorEventListener {
    public final CancellableContinuation continuation;
    public final SensorManager sensorManager;
    public final String sensorType;

    public SensorOneShotListener(SensorManager sensorManager, CancellableContinuation continuation, String sensorType) {
        this.sensorManager = sensorManager;
        this.continuation = continuation;
        this.sensorType = sensorType;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // The listener unregisters itself before doing anything else, so only the first event is
        // used.
        this.sensorManager.unregisterListener(this);
        // The continuation may already have ended through timeout or cancellation. Resuming only
        // while it is active avoids a second resume.
        if (this.continuation.isActive()) {
            // At most the first three axis values, reported as doubles
            List<Float> firstValues = ArraysKt.take(event.values, 3);
            ArrayList<Double> values = new ArrayList<>(firstValues.size());
            for (Float value : firstValues) {
                values.add((double) value);
            }
            // The map is passed as the successful result value, giving {type, values}.
            this.continuation.resumeWith(MapsKt.mapOf(TuplesKt.to("type", this.sensorType), TuplesKt.to("values", values)));
        }
    }
}
