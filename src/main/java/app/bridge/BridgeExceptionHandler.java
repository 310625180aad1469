/*
 * Coroutine exception handler that logs any uncaught failure from a bridge coroutine at error
 * level under the tag "Capsule". Beyond logging, it does nothing.
 */
package app.bridge;

import android.util.Log;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class BridgeExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public BridgeExceptionHandler(CoroutineExceptionHandler.Key key) {
        super(key);
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable exception) {
        Log.e("Capsule", "bridge crash", exception);
    }
}
