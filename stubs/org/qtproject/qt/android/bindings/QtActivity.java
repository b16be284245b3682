/*
 * Stand-in for the Qt for Android runtime's QtActivity (host code, not served). Like Qt, its
 * onCreate hands itself to QtNative, creates the accessibility delegate, registers the clipboard
 * manager and hands the activity one view for the whole screen through setContentView(View,
 * LayoutParams); here it is a plain view instead of Qt's rendering surface.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.qtproject.qt.android.QtAccessibilityDelegate;
import org.qtproject.qt.android.QtClipboardManager;
import org.qtproject.qt.android.QtNative;

public class QtActivity extends Activity {
    private QtAccessibilityDelegate m_accessibilityDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
        m_accessibilityDelegate = new QtAccessibilityDelegate(this);
        QtClipboardManager.doRegisterClipboardManager(this);
        setContentView(new View(this), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
