/*
 * Checks the running-time screen, TimeActivity, opened with the intent that the main screen
 * started. Its hours come from time frames sent through Host.notify before the screen opens.
 * Clearing them writes a frame back to the device only when it is connected and a user is signed
 * in.
 */
package com.jalrodex.app.chuangkangan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeActivityTest {

    /** Opens the running-time screen from the main screen's htime. */
    private static TimeActivity open(Main3Activity main) {
        Host.click(main.findViewById(R.id.htime));
        // Robolectric only records the started intent, so the activity is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TimeActivity.class, intent).setup().get();
    }

    private static String text(TimeActivity time, int id) {
        return ((TextView) time.findViewById(id)).getText().toString();
    }

    /** Long-press house, then all_time, and confirm. */
    private static void clear(TimeActivity time) {
        time.findViewById(R.id.house).performLongClick();
        time.findViewById(R.id.all_time).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
    }

    private static void signIn(boolean signedIn) {
        Host.phone();
        // An empty phone counts as signed out, as the second clearing test shows.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("sign", Context.MODE_PRIVATE)
                .edit().putString("phone", signedIn ? "13800000000" : "").commit();
    }

    @Test
    public void showsHoursAndClearsThemWhenConnectedAndSignedIn() {
        signIn(true);
        Main3Activity main = Host.main();
        BluetoothGatt gatt = Host.connect(main, Host.MAC);
        Host.notify(gatt, "5aa5030200640a");
        Host.notify(gatt, "5aa5030200670a");
        TimeActivity time = open(main);
        // From 100 and then 103 on one day, all_time shows the latest total, 103, and house shows
        // the hours since the day's first value, 103 - 100 = 3.
        assertEquals("103小时", text(time, R.id.all_time));
        assertEquals("3", text(time, R.id.house));

        clear(time);
        // Clearing sends a time frame with a zero value and resets both fields.
        assertEquals("5aa50302000002", Host.written(gatt));
        assertEquals("0小时", text(time, R.id.all_time));
        assertEquals("0", text(time, R.id.house));
    }

    @Test
    public void clearingNeedsAConnectionAndASignedInUser() {
        signIn(true);
        // Signed in but never connected, so the connection toast is the one shown.
        clear(open(Host.main()));
        assertEquals("连接设备才可以清零计时数据", ShadowToast.getTextOfLatestToast());

        signIn(false);
        Main3Activity main = Host.main();
        BluetoothGatt gatt = Host.connect(main, Host.MAC);
        clear(open(main));
        assertEquals("登录用户才可以清零计时数据", ShadowToast.getTextOfLatestToast());
        // The refused clear writes nothing to the connected device.
        assertEquals("", Host.written(gatt));
    }

    @Test
    public void hotlineShowsTheNumberAndCallsIt() {
        TimeActivity time = open(Host.main());
        // time_tv leads to the hotline screen, which is built from the recorded intent the same
        // way open does it.
        time.findViewById(R.id.time_tv).performClick();
        Intent intent = shadowOf(time).getNextStartedActivity();
        ServiceHotlineActivity hotline = Robolectric.buildActivity(ServiceHotlineActivity.class, intent).setup().get();
        TextView number = hotline.findViewById(R.id.hotline_tv);
        assertEquals("4001234567", number.getText().toString());
        Host.click(number);
        Intent call = shadowOf(hotline).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:4001234567"), call.getData());
    }
}
