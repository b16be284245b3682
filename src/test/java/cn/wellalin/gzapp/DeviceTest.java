/*
 * Checks toasts, device and process info, hiding the app, and the exit and restart paths, through
 * GZBridgeFullscreenActivity and BaseUtils. Toasts go through a queue that shows one at a time.
 * Process exit is caught by a temporary security manager so that the test run keeps going.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Toasts, device info and app control. */
public class DeviceTest extends AppTestBase {

    @Test
    public void toastsShowOneAtATime() throws Exception {
        GZBridgeFullscreenActivity.toast("first", 300);
        GZBridgeFullscreenActivity.toast("second", 300);
        // Toasts are shown from the queue off the test thread, so the test polls. At 100 ms into a
        // 300 ms toast, the first one is still the latest.
        await(() -> ShadowToast.shownToastCount() >= 1);
        assertEquals("first", latestToastText());
        Thread.sleep(100);
        assertEquals("first", latestToastText());
        await(() -> latestToastText().equals("second"));
        assertTrue(ShadowToast.getLatestToast() instanceof CustomerToast);
    }

    @Test
    public void deviceInfo() throws Exception {
        // The model and the product appear joined, with nothing between them.
        assertTrue(GZBridgeFullscreenActivity.getAndroidDeviceText().contains(Build.MODEL + Build.PRODUCT));
        JSONObject info = new JSONObject(GZBridgeFullscreenActivity.getSysInfo());
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Arrays.deepToString(Build.SUPPORTED_ABIS), info.getString("abis"));
        assertEquals(Runtime.getRuntime().availableProcessors(), GZBridgeFullscreenActivity.availableProcessors());
        // The run is expected to report SDK level 35, which also counts as above Android 11.
        assertEquals(35, GZBridgeFullscreenActivity.getSdkInt());
        assertTrue(GZBridgeFullscreenActivity.isAbove11());

        // Pointing the shadow pid at the JVM's own process makes the memory figures come from a
        // process that exists. A pid of Integer.MAX_VALUE gives an empty JSON object instead.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        JSONObject memory = new JSONObject(BaseUtils.getProcessRealMemory());
        assertTrue(memory.getLong("memory") > 1024 * 1024);
        assertTrue(memory.getInt("threads") > 1);
        ShadowProcess.setPid(Integer.MAX_VALUE);
        assertEquals("{}", BaseUtils.getProcessRealMemory());
    }

    @Test
    public void hideApp() {
        // The task is moved to the back after a delay: not at once, but once 100 ms of looper time
        // has passed.
        GZBridgeFullscreenActivity.hideApp();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        idleFor(100);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /** exitApp and tryRestartApp end the process; a security manager turns the exit into an exception. */
    @SuppressWarnings("removal")
    @Test
    public void exitAndRestartEndTheProcess() {
        int pid = android.os.Process.myPid();
        SecurityManager previous = System.getSecurityManager();
        // The security manager turns exit into a SecurityException carrying the exit status.
        // checkPermission is left empty so that every other check passes, including putting the
        // previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Restart starts the activity again with FLAG_ACTIVITY_CLEAR_TOP, kills the process
            // and exits with status 1.
            assertEquals("exit 1", assertThrows(SecurityException.class, GZBridgeFullscreenActivity::tryRestartApp).getMessage());
            Intent restart = shadowOf(app).getNextStartedActivity();
            assertEquals(GZBridgeFullscreenActivity.class.getName(), restart.getComponent().getClassName());
            assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
            assertTrue(ShadowProcess.wasKilled(pid));

            ShadowProcess.clearKilledProcesses();
            // exitApp exits with status 0 and logs exitForApp under QtNative. After the looper
            // runs, the activity is finishing.
            assertEquals("exit 0", assertThrows(SecurityException.class, GZBridgeFullscreenActivity::exitApp).getMessage());
            assertTrue(ShadowProcess.wasKilled(pid));
            assertTrue(ShadowLog.getLogsForTag("QtNative").stream().anyMatch(l -> l.msg.equals("exitForApp")));
            idle();
            assertTrue(activity.isFinishing());
        } finally {
            // The previous manager is put back even when an assertion fails, so that later tests
            // run without the exit trap.
            System.setSecurityManager(previous);
        }
    }
}
