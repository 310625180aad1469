/*
 * Builds the maps of screen, device and build information returned to web content. Its inputs are
 * the SafeArea, the activity's configuration, Build constants, the manifest and the container
 * config. systemInfo merges screenMetrics and deviceInfo into one ordered map and adds further
 * keys. buildInfo is a separate, overlapping map.
 */
package bridge;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import app.bridge.SafeArea;
import aiapp.util.AiAppManifest;
import com.zenlavan.container.ContainerConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public abstract class SystemInfoProvider {
    /**
     * The window is reported as the whole screen, and the safe area spans the full width from 0,
     * so side insets are not reflected.
     */
    public static Map screenMetrics(SafeArea safeArea) {
        int top = safeArea.top;
        int width = safeArea.width;
        int height = safeArea.height;
        // The safe bottom is the height minus the bottom inset, but never above the top inset. For
        // height 2400, bottom 100 and top 80 this gives 2300, with a safe height of 2220. A bottom
        // inset of 2400 would give 80 and a safe height of 0.
        int safeBottom = RangesKt.coerceAtLeast(height - safeArea.bottom, top);
        return MapsKt.mapOf(TuplesKt.to("pixelRatio", safeArea.density), TuplesKt.to("screenWidth", width), TuplesKt.to("screenHeight", height), TuplesKt.to("windowWidth", width), TuplesKt.to("windowHeight", height), TuplesKt.to("statusBarHeight", top), TuplesKt.to("screenTop", top), TuplesKt.to("safeArea", MapsKt.mapOf(TuplesKt.to("left", 0), TuplesKt.to("right", width), TuplesKt.to("top", top), TuplesKt.to("bottom", safeBottom), TuplesKt.to("width", width), TuplesKt.to("height", RangesKt.coerceAtLeast(safeBottom - top, 0)))));
    }

    public static String themeName(Activity activity) {
        // Only the night bits of uiMode are compared; any other value, including undefined night
        // mode, reports light.
        if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            return "dark";
        }
        return "light";
    }

    public static Map deviceInfo(Activity activity) {
        String deviceOrientation;
        // Any orientation other than portrait and landscape reports "undefined".
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                deviceOrientation = "undefined";
            } else {
                deviceOrientation = "landscape";
            }
        } else {
            deviceOrientation = "portrait";
        }
        // The first supported ABI is used, or an empty string when the list is empty.
        String abi = ArraysKt.firstOrNull(Build.SUPPORTED_ABIS);
        String release = Build.VERSION.RELEASE;
        // benchmarkLevel is the constant -1, and system is "Android " followed by the release
        // string.
        return MapsKt.mapOf(TuplesKt.to("brand", Build.BRAND), TuplesKt.to("model", Build.MODEL), TuplesKt.to("manufacturer", Build.MANUFACTURER), TuplesKt.to("device", Build.DEVICE), TuplesKt.to("abi", abi == null ? "" : abi), TuplesKt.to("benchmarkLevel", -1), TuplesKt.to("platform", "android"), TuplesKt.to("system", "Android " + release), TuplesKt.to("release", release), TuplesKt.to("sdkInt", Build.VERSION.SDK_INT), TuplesKt.to("deviceOrientation", deviceOrientation));
    }

    public static Map buildInfo(Activity activity, AiAppManifest manifest, ContainerConfig config) {
        float fontScale = activity.getResources().getConfiguration().fontScale;
        // fontSizeSetting is fontScale times 16, truncated; a scale of 1.15 gives 18.4 and so 18.
        // version here is the manifest version.
        return MapsKt.mapOf(TuplesKt.to("SDKVersion", "1.1.0"), TuplesKt.to("shellBuild", "unknown"), TuplesKt.to("enableDebug", config.getDebug()), TuplesKt.to("host", MapsKt.mapOf(TuplesKt.to("applicationId", manifest.applicationId))), TuplesKt.to("language", activity.getResources().getConfiguration().getLocales().get(0).getLanguage()), TuplesKt.to("version", manifest.version), TuplesKt.to("theme", themeName(activity)), TuplesKt.to("fontSizeScaleFactor", fontScale), TuplesKt.to("fontSizeSetting", (int) (fontScale * 16.0f)));
    }

    public static LinkedHashMap systemInfo(Activity activity, SafeArea safeArea, AiAppManifest manifest, ContainerConfig config) {
        LinkedHashMap info = new LinkedHashMap();
        info.putAll(screenMetrics(safeArea));
        info.putAll(deviceInfo(activity));
        // Only the first locale of the configuration's list supplies the language.
        info.put("language", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Unlike buildInfo, version here is the Android release string, not the manifest version.
        info.put("version", Build.VERSION.RELEASE);
        info.put("SDKVersion", "1.1.0");
        info.put("shellBuild", "unknown");
        info.put("theme", themeName(activity));
        info.put("applicationId", manifest.applicationId);
        info.put("enableDebug", config.getDebug());
        // LinkedHashMap keeps insertion order, so screen keys come first, then device keys, then
        // the keys added here.
        return info;
    }
}
