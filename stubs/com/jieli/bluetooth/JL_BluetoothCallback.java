/*
 * Stand-in replacement for the speaker maker's Bluetooth SDK, written from the app's calls only:
 * the base of JL_BluetoothRcspCallback, holding the radio-level hooks the app overrides that the
 * subclass does not declare. Every hook does nothing until overridden.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

public abstract class JL_BluetoothCallback {

    /** After enable(): whether the adapter is on and whether the phone has Bluetooth LE. */
    public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
    }

    /** A scan started (bStart true) or ended; bBle tells a BLE scan from a classic one. */
    public void onDiscoveryStatus(boolean bBle, boolean bStart) {
    }

    /** A speaker in range was found by the running scan. */
    public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
    }

    /** BluetoothDevice.BOND_NONE, BOND_BONDING or BOND_BONDED. */
    public void onBondStatus(BluetoothDevice device, int status) {
    }

    public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
    }

    /** BluetoothProfile.STATE_* of the hands-free profile. */
    public void onHfpStatus(BluetoothDevice device, int status) {
    }

    /** BluetoothProfile.STATE_* of the audio profile. */
    public void onA2dpStatus(BluetoothDevice device, int status) {
    }

    /** BLE only; the stand-in speakers are classic devices, so this is never called. */
    public void onBleConnection(BluetoothDevice device, int status) {
    }

    /** BLE only; never called, as above. */
    public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
    }
}
