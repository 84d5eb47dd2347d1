/*
 * Keeps a lock-guarded list of Bluetooth devices; only clearing is exposed, and it logs the count
 * before emptying the list.
 */
package com.huawei.hwrouter.audiorouter;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the stored Bluetooth devices; they are cleared when the Bluetooth adapter is switched off.
 */
public class BluetoothDeviceManager {

    /**
     * The trailing space is part of the tag, and the example logger trims it off.
     */
    private static String TAG = "BluetoothDeviceManager ";

    private List<BluetoothDevice> mBluetoothDevices = new ArrayList<>();

    public synchronized void clearBluetoothDevice() {
        LogUI.i(TAG, "clearBluetoothDevice : size = " + mBluetoothDevices.size());
        mBluetoothDevices.clear();
    }
}
