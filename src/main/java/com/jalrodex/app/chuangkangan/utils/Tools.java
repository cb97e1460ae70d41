/*
 * Small static helpers for network state, a progress dialog, toasts, empty-string checks and
 * phone-number validation.
 */
package com.jalrodex.app.chuangkangan.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

public class Tools {

    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, and that reads as not
        // connected; AccountTest simulates going offline this way.
        return info != null && info.isConnected();
    }

    /**
     * A progress dialog, not yet shown.
     */
    public static Dialog showProgress(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("加载中...");
        return dialog;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isEmpty(String text) {
        // This returns true for both null and "".
        return TextUtils.isEmpty(text);
    }

    /**
     * 11 digits: a 1, then 3 to 9, then nine more.
     */
    public static boolean phoneNumberIsLegal(Context context, String phone) {
        // For example 13912345678 passes, 12345678901 fails on its second digit, and null returns
        // false without reaching matches.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }
}
