/*
 * Builds eleven permission scope definitions once, at class load, and indexes them by getId() so
 * getScope can look them up by name. Each definition pairs a protection level, a grant mode (ALL
 * for every one here), title and message text, and optional per-API prompt overrides with a
 * resolver method. The resolver maps the calling API name to the Android runtime permissions to
 * request; some answers depend on the device SDK level, and several resolvers return an empty
 * array.
 */
package app.bridge.permission;

import android.Manifest;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * 已知权限 scope 的注册表，按 scope 名称查找；未注册的 scope 抛出 IllegalStateException。
 * 每个 scope 的 resolver 按调用的 API 名返回所需的 Android 权限。
 */
public abstract class PermissionScopes {
    /**
     * Insertion-ordered and filled only in the static block below, so iteration runs in list order
     * from camera through sensor.
     */
    public static final LinkedHashMap<String, PermissionScope> scopesByName;

    static {
        // Camera overrides: each key is a calling API name and each value is a (title, message)
        // pair naming that specific action; APIs not listed have only the scope-wide text passed
        // to the constructor.
        Map cameraPrompts = MapsKt.mapOf(
                TuplesKt.to("chooseImage", TuplesKt.to("开启相机权限", "你还没有开启相机权限，开启后即可拍照")),
                TuplesKt.to("scanCode", TuplesKt.to("开启相机权限", "你还没有开启相机权限，开启后即可扫码")),
                TuplesKt.to("recordVideo", TuplesKt.to("开启相机权限", "你还没有开启相机权限，开启后即可录制视频")));
        // cameraPermissions ignores the API name, so every camera call asks for CAMERA alone.
        PermissionScope camera = new PermissionScope("camera", PermissionProtection.DANGEROUS,
                (Function1<String, String[]>) PermissionScopes::cameraPermissions, "开启相机权限",
                "你还没有开启相机权限，开启后即可拍照或扫码", GrantMode.ALL, cameraPrompts);
        // The flashlight also needs CAMERA, which is why its title is the camera-permission one;
        // it has no per-API overrides.
        PermissionScope flashlight = new PermissionScope("flashlight", PermissionProtection.DANGEROUS,
                (Function1<String, String[]>) PermissionScopes::flashlightPermissions, "开启相机权限",
                "你还没有开启相机权限，开启后即可使用手电筒", GrantMode.ALL, MapsKt.emptyMap());
        // Album overrides cover five APIs. chooseImage also appears in the camera map; the scope
        // being resolved decides which text applies.
        Map albumPrompts = MapsKt.mapOf(
                TuplesKt.to("chooseImage", TuplesKt.to("开启相册权限", "你还没有开启相册权限，开启后即可选择图片")),
                TuplesKt.to("chooseVideo", TuplesKt.to("开启相册权限", "你还没有开启相册权限，开启后即可选择视频")),
                TuplesKt.to("saveImage", TuplesKt.to("开启相册权限", "你还没有开启相册权限，开启后即可保存图片")),
                TuplesKt.to("resolveMedia", TuplesKt.to("开启相册权限", "你还没有开启相册权限，开启后即可显示本机照片")),
                TuplesKt.to("listVideo", TuplesKt.to("开启相册权限", "你还没有开启相册权限，开启后即可查看手机里的视频")));
        PermissionScope album = new PermissionScope("album", PermissionProtection.DANGEROUS,
                (Function1<String, String[]>) PermissionScopes::mediaPermissions, "开启相册权限",
                "你还没有开启相册权限，开启后即可选择或保存图片", GrantMode.ALL, albumPrompts);
        PermissionScope location = new PermissionScope("location", PermissionProtection.DANGEROUS,
                (Function1<String, String[]>) PermissionScopes::locationPermissions, "开启定位权限",
                "你还没有开启定位权限，开启后即可获取当前位置", GrantMode.ALL, MapsKt.emptyMap());
        PermissionScope contact = new PermissionScope("contact", PermissionProtection.DANGEROUS,
                (Function1<String, String[]>) PermissionScopes::contactPermissions, "开启通讯录权限",
                "你还没有开启通讯录权限，开启后即可选择或添加联系人", GrantMode.ALL, MapsKt.emptyMap());
        PermissionScope bluetooth = new PermissionScope("bluetooth", PermissionProtection.DANGEROUS,
                (Function1<String, String[]>) PermissionScopes::bluetoothPermissions, "开启蓝牙权限",
                "你还没有开启蓝牙权限，开启后即可扫描或连接蓝牙设备", GrantMode.ALL, MapsKt.emptyMap());
        Map recordPrompts = MapsKt.mapOf(
                TuplesKt.to("recordAudio", TuplesKt.to("开启麦克风权限", "你还没有开启麦克风权限，开启后即可录音")));
        PermissionScope record = new PermissionScope("record", PermissionProtection.DANGEROUS,
                (Function1<String, String[]>) PermissionScopes::recordPermissions, "开启麦克风权限",
                "你还没有开启麦克风权限，开启后即可录音", GrantMode.ALL, recordPrompts);
        // network and haptic are NORMAL, while storage.local and sensor are NONE. All four
        // resolvers return empty arrays, so these scopes never trigger a runtime request.
        PermissionScope network = new PermissionScope("network", PermissionProtection.NORMAL,
                (Function1<String, String[]>) PermissionScopes::networkPermissions, "网络访问",
                "网络属于普通权限，安装后即可使用，无需运行时授权。", GrantMode.ALL, MapsKt.emptyMap());
        PermissionScope haptic = new PermissionScope("haptic", PermissionProtection.NORMAL,
                (Function1<String, String[]>) PermissionScopes::hapticPermissions, "振动",
                "振动属于普通权限，安装后即可使用。", GrantMode.ALL, MapsKt.emptyMap());
        PermissionScope localStorage = new PermissionScope("storage.local", PermissionProtection.NONE,
                (Function1<String, String[]>) PermissionScopes::localStoragePermissions, "本地存储",
                "仅写入应用私有目录，不需要系统动态权限。", GrantMode.ALL, MapsKt.emptyMap());
        PermissionScope sensor = new PermissionScope("sensor", PermissionProtection.NONE,
                (Function1<String, String[]>) PermissionScopes::sensorPermissions, "传感器",
                "读取加速度等传感器不需要系统动态权限。", GrantMode.ALL, MapsKt.emptyMap());
        // The order of this list fixes the map's iteration order.
        Iterable scopes = CollectionsKt.listOf(new PermissionScope[]{camera, flashlight, album, location, contact,
                bluetooth, record, network, haptic, localStorage, sensor});
        // Sized the way Kotlin's associateBy does it: mapCapacity(11) is (int)(11 / 0.75 + 1) =
        // 15, raised to 16. At the default 0.75 load factor, 16 slots hold 12 entries, so all 11
        // fit without a rehash.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(scopes, 10)), 16);
        LinkedHashMap<String, PermissionScope> byName = new LinkedHashMap<>(capacity);
        for (Object scope : scopes) {
            // A later scope with an id already present would replace the earlier value and keep
            // the earlier position.
            byName.put(((PermissionScope) scope).getId(), (PermissionScope) scope);
        }
        scopesByName = byName;
    }

