package cn.wellalin.gzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.accessibility.AccessibilityManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Jobs 20 and 21: storage volumes, the policies and the Qt fixes. */
public class SystemTest extends AppTestBase {

    private void addVolume(String id, File dir, String state, boolean primary) {
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder(id, dir, id + " card", Process.myUserHandle(), state)
                        .setIsPrimary(primary).setIsRemovable(!primary).build());
    }

    @Test
    public void storageVolumesListTheOtherVolumesThatHaveAKnownState() throws Exception {
        addVolume("primary", new File("/storage/emulated/0"), Environment.MEDIA_MOUNTED, true);
        addVolume("sd", new File("/storage/1234-ABCD"), Environment.MEDIA_MOUNTED, false);
        addVolume("usb", new File("/storage/usb"), Environment.MEDIA_UNMOUNTABLE, false);
        JSONArray volumes = new JSONArray(BaseUtils.getStorageVolumesArrayString());
        assertEquals(1, volumes.length());
        JSONObject sd = volumes.getJSONObject(0);
        assertEquals("mounted", sd.getString("state"));
        assertEquals("/storage/1234-ABCD", sd.getString("dir"));
        assertTrue(sd.getBoolean("removable"));

        BaseUtils.regStorageVolumeCallback();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1234-ABCD")));
        idle();
        assertEquals("onNoticeEvent(storageVolumeMayChanged, 0, , )", calls().get(calls().size() - 1));
    }

    @Test
    public void clipboardWaitsForThePoliciesAndQtGetsNoAccessibility() {
        assertNull(activity.getSystemService(Context.CLIPBOARD_SERVICE));
        GZBridgeService.readPolicies();
        assertTrue(GZBridgeService.isReadPolicies());
        assertNotNull(activity.getSystemService(Context.CLIPBOARD_SERVICE));
        // the deferred init registered the storage volume callback
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/x")));
        idle();
        assertTrue(calls().contains("onNoticeEvent(storageVolumeMayChanged, 0, , )"));

        assertTrue(activity.getSystemService(Context.ACCESSIBILITY_SERVICE) instanceof AccessibilityManager);
        assertNull(new FakeQtAccessibilityDelegate().lookUp(activity));
    }

    /** Stands where Qt's accessibility delegate asks the activity for the service. */
    static class FakeQtAccessibilityDelegate {
        Object lookUp(Context context) {
            return context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
    }

    @Test
    public void reflectionHelpersAndTheQtReceiverCleanUp() {
        assertSame(GZBridgeFullscreenActivity.getHandler(), QtBugFixUtils.getObjectFieldValue(activity, "handler"));
        assertEquals("cn.wellalin.gzapp.Alarm", QtBugFixUtils.getStaticFieldValue(AlarmReceiver.class.getName(), "ACTION"));
        assertNull(QtBugFixUtils.getStaticFieldValue("no.such.Class", "field"));
        assertNull(QtBugFixUtils.getObjectFieldValue(activity, "noSuchField"));

        // Qt Multimedia is not loaded under the Qt stand-in: the clean-up logs and goes on
        QtBugFixUtils.unregBroadcastReceiver();
        assertTrue(ShadowLog.getLogsForTag("QtBugFixUtils").stream()
                .anyMatch(l -> l.msg.contains("org.qtproject.qt.android.multimedia.QtAudioDeviceManager")));
    }
}
