package bridge;

import android.app.Activity;
import android.os.Build;

import app.bridge.SafeArea;
import aiapp.util.AiAppManifest;
import com.zenlavan.container.ContainerConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public abstract class SystemInfoProvider {
    /**
     * Window size is reported equal to screen size; the safe area's left is always 0 and its right
     * is the full width.
     */
    public static Map screenMetrics(SafeArea safeArea) {
        safeArea.getClass();
        int i = safeArea.top;
        int i2 = safeArea.width;
        int i3 = safeArea.height;
        // Example: top 24, height 800 and bottom inset 48 give safe bottom max(752, 24) = 752 and
        // safe height 728. The clamps keep the bottom from rising above the top and the height
        // from going negative.
        int coerceAtLeast = RangesKt.coerceAtLeast(i3 - safeArea.bottom, i);
        return MapsKt.mapOf(TuplesKt.to("pixelRatio", Float.valueOf(safeArea.density)), TuplesKt.to("screenWidth", Integer.valueOf(i2)), TuplesKt.to("screenHeight", Integer.valueOf(i3)), TuplesKt.to("windowWidth", Integer.valueOf(i2)), TuplesKt.to("windowHeight", Integer.valueOf(i3)), TuplesKt.to("statusBarHeight", Integer.valueOf(i)), TuplesKt.to("screenTop", Integer.valueOf(i)), TuplesKt.to("safeArea", MapsKt.mapOf(TuplesKt.to("left", 0), TuplesKt.to("right", Integer.valueOf(i2)), TuplesKt.to("top", Integer.valueOf(i)), TuplesKt.to("bottom", Integer.valueOf(coerceAtLeast)), TuplesKt.to("width", Integer.valueOf(i2)), TuplesKt.to("height", Integer.valueOf(RangesKt.coerceAtLeast(coerceAtLeast - i, 0))))));
    }

    public static String themeName(Activity activity) {
        // 48 masks the night-mode bits of uiMode; 32 means night mode is on
        if ((activity.getResources().getConfiguration().uiMode & 48) == 32) {
            return "dark";
        }
        return "light";
    }

    public static Map deviceInfo(Activity activity) {
        String string;
        // 1 and 2 are Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE; any other
        // value reports "undefined".
        int i = activity.getResources().getConfiguration().orientation;
        if (i != 1) {
            if (i != 2) {
                string = "undefined";
            } else {
                string = "landscape";
            }
        } else {
            string = "portrait";
        }
        Pair pair = TuplesKt.to("brand", Build.BRAND);
        Pair pair2 = TuplesKt.to("model", Build.MODEL);
        Pair pair3 = TuplesKt.to("manufacturer", Build.MANUFACTURER);
        Pair pair4 = TuplesKt.to("device", Build.DEVICE);
        String[] SUPPORTED_ABIS = Build.SUPPORTED_ABIS;
        SUPPORTED_ABIS.getClass();
        // The first entry is the device's preferred ABI. An empty list reports "".
        String firstOrNull = ArraysKt.firstOrNull(SUPPORTED_ABIS);
        Pair pair5 = TuplesKt.to("abi", firstOrNull == null ? "" : firstOrNull);
        // benchmarkLevel is always -1.
        Pair pair6 = TuplesKt.to("benchmarkLevel", -1);
        Pair pair7 = TuplesKt.to("platform", "android");
        String str = Build.VERSION.RELEASE;
        return MapsKt.mapOf(pair, pair2, pair3, pair4, pair5, pair6, pair7, TuplesKt.to("system", "Android " + str), TuplesKt.to("release", str), TuplesKt.to("sdkInt", Integer.valueOf(Build.VERSION.SDK_INT)), TuplesKt.to("deviceOrientation", string));
    }

    public static Map buildInfo(Activity activity, AiAppManifest aiAppManifest, ContainerConfig containerConfig) {
        float f = activity.getResources().getConfiguration().fontScale;
        // fontSizeSetting is fontScale times 16, truncated, so 1.15 gives 18. "version" here is
        // the app manifest version.
        return MapsKt.mapOf(TuplesKt.to("SDKVersion", "1.1.0"), TuplesKt.to("shellBuild", "unknown"), TuplesKt.to("enableDebug", Boolean.valueOf(containerConfig.getDebug())), TuplesKt.to("host", MapsKt.mapOf(TuplesKt.to("applicationId", aiAppManifest.applicationId))), TuplesKt.to("language", activity.getResources().getConfiguration().getLocales().get(0).getLanguage()), TuplesKt.to("version", aiAppManifest.version), TuplesKt.to("theme", themeName(activity)), TuplesKt.to("fontSizeScaleFactor", Float.valueOf(f)), TuplesKt.to("fontSizeSetting", Integer.valueOf((int) (f * 16.0f))));
    }

    public static LinkedHashMap systemInfo(Activity activity, SafeArea safeArea, AiAppManifest aiAppManifest, ContainerConfig containerConfig) {
        safeArea.getClass();
        // Entries keep insertion order, and a later put replaces an earlier value under the same
        // key.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.putAll(screenMetrics(safeArea));
        linkedHashMap.putAll(deviceInfo(activity));
        linkedHashMap.put("language", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Here "version" is the Android release, not the manifest version that buildInfo reports.
        linkedHashMap.put("version", Build.VERSION.RELEASE);
        linkedHashMap.put("SDKVersion", "1.1.0");
        linkedHashMap.put("shellBuild", "unknown");
        linkedHashMap.put("theme", themeName(activity));
        linkedHashMap.put("applicationId", aiAppManifest.applicationId);
        linkedHashMap.put("enableDebug", containerConfig.getDebug());
        return linkedHashMap;
    }
}
