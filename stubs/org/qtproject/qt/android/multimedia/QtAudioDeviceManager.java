/*
 * Stand-in for Qt Multimedia's audio device manager (host code, not served): its receiver hears
 * of audio device changes; with no native side to tell, it only logs them.
 */
package org.qtproject.qt.android.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class QtAudioDeviceManager {
    static final BroadcastReceiver m_audioDevicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("QtAudioDeviceManager", "audio devices changed: " + intent.getAction());
        }
    };
}
