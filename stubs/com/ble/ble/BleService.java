/*
 * Stand-in for the purifier module's BLE SDK service (com.ble.*), which no registry serves: written
 * from the app's calls, on Android's own BLE API. The module's own cipher is unknown, so encrypt
 * and decode carry the data as it is.
 */
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps one BluetoothGatt per MAC address in mGatts, tracks which addresses are up in mConnected,
 * and passes each Android GATT event to every registered BleCallBack; the binder's getService also
 * registers the caller's callback. connect reuses a cached gatt or opens a new one. On
 * disconnection, a main-thread task reconnects if the MAC is in mAutoConnect, and otherwise closes
 * the gatt and drops it. After services are discovered, notifications are requested on each
 * characteristic that can notify. send turns hex text into bytes and writes them to the first
 * writable characteristic it finds.
 */
public class BleService extends Service {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private final List<BleCallBack> mCallBacks = new CopyOnWriteArrayList<>();
    private final Map<String, BluetoothGatt> mGatts = new ConcurrentHashMap<>();
    private final Set<String> mConnected = new CopyOnWriteArraySet<>();
    private final Set<String> mAutoConnect = new CopyOnWriteArraySet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;
    private boolean mDecode;

    public class LocalBinder extends Binder {
        public BleService getService(BleCallBack callBack) {
            addBleCallBack(callBack);
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        mAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        return mAdapter != null;
    }

    public void addBleCallBack(BleCallBack callBack) {
        if (!mCallBacks.contains(callBack)) {
            mCallBacks.add(callBack);
        }
    }

    public void removeBleCallBack(BleCallBack callBack) {
        mCallBacks.remove(callBack);
    }

    public void setDecode(boolean decode) {
        mDecode = decode;
    }

    public void setAutoConnect(String mac, boolean autoConnect) {
        if (autoConnect) {
            mAutoConnect.add(mac);
        } else {
            mAutoConnect.remove(mac);
        }
    }

    public boolean connect(String mac, boolean autoConnect) {
        setAutoConnect(mac, autoConnect);
        BluetoothGatt gatt = mGatts.get(mac);
        if (gatt != null) {
            return gatt.connect();
        }
        gatt = mAdapter.getRemoteDevice(mac).connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            return false;
        }
        mGatts.put(mac, gatt);
        return true;
    }

    public void disconnect(String mac) {
        BluetoothGatt gatt = mGatts.get(mac);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public BluetoothGatt getBluetoothGatt(String mac) {
        return mGatts.get(mac);
    }

    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (String mac : mConnected) {
            devices.add(mGatts.get(mac).getDevice());
        }
        return devices;
    }

    /**
     * Writes the bytes of the hex text (spaces allowed) to the device's first writable
     * characteristic.
     */
    public boolean send(String mac, String hex, boolean encrypt) {
        BluetoothGatt gatt = mGatts.get(mac);
        if (gatt == null || !mConnected.contains(mac)) {
            return false;
        }
        hex = hex.replaceAll("\\s", "");
        byte[] data = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    c.setValue(data);
                    return gatt.writeCharacteristic(c);
                }
            }
        }
        return false;
    }

    /**
     * Reads the rssi every interval ms while the device stays connected.
     */
    public void startReadRssi(final String mac, final int interval) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt gatt = mGatts.get(mac);
                if (gatt != null && mConnected.contains(mac)) {
                    gatt.readRemoteRssi();
                    mHandler.postDelayed(this, interval);
                }
            }
        }, interval);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            final String mac = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                for (BleCallBack callBack : mCallBacks) {
                    callBack.onConnectionError(mac, status, newState);
                }
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected.add(mac);
                for (BleCallBack callBack : mCallBacks) {
                    callBack.onConnected(mac);
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected.remove(mac);
                for (BleCallBack callBack : mCallBacks) {
                    callBack.onDisconnected(mac);
                }
                // Decided on the main thread, after the caller of disconnect() has had its say on
                // auto-connect.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAutoConnect.contains(mac)) {
                            gatt.connect();
                        } else if (!mConnected.contains(mac)) {
                            gatt.close();
                            mGatts.remove(mac);
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String mac = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                for (BleCallBack callBack : mCallBacks) {
                    callBack.onServicesUndiscovered(mac, status);
                }
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
                        if (d != null) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(d);
                        }
                    }
                }
            }
            for (BleCallBack callBack : mCallBacks) {
                callBack.onServicesDiscovered(mac);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            for (BleCallBack callBack : mCallBacks) {
                callBack.onCharacteristicChanged(gatt.getDevice().getAddress(), c);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            for (BleCallBack callBack : mCallBacks) {
                callBack.onReadRemoteRssi(gatt.getDevice().getAddress(), rssi, status);
            }
        }
    };
}
