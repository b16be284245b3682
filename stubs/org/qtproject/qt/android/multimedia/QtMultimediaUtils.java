/*
 * Stand-in for Qt Multimedia's utilities (host code, not served): doInit registers the audio
 * device receiver on the activity that QtNative keeps.
 */
package org.qtproject.qt.android.multimedia;

import android.content.IntentFilter;
import android.media.AudioManager;

import org.qtproject.qt.android.QtNative;

public class QtMultimediaUtils {
    public static void doInit() {
        QtNative.activity().registerReceiver(QtAudioDeviceManager.m_audioDevicesReceiver,
                new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }
}
