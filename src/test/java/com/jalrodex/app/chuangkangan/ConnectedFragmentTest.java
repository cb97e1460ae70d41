/*
 * Robolectric tests of the connected-devices console, opened the way a user does through the main
 * screen's btn_connected. The two devices differ in name, OAD service and later data, so rows 0
 * and 1 can be told apart. The tests cover row contents, hex sending to ticked devices, the
 * per-device settings screen, the OAD button, and a console opened before the service exists.
 */
package com.jalrodex.app.chuangkangan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.gatt.GattAttributes;
import com.jalrodex.app.chuangkangan.fragment.BleSetActivity;
import com.jalrodex.app.chuangkangan.fragment.ConnectedActivity;
import com.jalrodex.app.chuangkangan.fragment.OADActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectedFragmentTest {
    /**
     * Address of the second device; the first one uses Host.MAC.
     */
    static final String OTHER = "AA:BB:CC:DD:EE:02";

    private BluetoothGatt first;
    private BluetoothGatt second;
    private ConnectedActivity console;
    private ListView list;

    /** Two purifiers connected, the first with TI's OAD service; the console opened from the panel. */
    @Before
    public void openConsole() {
        Main3Activity main = Host.main();
        first = Host.connect(main, Host.MAC,
                new BluetoothGattService(GattAttributes.TI_OAD_Service, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        second = Host.connect(main, OTHER);
        // Only the first device gets a name, so row 1 shows the unknown_device text.
        shadowOf(first.getDevice()).setName("Purifier");
        Host.click(main.findViewById(R.id.btn_connected));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectedActivity.class.getName(), intent.getComponent().getClassName());
        console = Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
        list = console.findViewById(R.id.listView1);
    }

    private View row(int position) {
        // Inflates a fresh row on each call, with no view to reuse, so each call shows the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsConnectedDevicesWithRssiAndLastData() {
        shadowOf(first).setRssi(-60);
        // Idling for a second gives the console time to take in the rssi set above.
        shadowOf(console.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.notify(first, "0102");
        assertEquals(2, list.getCount());
        View row = row(0);
        assertEquals("Purifier", text(row, R.id.device_name));
        assertEquals(Host.MAC, text(row, R.id.device_address));
        assertEquals("rssi: -60dbm", text(row, R.id.txt_rssi));
        // The notified bytes 0102 are shown as spaced hex, 01 02.
        assertEquals("01 02", text(row, R.id.txt_rx_data));
        assertEquals(console.getString(R.string.unknown_device), text(row(1), R.id.device_name));
    }

    @Test
    public void sendsHexTextToTickedDevicesOnly() {
        ((CompoundButton) row(1).findViewById(R.id.checkBox1)).setChecked(false);
        // Row 1's tick is cleared first, so only the first device may receive.
        View send = console.findViewById(R.id.btn_send);
        send.performClick();
        // An empty message writes nothing at all.
        assertEquals("", Host.written(first));
        ((EditText) console.findViewById(R.id.edt_msg)).setText("A1 B2");
        send.performClick();
        // Spaces are dropped and hex letters lowercased, so A1 B2 is written as a1b2, and only to
        // the ticked device.
        assertEquals("a1b2", Host.written(first));
        assertEquals("", Host.written(second));

        console.findViewById(R.id.back_iv).performClick();
        assertTrue(console.isFinishing());
        // Going back returns the first device's mac to the caller with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(console).getResultCode());
        assertEquals(Host.MAC, shadowOf(console).getResultIntent().getStringExtra("mac"));
    }

    @Test
    public void rowOpensBleSettingsWhoseSwitchAndButtonReachTheService() {
        list.performItemClick(row(1), 1, 1);
        Intent intent = shadowOf(console).getNextStartedActivity();
        BleSetActivity settings = Robolectric.buildActivity(BleSetActivity.class, intent).setup().get();
        assertEquals(OTHER, ((TextView) settings.findViewById(R.id.device_address)).getText().toString());
        ((CompoundButton) settings.findViewById(R.id.auto_connect)).setChecked(false);
        Host.click(settings.findViewById(R.id.disconnect_bt));
        // Disconnecting drops both the device's GATT link and its row, leaving only the first
        // device.
        assertFalse(shadowOf(second).isConnected());
        assertEquals(1, list.getCount());
        assertEquals(Host.MAC, ((TextView) row(0).findViewById(R.id.device_address)).getText().toString());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void oadButtonOnlyForTiOadDevices() {
        // Row 1 lacks the OAD service, so its button is hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.btn_oad).getVisibility());
        View oad = row(0).findViewById(R.id.btn_oad);
        assertEquals(View.VISIBLE, oad.getVisibility());
        oad.performClick();
        Intent intent = shadowOf(console).getNextStartedActivity();
        assertEquals(OADActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Host.MAC, intent.getStringExtra(Main3Activity.EXTRA_DEVIE_MAC));
        // Building OADActivity from the intent checks that it starts with those extras.
        Robolectric.buildActivity(OADActivity.class, intent).setup();
    }

    @Test
    public void opensAndClosesBeforeTheServiceIsBound() {
        // With no service bound, the console must open empty and survive a checkbox toggle and a
        // full teardown.
        Main3Activity.mLeService = null;
        ActivityController<ConnectedActivity> early = Robolectric.buildActivity(ConnectedActivity.class).setup();
        ListView rows = early.get().findViewById(R.id.listView1);
        assertEquals(0, rows.getCount());
        ((CompoundButton) early.get().findViewById(R.id.cbox_encrypt)).toggle();
        early.pause().stop().destroy();
    }
}
