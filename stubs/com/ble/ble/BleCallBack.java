/*
 * Stand-in for the purifier module's BLE SDK (com.ble.*): the events BleService hands on. Each
 * method does nothing until overridden.
 */
package com.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public class BleCallBack {

    public void onConnected(String mac) {
    }

    public void onDisconnected(String mac) {
    }

    public void onConnectTimeout(String mac) {
    }

    public void onConnectionError(String mac, int error, int status) {
    }

    public void onServicesDiscovered(String mac) {
    }

    public void onServicesUndiscovered(String mac, int error_code) {
    }

    public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic) {
    }

    public void onReadRemoteRssi(String mac, int rssi, int status) {
    }
}
