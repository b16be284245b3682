/*
 * Checks the window settings that GZBridgeFullscreenActivity exposes as static methods (device
 * sizes, bar colours, keep-screen-on and brightness) by reading their effect back from the
 * activity's Window, decor view and attributes. Each setter is followed by idle() or idleFor()
 * before anything is read. The activity, controller, app and looper helpers come from AppTestBase.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sizes, bar colours, keep-screen-on and brightness. */
public class WindowTest extends AppTestBase {

    @Test
    public void deviceSizesAreReportedAndLandscapeDropsTheNavBar() throws Exception {
        JSONObject sizes = new JSONObject(GZBridgeFullscreenActivity.getDeviceSizes());
        assertTrue(sizes.getInt("windowWidth") > 0);
        assertTrue(sizes.getInt("windowHeight") > sizes.getInt("windowWidth"));
        assertFalse(sizes.getBoolean("landscape"));
        assertEquals(GZBridgeFullscreenActivity.getStatusBarHeight(), sizes.getInt("statusBarHeight"));

        // setQualifiers alone only changes the configuration, and configurationChange() hands it
        // to the activity before the sizes are read again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        sizes = new JSONObject(GZBridgeFullscreenActivity.getDeviceSizes());
        assertTrue(sizes.getBoolean("landscape"));
        assertEquals(0, sizes.getInt("navBarHeight"));
        // landscape keeps the content below the status bar
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Test
    public void barColoursChooseIconsAndIgnoreInvalidColours() {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        // A white status bar sets the light-status flag for dark icons, while the dark #101010
        // navigation bar leaves the light-navigation flag clear. Six-digit hex reads as opaque, so
        // #101010 is 0xFF101010.
        GZBridgeFullscreenActivity.setBarLightModeByColor("#FFFFFF", "#101010");
        idle();
        assertEquals(Color.WHITE, window.getStatusBarColor());
        assertEquals(0xFF101010, window.getNavigationBarColor());
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // The navigation colour #EEEEEE is not applied either, so one unparseable colour drops the
        // whole call and not just its bad half.
        GZBridgeFullscreenActivity.setBarLightModeByColor("not-a-colour", "#EEEEEE");
        idle();
        assertEquals(Color.WHITE, window.getStatusBarColor());
        assertEquals(0xFF101010, window.getNavigationBarColor());

        // A null navigation colour keeps the previous 0xFF101010, while the status bar still
        // changes to black and its light flag clears.
        GZBridgeFullscreenActivity.setBarLightModeByColor("#000000", null);
        idle();
        assertEquals(Color.BLACK, window.getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        assertEquals(0xFF101010, window.getNavigationBarColor());
        // portrait lays the content under the status bar
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Test
    public void keepScreenOnIsDroppedOnPauseAndReappliedOnResume() {
        GZBridgeFullscreenActivity.keepScreenOn(true);
        idle();
        assertTrue(keepsScreenOn());
        // Pausing clears FLAG_KEEP_SCREEN_ON even though the request is still on, and resuming
        // restores it.
        controller.pause();
        assertFalse(keepsScreenOn());
        controller.resume();
        // The restored flag is checked only after idleFor(100), so the code may reapply it after
        // resume() returns rather than within it.
        idleFor(100);
        assertTrue(keepsScreenOn());
        GZBridgeFullscreenActivity.keepScreenOn(false);
        idle();
        assertFalse(keepsScreenOn());
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void brightness() {
        // The getter returns the system SCREEN_BRIGHTNESS setting unchanged, here 77, on the 0 to
        // 255 scale.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        assertEquals(77, GZBridgeFullscreenActivity.getAppScreenBrightness());
        // 300 is above 255 and is clamped to 1f. 128 becomes 128 / 255, about 0.502, and -1 passes
        // through as -1f, the window value for following the system brightness.
        GZBridgeFullscreenActivity.setAppScreenBrightness(300);
        idle();
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        GZBridgeFullscreenActivity.setAppScreenBrightness(128);
        idle();
        assertEquals(128 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        GZBridgeFullscreenActivity.setAppScreenBrightness(-1);
        idle();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001);
    }
}
