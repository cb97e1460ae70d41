/*
 * Takes the launcher's class from the launch intent that the package manager returns, and builds
 * it with that intent after Host.phone has prepared BLE and the service. It then prints the
 * visible views of its window depth-first.
 */
package com.jalrodex.app.chuangkangan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the manifest's launcher activity with Robolectric as the Android host and
 * prints what its screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.phone();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Host.idle();
        System.out.println("== " + launcher.getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id have a negative id, so only real ids are looked up as resource
        // names.
        String id = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : null;
        // TextView is checked first, so its subclasses, such as buttons, print as text; an
        // ImageView without an id prints nothing.
        if (view instanceof TextView) {
            System.out.println((id == null ? "" : id + ": ") + ((TextView) view).getText());
        } else if (view instanceof ImageView && id != null) {
            int res = Host.image((ImageView) view);
            System.out.println(id + ": [" + activity.getResources().getResourceEntryName(res) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }
}
