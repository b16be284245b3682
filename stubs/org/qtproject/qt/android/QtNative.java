/*
 * Stand-in for the Qt for Android runtime's QtNative (host code, not served): exitForApp would
 * quit the Qt event loop; here there is none, so it only logs.
 */
package org.qtproject.qt.android;

import android.util.Log;

public class QtNative {
    public static void exitForApp() {
        Log.i("QtNative", "exitForApp");
    }
}
