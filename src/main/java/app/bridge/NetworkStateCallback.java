/*
 * Connectivity callback owned by NetworkMonitor. On each availability, loss or capability change,
 * it re-reads the full network snapshot through NetworkInfoProvider and passes it to the monitor's
 * onChange.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;

    public NetworkStateCallback(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onAvailable(Network network) {
        // The network argument is ignored; the snapshot always describes the current default
        // network.
        this.monitor.onChange.invoke(NetworkInfoProvider.getNetworkInfo(this.monitor.context));
    }

    @Override
    public final void onLost(Network network) {
        // After a loss, the snapshot usually reports "none" and not connected, unless another
        // default network has already taken over.
        this.monitor.onChange.invoke(NetworkInfoProvider.getNetworkInfo(this.monitor.context));
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        this.monitor.onChange.invoke(NetworkInfoProvider.getNetworkInfo(this.monitor.context));
    }
}
