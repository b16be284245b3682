/*
 * Stand-in for the Qt for Android runtime's QtActivity (host code, not served). Like Qt, its
 * onCreate hands the activity one view for the whole screen through setContentView(View,
 * LayoutParams); here it is a plain view instead of Qt's rendering surface.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
