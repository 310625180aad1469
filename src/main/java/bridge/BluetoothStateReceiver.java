/*
 * Turns system Bluetooth broadcasts into bridge events and pairing results. An adapter state
 * change sends one bluetoothAdapterStateChange event per key in BluetoothHub.listenerKeys. A bond
 * state change settles the PairRequest that BluetoothHub.pendingPairings holds under the device
 * address: its timeout is removed from BluetoothHub.handler, then its deferred completes.
 * Broadcasts with other actions or no action are ignored.
 */
package bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

// ════════════════════════════════════════════════════════════════════
// Bluetooth 状态监听
// ════════════════════════════════════════════════════════════════════

public final class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                // If EXTRA_STATE is missing, the default -1 never equals STATE_ON, so the adapter
                // is reported unavailable. Transitional states such as STATE_TURNING_ON also count
                // as unavailable.
                boolean avail = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                        == BluetoothAdapter.STATE_ON;
                // The event payload does not include the key. The key only decides the discovering
                // flag, and that flag is false for every key once the adapter is off.
                for (String key : BluetoothHub.listenerKeys) {
                    BluetoothHub.emitEvent(
                            "bluetoothAdapterStateChange",
                            MapsKt.mapOf(
                                    TuplesKt.to("available", avail),
                                    TuplesKt.to("discovering", avail && BluetoothHub.discoveringKeys.contains(key))
                            )
                    );
                }
                break;
            }
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                BluetoothDevice device;
                // The typed getParcelableExtra overload exists from API 33. Older releases use the
                // untyped, deprecated form.
                if (Build.VERSION.SDK_INT >= 33) {
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                } else {
                    @SuppressWarnings("deprecation") BluetoothDevice legacy = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    device = legacy;
                }
                if (device == null) break;
                String address = device.getAddress();
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDED: {
                        // 先取消超时，再 complete
                        PairRequest request = BluetoothHub.pendingPairings.remove(address);
                        Runnable timeout = request != null ? request.timeoutTask : null;
                        if (timeout != null) BluetoothHub.handler.removeCallbacks(timeout);
                        if (request != null) {
                            request.deferred.complete(new JSONObject());
                        }
                        break;
                    }
                    case BluetoothDevice.BOND_NONE: {
                        // A missing extra defaults to BOND_NONE, so the failure branch below is
                        // not taken.
                        int prev = intent.getIntExtra(
                                BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                BluetoothDevice.BOND_NONE
                        );
                        // Only a BONDING to NONE transition counts as a failed pairing, which
                        // completes with BridgeException code 10003. A drop from BONDED to NONE
                        // leaves any pending request untouched.
                        if (prev == BluetoothDevice.BOND_BONDING) {
                            PairRequest request = BluetoothHub.pendingPairings.remove(address);
                            Runnable timeout = request != null ? request.timeoutTask : null;
                            if (timeout != null) BluetoothHub.handler.removeCallbacks(timeout);
                            if (request != null) {
                                request.deferred.completeExceptionally(
                                        new BridgeException(10003, "pairing failed")
                                );
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
}
