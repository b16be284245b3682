/*
 * Checks how the all-files-access request answers back through onNoticeEvent(filePermission, ...),
 * and that the storage helper's saved state survives recreation. Every test starts with the
 * MANAGE_EXTERNAL_STORAGE app op set to ignored, so access reads as denied until allFilesAccess
 * changes it. The request test walks the settings round trip in four cases: start for result, a
 * resume with no result, a result that does arrive, and the already-granted case. In each case it
 * checks that the answer is reported just once.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Permissions, and what reaches SimpleStorageHelper. */
public class PermissionTest extends AppTestBase {

    @Before
    public void denyAllFilesAccess() {
        ShadowEnvironment.addExternalDir("external");
        allFilesAccess(AppOpsManager.MODE_IGNORED);
    }

    private void allFilesAccess(int mode) {
        // Sets the app op for this app's uid and package; the request under test reports its
        // answer from this mode.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void allFilesAccessIsAnsweredOnResultOrOnResume() {
        // With true, the request only reports: it returns false and starts no settings screen.
        assertFalse(GZBridgeFullscreenActivity.requestFilePermissionAbove11(true));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        assertFalse(GZBridgeFullscreenActivity.requestFilePermissionAbove11(false));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
        // in a new task the screen would answer "cancelled" at once, before the user acts
        assertEquals(0, request.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("onNoticeEvent(filePermission, 0, setting, )", calls().get(calls().size() - 1));
        // the settings screen gave no usable result: the answer comes on resume, once
        controller.pause().resume();
        assertEquals("onNoticeEvent(filePermission, 0, no, )", calls().get(calls().size() - 1));
        controller.pause().resume();
        assertNotEquals("onNoticeEvent(filePermission, 0, no, )", calls().get(calls().size() - 1));

        GZBridgeFullscreenActivity.requestFilePermissionAbove11(false);
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // The result code is cancelled, yet the answer is grant, so the answer follows the app
        // op's mode rather than the result code. The resume after it must not repeat the answer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("onNoticeEvent(filePermission, 0, grant, )", calls().get(calls().size() - 1));
        int answered = calls().size();
        controller.pause().resume();
        assertFalse(calls().subList(answered, calls().size()).contains("onNoticeEvent(filePermission, 0, grant, )"));

        // Once access is allowed, the request returns true at once and reports grant.
        assertTrue(GZBridgeFullscreenActivity.requestFilePermissionAbove11(false));
        assertEquals("onNoticeEvent(filePermission, 0, grant, )", calls().get(calls().size() - 1));
        assertTrue(GZBridgeFullscreenActivity.requestDocumentsDirPermission(false));
    }

    @Test
    public void permissionActivityOpensTheAppSettings() {
        GZBridgeFullscreenActivity.startPermissionActivity("android.permission.READ_CALENDAR");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void savedStateAndResultsReachTheStorageHelper() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Saving state writes keys under the com.anggrayudi.storage prefix; the recreated activity
        // below is given that bundle.
        assertTrue(state.keySet().stream().anyMatch(k -> k.startsWith("com.anggrayudi.storage")));
        controller.pause().stop().destroy();

        controller = org.robolectric.Robolectric.buildActivity(GZBridgeFullscreenActivity.class)
                .create(state).start().restoreInstanceState(state).resume();
        activity = controller.get();
        // These callbacks reach the restored helper; the test passes as long as neither throws.
        activity.onRequestPermissionsResult(25070602, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                new int[]{0});
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
    }
}
