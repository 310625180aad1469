package app.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.functions.Function1;

/**
 * Every event rebuilds the full snapshot from the context rather than using the Network argument,
 * so onChange may receive identical maps repeatedly.
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;

    public NetworkStateCallback(NetworkMonitor networkMonitor) {
        this.monitor = networkMonitor;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Function1 function1 = this.monitor.onChange;
        Context context = this.monitor.context;
        function1.invoke(NetworkInfoProvider.getNetworkInfo(context));
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        // On loss, the snapshot describes whatever network is active now, which may already be a
        // replacement.
        Function1 function1 = this.monitor.onChange;
        Context context = this.monitor.context;
        function1.invoke(NetworkInfoProvider.getNetworkInfo(context));
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Function1 function1 = this.monitor.onChange;
        Context context = this.monitor.context;
        function1.invoke(NetworkInfoProvider.getNetworkInfo(context));
    }
}
