/*
 * Stand-in for the Qt for Android runtime's QtNative (host code, not served): it keeps the
 * activity that QtActivity hands it, for the other Qt stand-ins; exitForApp would quit the Qt
 * event loop; here there is none, so it only logs.
 */
package org.qtproject.qt.android;

import android.app.Activity;
import android.util.Log;

public class QtNative {
    private static Activity m_activity;

    public static void setActivity(Activity activity) {
        m_activity = activity;
    }

    public static Activity activity() {
        return m_activity;
    }

    public static void exitForApp() {
        Log.i("QtNative", "exitForApp");
    }
}
