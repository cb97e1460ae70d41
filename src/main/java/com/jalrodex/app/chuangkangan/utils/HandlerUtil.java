/*
 * Sends a bundle to a handler as a message with the given what; the message is taken from the pool
 * and queued at the end.
 */
package com.jalrodex.app.chuangkangan.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class HandlerUtil {

    public static void handleMsg(Handler handler, int what, Bundle data) {
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
