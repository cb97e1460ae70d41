/*
 * Turns a numeric request type into a full URL on the configured base address and sends it through
 * XHttpUtils.XPost; phoneCode is the only request here and uses type 0.
 */
package com.jalrodex.app.chuangkangan.utils;

import android.app.Activity;

import java.util.HashMap;

import org.xutils.common.Callback;

public class XHttpUrlUtils {
    //(0)获取验证码
    public static void phoneCode(final Activity context, final String tag, HashMap<String, Object> hashMap,
                                 final boolean isShowDialog, final Callback.CommonCallback<String> callback) {
        // Sent as a POST, with hashMap entries (the user's phoneNum) as form body fields.
        XHttpUtils.XPost(context, doRealUrl(0), tag, hashMap, isShowDialog, callback);
    }


    private static String doURL() {
        return Constant.URL.Home_Host;
    }

    //命令
    private static String doCommand() {
        return doURL();
    }

    //完整的URL
    private static String doRealUrl(int type) {
        String relPath = null;
        // Only type 0 is mapped, giving base + "/verify/code/get?action=1"; any other type returns
        // null.
        switch (type) {
            //获取验证码
            case 0:
                relPath = doCommand() + "/verify/code/get?action=1";
                break;
        }
        return relPath;
    }

}
