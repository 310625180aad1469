package bridge;

import android.app.Activity;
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
        int i;
        // A missing type defaults to "accelerometer".
        String optString = params.optString("type", "accelerometer");
        if (optString != null) {
            // Maps the requested name to a Sensor type constant; unknown names fall back to the accelerometer
            switch (optString.hashCode()) {
                // Each case matches on hashCode and then confirms with equals. The numbers are
                // Sensor.TYPE_* values: 1 accelerometer, 2 magnetic field, 4 gyroscope, 5 light, 8
                // proximity.
                case -490041217:
                    if (optString.equals("proximity")) {
                        i = 8;
                        break;
                    }
                    i = 1;
                    break;
                case -65177084:
                    if (optString.equals("magnetic")) {
                        i = 2;
                        break;
                    }
                    i = 1;
                    break;
                case 102970646:
                    if (optString.equals("light")) {
                        i = 5;
                        break;
                    }
                    i = 1;
                    break;
                case 325741829:
                    if (optString.equals("gyroscope")) {
                        i = 4;
                        break;
                    }
                    i = 1;
                    break;
                default:
                    i = 1;
                    break;
            }
            Activity requireActivity = state.requireActivity();
            Object systemService = requireActivity.getSystemService("sensor");
            systemService.getClass();
            SensorManager sensorManager = (SensorManager) systemService;
            // getDefaultSensor returns null when the device lacks that sensor, which leads to
            // "sensor unavailable: <name>".
            Sensor defaultSensor = sensorManager.getDefaultSensor(i);
            if (defaultSensor != null) {
                // withTimeout throws TimeoutCancellationException if no reading arrives within
                // 2000 ms. The requested name is passed on as given, even after falling back to
                // the accelerometer.
                return TimeoutKt.withTimeout(2000L, new SensorListenerCoroutine(sensorManager, defaultSensor, optString), continuation);
            }
            throw new IllegalStateException(("sensor unavailable: " + optString).toString());
        }
        i = 1;
        Activity requireActivity2 = state.requireActivity();
        Object systemService2 = requireActivity2.getSystemService("sensor");
        systemService2.getClass();
        SensorManager sensorManager2 = (SensorManager) systemService2;
        Sensor defaultSensor2 = sensorManager2.getDefaultSensor(i);
        if (defaultSensor2 != null) {
            return TimeoutKt.withTimeout(2000L, new SensorListenerCoroutine(sensorManager2, defaultSensor2, optString), continuation);
        }
        throw new IllegalStateException(("sensor unavailable: " + optString).toString());
    }

    @Override
    public final String getCategory() {
        return "sensor";
    }
}
