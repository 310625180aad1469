/*
 * Reads a single value from a device sensor chosen by name. The name is mapped to an Android
 * sensor type, and the default sensor of that type is looked up through the activity's
 * SensorManager. A SensorListenerCoroutine then waits for one reading inside a two-second timeout,
 * suspending on the given continuation.
 */
package bridge;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.TimeoutKt;

import org.json.JSONObject;

public final class GetSensorHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "getSensor";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        int sensorType;
        // The requested string, not the mapped constant, is passed on to the listener coroutine. A
        // request for "foo" therefore reads the accelerometer but is labelled "foo".
        String type = params.optString("type", "accelerometer");
        // Maps the requested name to a Sensor type constant; unknown names fall back to the accelerometer
        switch (type) {
            case "proximity":
                sensorType = Sensor.TYPE_PROXIMITY;
                break;
            case "magnetic":
                sensorType = Sensor.TYPE_MAGNETIC_FIELD;
                break;
            case "light":
                sensorType = Sensor.TYPE_LIGHT;
                break;
            case "gyroscope":
                sensorType = Sensor.TYPE_GYROSCOPE;
                break;
            default:
                sensorType = Sensor.TYPE_ACCELEROMETER;
                break;
        }
        Activity activity = state.requireActivity();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The device may have no sensor of this type, so getDefaultSensor can return null.
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        if (sensor != null) {
            // If no reading arrives within 2000 ms, kotlinx withTimeout cancels the wait and
            // throws TimeoutCancellationException to the caller.
            return TimeoutKt.withTimeout(2000L, new SensorListenerCoroutine(sensorManager, sensor, type), continuation);
        }
        throw new IllegalStateException("sensor unavailable: " + type);
    }

    @Override
    public final String getCategory() {
        return "sensor";
    }
}
