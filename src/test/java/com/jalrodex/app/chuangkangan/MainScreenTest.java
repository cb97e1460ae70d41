/*
 * Drives the main screen, Main3Activity, through Host's fake phone and purifier, and checks what
 * it shows, stores and writes back. Most tests start a fresh activity with Host.main and connect
 * with Host.connect when they need the device. They feed status or time frames with Host.notify
 * and read the last frame the app wrote with Host.written. Host.idle runs the main looper after
 * each step, so assertions see handlers already run; the few tests that need a narrower view run
 * single tasks or wait on real time instead. Main3Activity.mLeService is a static field shared
 * with Host, which reaches the GATT object through it.
 */
package com.jalrodex.app.chuangkangan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    // PM 35, formaldehyde 5, 25.3 degrees, 50 %RH, CO2 450; shajun and smart on, level 2; light on.
    static final String GOOD = "5aa5020d" + "0023" + "0005" + "00fd" + "0032" + "01c2" + "52" + "01" + "00";
    /**
     * Differs from GOOD only in its last three bytes, which GOOD's comment gives as the switch,
     * level and light bytes; all three are zero here, while the readings stay the same.
     */
    static final String ALL_OFF = "5aa5020d" + "0023" + "0005" + "00fd" + "0032" + "01c2" + "00" + "00" + "00";

    /**
     * Set anew by each test, usually from Host.main; the helpers below look views up in it, so
     * they work only after it is set.
     */
    private Main3Activity main;

    /**
     * Goes through Host.click, which clears xUtils' last click time first, so back-to-back clicks
     * in one test are not dropped.
     */
    private void click(int id) {
        Host.click(main.findViewById(id));
    }

    private TextView text(int id) {
        return (TextView) main.findViewById(id);
    }

    /**
     * Gives the resource id the ImageView's drawable was created from, so icons can be compared
     * with R.mipmap constants.
     */
    private int image(int id) {
        return Host.image((ImageView) main.findViewById(id));
    }

    @Test
    public void startShowsSignIconScanPanelAndBindsService() {
        // The field is static and can still hold a service from an earlier activity; clearing it
        // makes the non-null check below prove that this start bound one.
        Main3Activity.mLeService = null;
        main = Host.main();
        // With no phone stored under sign, the sign-in icon shows register; the second start
        // below, after a phone is stored, shows logout.
        assertEquals(R.mipmap.register, image(R.id.sign_in));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof BluetoothFragment);
        // The scan fragment is already in main_frame, but the frame starts hidden until lanya is
        // tapped.
        assertEquals(View.GONE, main.findViewById(R.id.main_frame).getVisibility());
        assertTrue(Main3Activity.mLeService != null);

        RuntimeEnvironment.getApplication().getSharedPreferences("sign", Context.MODE_PRIVATE)
                .edit().putString("phone", "13800000000").commit();
        // A second activity, built after the commit, picks up the stored phone.
        main = Host.main();
        assertEquals(R.mipmap.logout, image(R.id.sign_in));
    }

    @Test
    public void startWithoutBleFinishesAndBluetoothOffAsksOnce() {
        Host.phone();
        // Host.phone turns BLE on, so the feature is switched off again after it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        // Without BLE the activity finishes during setup and toasts ble_not_supported.
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());

        Host.phone();
        // Same order here: Host.phone enables the adapter, then it is disabled for this case.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<Main3Activity> controller = Robolectric.buildActivity(Main3Activity.class).setup();
        Intent ask = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Clearing the first request and then pausing and resuming shows the request is not
        // repeated on resume, so the user is asked once.
        shadowOf(controller.get()).clearNextStartedActivities();
        controller.pause().resume();
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void backClosesThePanelBeforeFinishingAndHomeFinishes() {
        main = Host.main();
        // Tapping lanya while disconnected opens the scan panel and its back bar.
        click(R.id.lanya);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_frame).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.back_ll).getVisibility());
        // The first back only hides the panel; only the second, with the panel closed, finishes
        // the activity.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.main_frame).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        main = Host.main();
        // The close-system-dialogs broadcast is judged by its reason extra: recentapps leaves the
        // activity running, while homekey finishes it.
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        Host.idle();
        assertFalse(main.isFinishing());
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Host.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void scannedDeviceTappedConnectsAndClosesThePanel() {
        main = Host.main();
        click(R.id.lanya);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This scan result arrives before Host.connect reports the same MAC again, so the count of
        // 1 below shows that a repeated device is listed once.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(Host.MAC), -50, new byte[0]);
        Host.connect(main, Host.MAC);
        assertEquals(1, ((ListView) main.findViewById(R.id.scan_list)).getCount());
        assertEquals(View.GONE, main.findViewById(R.id.main_frame).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.back_ll).getVisibility());
        assertEquals(R.mipmap.lyylj, image(R.id.lanya));
        assertEquals(Host.MAC, main.getSharedPreferences("mac", Context.MODE_PRIVATE).getString("mac", null));
    }

    @Test
    public void statusFrameFillsReadingsBandAndSwitches() {
        main = Host.main();
        BluetoothGatt gatt = Host.connect(main, Host.MAC);
        // GOOD's readings turn into text as asserted: formaldehyde 5 shows as 0.05Mg/M3, and
        // temperature 253 (25.3 degrees) as 25℃, so the fraction is dropped.
        Host.notify(gatt, GOOD);
        assertEquals("35", text(R.id.main_pmd).getText().toString());
        assertEquals("0.05Mg/M3", text(R.id.main_jqd).getText().toString());
        assertEquals("25℃", text(R.id.main_wdd).getText().toString());
        assertEquals("50%RH", text(R.id.main_sdd).getText().toString());
        assertEquals("450PPM", text(R.id.main_cod).getText().toString());
        // PM 35 with formaldehyde 5 falls in the first band: green text, the lingxing background
        // and qiangli hidden.
        assertBand(R.color.green, R.mipmap.lingxing, View.GONE);
        // With GOOD's switch byte, the shajun, fulizi and zhineng icons show their selected
        // images, jinghua shows level 2's image and denguang shows the light-on one.
        assertEquals(R.mipmap.uxjxz, image(R.id.shajun));
        assertEquals(R.mipmap.flzwxz, image(R.id.fulizi));
        assertEquals(R.mipmap.znmsxz, image(R.id.zhineng));
        assertEquals(R.mipmap.jh, image(R.id.jinghua));
        assertEquals(R.mipmap.dgx, image(R.id.denguang));

        // PM 80 with formaldehyde 10: the second band; qiangli and fulizi on, level 3, light off.
        Host.notify(gatt, "5aa5020d" + "0050" + "000a" + "00fd" + "0032" + "01c2" + "a3" + "00" + "00");
        // Second band: blue text, and qiangli stays hidden even though it shows its selected image
        // below, since its visibility follows the band.
        assertBand(R.color.blue_liang, R.mipmap.lansejianbian, View.GONE);
        assertEquals(R.mipmap.qianglijinghuanxuanzhong, image(R.id.qiangli));
        assertEquals(R.mipmap.flz, image(R.id.fulizi));
        assertEquals(R.mipmap.jhg, image(R.id.jinghua));
        assertEquals(R.mipmap.dg, image(R.id.denguang));

        // Formaldehyde 13 alone pushes to the last band.
        Host.notify(gatt, "5aa5020d" + "0023" + "000d" + "00fd" + "0032" + "01c2" + "00" + "00" + "00");
        // PM 35 alone would give the first band, so the red band here comes from formaldehyde 13;
        // only this band makes qiangli visible.
        assertBand(R.color.red_text, R.mipmap.honsejianbian, View.VISIBLE);
    }

    /**
     * Checks one band: the given text colour on every reading TextView, main_bg's background
     * resource and qiangli's visibility.
     */
    private void assertBand(int color, int background, int qiangli) {
        for (int id : new int[]{R.id.main_pmd, R.id.main_jqd, R.id.main_wdd, R.id.main_sdd, R.id.main_cod, R.id.main_co2, R.id.main_pm2}) {
            assertEquals(main.getResources().getColor(color), text(id).getCurrentTextColor());
        }
        assertEquals(background, shadowOf(main.findViewById(R.id.main_bg).getBackground()).getCreatedFromResId());
        assertEquals(qiangli, main.findViewById(R.id.qiangli).getVisibility());
    }

    @Test
    public void timeFrameKeepsTheFirstValueOfEachDay() {
        main = Host.main();
        BluetoothGatt gatt = Host.connect(main, Host.MAC);
        // Time frames carry the running hours, 0x64 = 100 and 0x65 = 101 here; only the first of a
        // day is stored, so alltime stays 100 and time holds today's date.
        Host.notify(gatt, "5aa5030200640a");
        Host.notify(gatt, "5aa5030200650a");
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        assertEquals(today, main.getSharedPreferences("time", Context.MODE_PRIVATE).getString("time", null));
        assertEquals(100, main.getSharedPreferences("time", Context.MODE_PRIVATE).getInt("alltime", 0));

        // Backdating the stored day makes the next frame the first of a new day, so its 0x66 = 102
        // replaces alltime.
        main.getSharedPreferences("time", Context.MODE_PRIVATE).edit().putString("time", "2000/01/01").commit();
        Host.notify(gatt, "5aa5030200660a");
        assertEquals(102, main.getSharedPreferences("time", Context.MODE_PRIVATE).getInt("alltime", 0));
    }

    @Test
    public void switchesSendTheirFramesOnlyAfterAStatusFrame() throws Exception {
        main = Host.main();
        BluetoothGatt gatt = Host.connect(main, Host.MAC);
        // Before any status frame, a click on a switch writes nothing.
        click(R.id.shajun);
        assertEquals("", Host.written(gatt));

        Host.notify(gatt, ALL_OFF);
        click(R.id.shajun);
        assertEquals("5aa5010600010000000007", Host.written(gatt));
        // Each switch's frame is checked only by its final byte, and the clicks run in the array's
        // order.
        String[][] lastBytes = {{"fulizi", "07"}, {"zhineng", "09"}, {"jinghua", "0b"}, {"denguang", "07"}, {"qiangli", "09"}};
        for (String[] expected : lastBytes) {
            click(main.getResources().getIdentifier(expected[0], "id", main.getPackageName()));
            assertTrue(expected[0], Host.written(gatt).endsWith(expected[1]));
        }

        // Long-press on the light repeats light value 2 until the finger lifts.
        View light = main.findViewById(R.id.denguang);
        // The down event presses the view before the long click, and the up event further down is
        // what stops the repeat.
        light.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        light.performLongClick();
        // The repeated frame arrives in real time, so waitFor idles and sleeps until the light
        // frame is the latest write, failing after 10 s.
        Host.waitFor(() -> Host.written(gatt).equals("5aa5010600000002000008"));
        light.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The sleeps around the shajun click check that no further light frame comes after the
        // finger lifts: if the repeat went on, written would end with the light frame again.
        Thread.sleep(300);
        Host.idle();
        click(R.id.shajun);
        Thread.sleep(100);
        Host.idle();
        assertEquals("5aa5010600010000000007", Host.written(gatt));
    }

    @Test
    public void smartModeKeepsShajunAndFuliziOn() {
        main = Host.main();
        BluetoothGatt gatt = Host.connect(main, Host.MAC);
        // Per the toasts below, this frame's switch byte has smart mode on; both switches refuse
        // to turn off and nothing is written.
        Host.notify(gatt, "5aa5020d" + "0023" + "0005" + "00fd" + "0032" + "01c2" + "70" + "00" + "00");
        click(R.id.shajun);
        assertEquals("智能模式下不能关闭杀菌", ShadowToast.getTextOfLatestToast());
        click(R.id.fulizi);
        assertEquals("智能模式下不能关闭负离子", ShadowToast.getTextOfLatestToast());
        assertEquals("", Host.written(gatt));
    }

    @Test
    public void lanyaWhileConnectedAsksThenDisconnectsForGood() {
        main = Host.main();
        BluetoothGatt gatt = Host.connect(main, Host.MAC);
        click(R.id.lanya);
        // The dialog's negative button is the one that confirms the disconnect here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(shadowOf(gatt).isConnected());
        // Disconnecting this way is for good: after idling, the GATT is not reconnected and the
        // service lists no devices.
        assertTrue(Main3Activity.mLeService.getConnectedDevices().isEmpty());
        assertEquals(R.mipmap.bluetoothconnection_pitch, image(R.id.lanya));
        // With no device connected, lanya again opens the scan panel instead of the dialog.
        click(R.id.lanya);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_frame).getVisibility());
    }

    @Test
    public void droppedLinkResetsTheControlsAndAutoConnects() {
        main = Host.main();
        BluetoothGatt gatt = Host.connect(main, Host.MAC);
        Host.notify(gatt, ALL_OFF);
        shadowOf(gatt).notifyDisconnection(Host.MAC);
        // The disconnect toast, then the disconnect message; auto-connect's reconnection follows.
        shadowOf(main.getMainLooper()).runOneTask();
        // Two single tasks stop short of the reconnection, so the disconnected icon can be seen
        // before Host.idle runs the rest.
        shadowOf(main.getMainLooper()).runOneTask();
        assertEquals(R.mipmap.bluetoothconnection_pitch, image(R.id.lanya));
        Host.idle();
        assertTrue(shadowOf(gatt).isConnected());
        assertEquals(R.mipmap.lyylj, image(R.id.lanya));
        // After the reconnect no status frame has come yet, so the reset controls write nothing on
        // click.
        click(R.id.shajun);
        assertEquals("", Host.written(gatt));
    }
}
