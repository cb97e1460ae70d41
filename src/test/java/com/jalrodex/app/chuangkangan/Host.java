package com.jalrodex.app.chuangkangan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ble.ble.BleService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import appserv.AppServer;

/**
 * What the host and the outside world do in the tests: the phone (BLE, Bluetooth on, the bound
 * service), the purifier (Robolectric's Bluetooth shadows) and the app's server (the stand-in).
 */
public class Host {
    public static final String MAC = "AA:BB:CC:DD:EE:01";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static boolean serverStarted;

    /** The host's part: BLE present, Bluetooth on, bindService answered with BleService's binder. */
    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
    }

    static Main3Activity main() {
        phone();
        Main3Activity activity = Robolectric.buildActivity(Main3Activity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the stand-in server once, points the app at it and trusts its certificate. */
    static synchronized void server() throws Exception {
        if (serverStarted) {
            return;
        }
        trustServer(true);
        int port = new AppServer().start(0);
        System.setProperty("chuangkangan.home_host", "https://127.0.0.1:" + port + "/appserv/method");
        serverStarted = true;
    }

    /** Puts the stand-in server's certificate into the platform's trust store, or takes it out. */
    static void trustServer(boolean trusted) throws Exception {
        if (trusted) {
            System.setProperty("javax.net.ssl.trustStore", new File(AppServer.KEYSTORE).getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(AppServer.PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } else {
            System.clearProperty("javax.net.ssl.trustStore");
        }
        // Conscrypt keeps the trust manager that it made first.
        Field cached = Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField("defaultX509TrustManager");
        cached.setAccessible(true);
        cached.set(null, null);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** The scan panel finds the device, a tap connects, and the device answers as the purifier. */
    static BluetoothGatt connect(Main3Activity activity, String mac, BluetoothGattService... more) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(mac), -50, new byte[0]);
        }
        ListView list = activity.findViewById(R.id.scan_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((BluetoothDevice) list.getItemAtPosition(i)).getAddress().equals(mac)) {
                list.performItemClick(null, i, i);
            }
        }
        return purifier(mac, more);
    }

    /** The purifier: a service with a writable and a notifying characteristic, then connected. */
    static BluetoothGatt purifier(String mac, BluetoothGattService... more) {
        BluetoothGatt gatt = Main3Activity.mLeService.getBluetoothGatt(mac);
        for (BluetoothGattService s : more) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(mac);
        idle();
        return gatt;
    }

    /** The device sends a frame given as hex text. */
    static void notify(BluetoothGatt gatt, String hex) {
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        c.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        idle();
    }

    static String written(BluetoothGatt gatt) {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes == null ? new byte[0] : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Clicks a view. xUtils drops a click within 300 ms of the last one, and test time stands still. */
    static void click(View view) {
        try {
            Field last = Class.forName("org.xutils.view.EventListenerManager$DynamicHandler").getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
