package com.jalrodex.app.chuangkangan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Toasts the string and the text on the main thread, from whichever thread calls it.
     */
    public static void showMsg(final Context context, final int resId, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(resId) + text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
