/*
 * Builds, during construction, one map from handler name to handler. It joins several fixed lists
 * of handler instances, then one generated Bluetooth handler per name, then the log handler and
 * the permission APIs, and inserts them in that order. Callers look handlers up through `actions`,
 * either on an instance from create() or on the lazily created shared one. Nothing is registered
 * after the constructor returns, so a new API has to be added to one of these lists.
 */
package bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Registry of every bridge API handler, keyed by {@link ApiHandler#getName()}; a later handler
 * with the same name replaces an earlier one. A shared instance is created lazily.
 */
public final class ActionRegistry {
    /**
     * Kotlin's lazy without a mode argument is synchronized, so the first getValue() runs create()
     * once even under concurrent access, and every later call returns that same registry.
     */
    public static final Lazy<ActionRegistry> shared = LazyKt.lazy(ActionRegistry::create);
    /**
     * Filled only in the constructor and then turned read-only by the builder's build(), so the
     * key set stays fixed for the registry's lifetime.
     */
    public final Map<String, ApiHandler> actions;

    public ActionRegistry() {
        Map<String, ApiHandler> map = MapsKt.createMapBuilder();
        // First run of handlers, joined with plus, which keeps element order. Each StubApiHandler
        // is registered under the exact string passed to it, so an on/off pair such as "onAppShow"
        // and "offAppShow" becomes two separate keys.
        List list = CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.listOf(new ApiHandler[]{new SystemInfoHandler(),
                new WindowInfoHandler(), new DeviceInfoHandler(), new AppBaseInfoHandler(), new SystemSettingHandler(),
                new ScreenOrientationHandler(), new OpenBluetoothSettingsHandler(), new CanIUseHandler(), new BuildInfoHandler(),
                new GetSafeAreaHandler(), new GetManifestHandler(), new GetBattery(), new GetNetworkTypeAction(),
                new MemoryInfoHandler(), new DiskUsageHandler(), new StubApiHandler("onThemeChange"), new StubApiHandler("offThemeChange"),
                new StubApiHandler("onNetworkStatusChange"), new StubApiHandler("offNetworkStatusChange"), new StubApiHandler("onMemoryWarning"),
                new StubApiHandler("offMemoryWarning"), new StubApiHandler("onAppShow"), new StubApiHandler("offAppShow"), new StubApiHandler("onAppHide"),
                new StubApiHandler("offAppHide"), new StubApiHandler("onError"), new StubApiHandler("offError")}),
                CollectionsKt.listOf(new ApiHandler[]{new ToastHandler(), new HideToastHandler(), new ShowModalHandler(),
                new ShowActionSheetHandler(), new ShowLoadingHandler(), new HideLoadingHandler(), new StatusBarStyleHandler(),
                new StatusBarVisibleHandler(), new ExitAppHandler()})),
                CollectionsKt.listOf(new ApiHandler[]{new VibrateHandler(), new VibrateLongHandler(), new HapticHandler(),
                new KeepScreenOnHandler(), new ScreenBrightnessHandler(), new SetScreenBrightnessHandler(), new VolumeHandler(),
                new SetVolumeHandler(), new TorchHandler(), new GetSensorHandler(), new HideKeyboardHandler(),
                new AdjustPositionAction(), new ScanCodeHandler(), new GetLocationHandler()})),
                CollectionsKt.listOf(new ApiHandler[]{new GetStorageHandler(), new SetStorageHandler(), new RemoveStorageHandler(),
                new ClearStorageHandler(), new StorageInfoHandler(), new SetClipboardDataAction(), new GetClipboardDataAction()})),
                CollectionsKt.listOf(new InvokeAppFunctionHandler()));
        // Extends the first run. OpenLocationHandler appears twice with different names, so both
        // "openLocation" and "openMap" resolve. The list from EventReportHandlers.createHandlers()
        // sits between the network group and the grants group, so its handlers override same-named
        // earlier ones but lose to any later ones.
        List list1 = CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(list,
                CollectionsKt.listOf(new ApiHandler[]{new ChooseImageHandler(), new ChooseVideoHandler(), new VideoListHandler(),
                new PreviewImageHandler(), new SaveImageHandler(), new GetImageInfoHandler(), new ResolveMediaUrlHandler(),
                new ChooseMessageFileHandler(), new RecordAudioHandler(), new StopRecordAudioHandler(), new RecordVideoHandler()})),
                CollectionsKt.listOf(new ApiHandler[]{new ShareTextHandler(), new OpenUrlHandler(), new MakePhoneCallHandler(),
                new SendSmsHandler(), new SendEmailHandler(), new OpenLocationHandler("openLocation"),
                new OpenLocationHandler("openMap")})), CollectionsKt.listOf(new ApiHandler[]{new ChooseContactHandler(), new AddPhoneContactAction()})),
                CollectionsKt.listOf(new ApiHandler[]{new NetworkRequestHandler(), new DownloadFileHandler()})), EventReportHandlers.createHandlers()),
                CollectionsKt.listOf(new ApiHandler[]{new ClearAbilityGrantsHandler(), new GetAbilityGrants()})),
                CollectionsKt.listOf(new ApiHandler[]{new PrivacyStatusHandler(), new PrivacyRevokeHandler()}));
        // One BluetoothApiHandler for each name in BluetoothHub.apiNames.
        List<String> bluetoothApiNames = BluetoothHub.apiNames;
        // Presized to the name count, because exactly one handler is added per name.
        ArrayList<ApiHandler> bluetoothHandlers = new ArrayList<>(bluetoothApiNames.size());
        for (String apiName : bluetoothApiNames) {
            bluetoothHandlers.add(new BluetoothApiHandler(apiName));
        }
        // Bluetooth handlers come after every fixed handler; the log handler and the permission APIs come last,
        // so on a name clash they win over all others.
        for (Iterator iterator = CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(list1, bluetoothHandlers),
                CollectionsKt.listOf(new LogHandler())),
                PermissionApis.INSTANCE.createApis()).iterator(); iterator.hasNext();) {
            ApiHandler action = (ApiHandler) iterator.next();
            // put overwrites an existing key, and that is how list order settles clashes: if two
            // handlers report the same name, the map keeps whichever was iterated later.
            map.put(action.getName(), action);
        }
        // Ends the builder; the resulting map is the only one lookups read.
        this.actions = MapsKt.build(map);
    }

    /**
     * Each call builds a fresh registry with new handler instances; shared calls this only once.
     */
    public static final ActionRegistry create() {
        return new ActionRegistry();
    }
}
