/*
 * Takes a snapshot of the device's default network as a map for the web bridge. The map holds
 * whether the network is connected, a type label ("wifi", "2g" to "5g", "none" or "unknown") and
 * whether it is metered. Each value is stored under two key names: "isConnected" and "connected"
 * hold the same boolean, and "networkType" and "type" hold the same label. NetworkMonitor and
 * NetworkStateCallback call this method to report each change.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class NetworkInfoProvider {
    public static final Map<String, Object> getNetworkInfo(Context context) {
        String networkType;
        // This is looked up before the permission check but is only used after it.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any result other than granted yields the fallback map with networkType "unknown", not
        // "none".
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return MapsKt.mapOf(TuplesKt.to("isConnected", false), TuplesKt.to("connected", false), TuplesKt.to("networkType", "unknown"), TuplesKt.to("type", "unknown"), TuplesKt.to("metered", false));
        }
        // This reads the system default network; a null result leads to the "none" label.
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
        // A missing active network or missing capabilities gives "none", with connected and
        // metered both false.
        if (networkCapabilities == null) {
            networkType = "none";
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            networkType = "wifi";
        } else if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            Object telephonyService = context.getSystemService(Context.TELEPHONY_SERVICE);
            TelephonyManager telephonyManager = telephonyService instanceof TelephonyManager ? (TelephonyManager) telephonyService : null;
            String generation = null;
            if (telephonyManager != null) {
                // getDataNetworkType can throw a SecurityException when phone-state permission is
                // missing. The catch turns any such throw into null, which later becomes
                // "unknown".
                try {
                    // maps TelephonyManager network type codes to a generation
                    switch (telephonyManager.getDataNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            generation = "2g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            generation = "3g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            generation = "4g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            generation = "5g";
                            break;
                        // Network type codes not listed above, including NETWORK_TYPE_UNKNOWN, are
                        // labelled "unknown".
                        default:
                            generation = "unknown";
                            break;
                    }
                } catch (Throwable error) {
                    generation = null;
                }
            }
            // A missing TelephonyManager and a failed lookup both end up as "unknown".
            networkType = generation != null ? generation : "unknown";
        } else {
            networkType = "unknown";
        }
        // This only checks that the network claims internet capability; it does not check whether
        // that capability has been validated.
        boolean connected = networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Metered means the NOT_METERED capability is absent. For example, typical cellular data
        // gives true, and unmetered Wi-Fi gives false.
        boolean metered = networkCapabilities != null && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        return MapsKt.mapOf(TuplesKt.to("isConnected", connected), TuplesKt.to("connected", connected), TuplesKt.to("networkType", networkType), TuplesKt.to("type", networkType), TuplesKt.to("metered", metered));
    }
}
