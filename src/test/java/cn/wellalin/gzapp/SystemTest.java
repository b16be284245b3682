/*
 * Checks storage-volume listing and change events, the deferred setup run by
 * GZBridgeService.readPolicies, and the QtBugFixUtils reflection helpers. Volumes are added
 * through the StorageManager shadow, and media broadcasts are expected to end in
 * onNoticeEvent(storageVolumeMayChanged, ...). Before readPolicies the Qt clipboard manager field
 * is null. Afterwards it is set, and the volume callback and the Qt audio-device receiver are
 * registered. That receiver is unregistered when the activity is destroyed.
 */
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
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.qtproject.qt.android.bindings.QtActivity;
import org.junit.Test;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Storage volumes, the policies and the Qt fixes. */
public class SystemTest extends AppTestBase {

    /**
     * Builds a volume labelled from its id; the primary volume is marked non-removable and any
     * other volume removable.
     */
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
        // Only the sd volume is listed: the primary volume and the unmountable usb volume are both
        // left out.
        assertEquals(1, volumes.length());
        JSONObject sd = volumes.getJSONObject(0);
        assertEquals("mounted", sd.getString("state"));
        assertEquals("/storage/1234-ABCD", sd.getString("dir"));
        assertTrue(sd.getBoolean("removable"));

        BaseUtils.regStorageVolumeCallback();
        // After registration, a media-mounted broadcast for a volume path becomes a
        // storageVolumeMayChanged notice once the looper has run.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1234-ABCD")));
        idle();
        assertEquals("onNoticeEvent(storageVolumeMayChanged, 0, , )", calls().get(calls().size() - 1));
    }

    @Test
    public void clipboardWaitsForThePoliciesAndQtGetsNoAccessibility() throws Exception {
        String qtClipboard = "org.qtproject.qt.android.QtClipboardManager";
        // Read by reflection, the Qt clipboard field stays null until readPolicies runs.
        assertNull(QtBugFixUtils.getStaticFieldValue(qtClipboard, "m_clipboardManager"));
        GZBridgeService.readPolicies();
        assertTrue(GZBridgeService.isReadPolicies());
        assertNotNull(QtBugFixUtils.getStaticFieldValue(qtClipboard, "m_clipboardManager"));
        // After readPolicies, the activity also hands out a clipboard service.
        assertNotNull(activity.getSystemService(Context.CLIPBOARD_SERVICE));
        // the deferred init registered the storage volume callback
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/x")));
        idle();
        assertTrue(calls().contains("onNoticeEvent(storageVolumeMayChanged, 0, , )"));

        assertTrue(activity.getSystemService(Context.ACCESSIBILITY_SERVICE) instanceof AccessibilityManager);
        Field delegate = QtActivity.class.getDeclaredField("m_accessibilityDelegate");
        delegate.setAccessible(true);
        // The activity still hands out an AccessibilityManager, but Qt's delegate holds none in
        // m_manager.
        assertNull(QtBugFixUtils.getObjectFieldValue(delegate.get(activity), "m_manager"));
    }

    @Test
    public void reflectionHelpersAndTheQtReceiverCleanUp() {
        assertSame(GZBridgeFullscreenActivity.getHandler(), QtBugFixUtils.getObjectFieldValue(activity, "handler"));
        assertEquals("cn.wellalin.gzapp.Alarm", QtBugFixUtils.getStaticFieldValue(AlarmReceiver.class.getName(), "ACTION"));
        // The reflection helpers return null for an unknown class or field instead of throwing.
        assertNull(QtBugFixUtils.getStaticFieldValue("no.such.Class", "field"));
        assertNull(QtBugFixUtils.getObjectFieldValue(activity, "noSuchField"));

        // Qt Multimedia's receiver, registered by the deferred init, goes with the activity
        GZBridgeService.readPolicies();
        Object qtReceiver = QtBugFixUtils.getStaticFieldValue(
                "org.qtproject.qt.android.multimedia.QtAudioDeviceManager", "m_audioDevicesReceiver");
        assertTrue(registered(qtReceiver));
        controller.pause().stop().destroy();
        // Destroying the activity unregisters the Qt receiver from the application.
        assertFalse(registered(qtReceiver));
    }

    private boolean registered(Object receiver) {
        // Compares by identity against the receivers the application shadow lists as registered.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver);
    }
}