    /**
     * Exact, case-sensitive lookup with no trimming. Any unregistered name throws
     * IllegalStateException, so callers never receive null.
     */
    public static PermissionScope getScope(String name) {
        PermissionScope scope = scopesByName.get(name);
        if(scope == null) {
            throw new IllegalStateException("unknown permission scope: " + name);
        } else {
            return scope;
        }
    }

    /**
     * The scope argument is unused; the answer is CAMERA for any API.
     */
    public static String[] cameraPermissions(String scope) {
        return new String[]{Manifest.permission.CAMERA};
    }

    /**
     * The same single CAMERA permission as the camera scope, whatever API is called.
     */
    public static String[] flashlightPermissions(String scope) {
        return new String[]{Manifest.permission.CAMERA};
    }

    /**
     * Only listVideo, saveImage and resolveMedia need anything. chooseImage, chooseVideo and any
     * unknown name reach the final empty array.
     */
    public static String[] mediaPermissions(String scope) {
        // Null becomes the empty string, and surrounding whitespace is trimmed, so " listVideo "
        // still matches its case.
        String api = scope != null ? StringsKt.trim(scope).toString() : "";

        switch(api) {
            case "listVideo":
                // From API 33 (TIRAMISU) video reads use the granular READ_MEDIA_VIDEO; older
                // devices fall back to READ_EXTERNAL_STORAGE.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
                }

                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            case "saveImage":
                // Below API 29 (Q), saving requires WRITE_EXTERNAL_STORAGE. From 29 on, for
                // example on API 30, saveImage asks for nothing.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }

                return new String[0];
            case "resolveMedia":
                // Same split as listVideo, but for images: READ_MEDIA_IMAGES on API 33+,
                // READ_EXTERNAL_STORAGE below.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                }

                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        return new String[0];
    }

    public static String[] sensorPermissions(String scope) {
        return new String[0];
    }

    /**
     * Fine and coarse location are requested together for every API name.
     */
    public static String[] locationPermissions(String scope) {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Read and write contacts are always requested as a pair, covering both picking and adding a
     * contact.
     */
    public static String[] contactPermissions(String scope) {
        return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    }

    public static String[] bluetoothPermissions(String scope) {
        // From API 31 (S) scanning and connecting have their own runtime permissions. Earlier
        // versions tie Bluetooth scanning to location, so the older branch asks for fine and
        // coarse location instead.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT} :
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * RECORD_AUDIO for any API name in this scope.
     */
    public static String[] recordPermissions(String scope) {
        return new String[]{Manifest.permission.RECORD_AUDIO};
    }

    public static String[] networkPermissions(String scope) {
        return new String[0];
    }

    public static String[] hapticPermissions(String scope) {
        return new String[0];
    }

    public static String[] localStoragePermissions(String scope) {
        return new String[0];
    }
}
