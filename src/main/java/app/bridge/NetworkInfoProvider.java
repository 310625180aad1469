package app.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class NetworkInfoProvider {
    /**
     * Always returns five keys. isConnected and connected always hold the same value, as do
     * networkType and type.
     */
    public static final Map<String, Object> getNetworkInfo(Context context) {
        String networkType;
        Object systemService = context.getSystemService("connectivity");
        ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
        // Any result other than granted (0) yields the fallback map with networkType "unknown",
        // not "none".
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") != 0) {
            Boolean bool = Boolean.FALSE;
            return MapsKt.mapOf(TuplesKt.to("isConnected", bool), TuplesKt.to("connected", bool), TuplesKt.to("networkType", "unknown"), TuplesKt.to("type", "unknown"), TuplesKt.to("metered", bool));
        }
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
        // transports: 0 cellular, 1 wifi, 3 ethernet
        if (networkCapabilities == null) {
            networkType = "none";
        } else if (networkCapabilities.hasTransport(1)) {
            networkType = "wifi";
        } else if (!networkCapabilities.hasTransport(3) && networkCapabilities.hasTransport(0)) {
            Object systemService2 = context.getSystemService("phone");
            TelephonyManager telephonyManager = systemService2 instanceof TelephonyManager ? (TelephonyManager) systemService2 : null;
            String generation = null;
            if (telephonyManager != null) {
                // getDataNetworkType can throw SecurityException without phone-state permission.
                // Any throw, or a missing TelephonyManager, yields "unknown".
                try {
                    // maps TelephonyManager network type codes to a generation
                    switch (telephonyManager.getDataNetworkType()) {
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                        case 11:
                            generation = "2g";
                            break;
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 14:
                        case 15:
                            generation = "3g";
                            break;
                        case 13:
                            generation = "4g";
                            break;
                        case 20:
                            generation = "5g";
                            break;
                        default:
                            generation = "unknown";
                            break;
                    }
                } catch (Throwable th) {
                    generation = null;
                }
            }
            networkType = generation != null ? generation : "unknown";
        } else {
            networkType = "unknown";
        }
        // capability 12 is internet access, 11 is not-metered
        boolean connected = networkCapabilities != null && networkCapabilities.hasCapability(12);
        Boolean isConnected = Boolean.valueOf(connected);
        return MapsKt.mapOf(TuplesKt.to("isConnected", isConnected), TuplesKt.to("connected", isConnected), TuplesKt.to("networkType", networkType), TuplesKt.to("type", networkType), TuplesKt.to("metered", Boolean.valueOf(networkCapabilities != null && !networkCapabilities.hasCapability(11))));
    }
}
