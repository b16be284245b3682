/*
 * Stand-in for the Qt for Android runtime's accessibility delegate (host code, not served): it
 * asks the activity for the accessibility service when it is created and keeps what it gets.
 */
package org.qtproject.qt.android;

import android.app.Activity;
import android.content.Context;

public class QtAccessibilityDelegate {
    private final Object m_manager;

    public QtAccessibilityDelegate(Activity activity) {
        m_manager = activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }
}
