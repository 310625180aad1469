/*
 * Watches the system default network and pushes a fresh NetworkInfoProvider snapshot to onChange
 * whenever that network changes. startMonitoring registers a NetworkStateCallback, which reads the
 * monitor's context and onChange, and then sends the current state at once. stopMonitoring
 * unregisters that callback, so the two calls are meant to be paired.
 */
package app.bridge;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zenlavan.container.WebContainerActivity;

import kotlin.jvm.functions.Function1;

public final class NetworkMonitor {
    public final NetworkStateCallback callback;
    public final ConnectivityManager connectivity;
    public final Context context;
    public final Function1 onChange;

    public NetworkMonitor(WebContainerActivity activity, Function1 onChange) {
        this.onChange = onChange;
        // The application context is used instead of the activity, so the monitor does not hold
        // the activity itself.
        this.context = activity.getApplicationContext();
        this.connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.callback = new NetworkStateCallback(this);
    }

    public final void startMonitoring() {
        try {
            this.connectivity.registerDefaultNetworkCallback(this.callback);
        } catch (Throwable ignored) {
            // registration failure is ignored; the current state is still reported
        }
        // The current state is sent even if registration failed. If the callback's onAvailable
        // also fires right away, onChange can get the same state twice.
        this.onChange.invoke(NetworkInfoProvider.getNetworkInfo(this.context));
    }

    public final void stopMonitoring() {
        try {
            // Unregistering a callback that is not registered throws, which the catch absorbs;
            // this lets stopMonitoring run safely without a matching start.
            this.connectivity.unregisterNetworkCallback(this.callback);
        } catch (Throwable ignored) {
            // the callback may not have been registered
        }
    }
}
