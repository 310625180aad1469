/*
 * Turns BLE scan callbacks into BluetoothHub calls tagged with this scan's key. A single result is
 * wrapped in a one-element list, so both result paths share dispatchScanResults. A failed scan
 * removes the key from BluetoothHub.discoveringKeys and emits an adapter-state event.
 */
package bridge;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * BLE 扫描回调：将扫描结果分发给 {@link BluetoothHub}。
 */
public final class BluetoothScanCallback extends ScanCallback {
    public final String scanKey;
    public final boolean reportAll;

    public BluetoothScanCallback(String scanKey, boolean reportAll) {
        this.scanKey = scanKey;
        this.reportAll = reportAll;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothHub.dispatchScanResults(scanKey, CollectionsKt.listOf(result), reportAll);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        BluetoothHub.dispatchScanResults(scanKey, results, reportAll);
    }

    @Override
    public void onScanFailed(int errorCode) {
        BluetoothHub.discoveringKeys.remove(scanKey);
        // On failure the event always reports available as true and discovering as false, whatever
        // the adapter's real state.
        BluetoothHub.emitEvent("bluetoothAdapterStateChange", MapsKt.mapOf(
                TuplesKt.to("available", true),
                TuplesKt.to("discovering", false)
        ));
    }
}
