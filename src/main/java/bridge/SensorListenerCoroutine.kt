/*
 * Suspends until a SensorOneShotListener, which is given the continuation and the event name,
 * resumes it. invoke registers that listener at UI rate and, on cancellation, passes it to
 * SensorUnregisterCallback.
 */
package bridge

import android.hardware.Sensor
import android.hardware.SensorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

class SensorListenerCoroutine(
    private val sensorManager: SensorManager,
    private val sensor: Sensor,
    private val eventName: String
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = suspendCancellableCoroutine { cont ->
        val listener = SensorOneShotListener(sensorManager, cont, eventName)
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        cont.invokeOnCancellation(SensorUnregisterCallback(sensorManager, listener))
    }
}
