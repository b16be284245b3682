/*
 * Stand-in for AGConnect's Logger (sign-in service, not served): writes to android.util.Log.
 */
package com.huawei.agconnect.common.api;

import android.util.Log;

public class Logger {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
