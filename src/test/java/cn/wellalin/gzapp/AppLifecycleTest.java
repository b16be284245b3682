/*
 * Checks that the activity started by AppTestBase wraps the Qt view and starts GZBridgeService,
 * and that each lifecycle step reaches native as an onAppStateChange call. It also checks that
 * GZBridgeService drops calls to native while the natives are unregistered. Native calls are read
 * back in order as strings from the calls list. Most checks therefore compare the tail of that
 * list, or its size before and after a step.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The start, lifecycle events to native and the native gate. */
public class AppLifecycleTest extends AppTestBase {

    @Test
    public void startWrapsTheQtViewAndStartsTheService() {
        ViewGroup wrapper = activity.findViewById(R.id.contentWrapper);
        // The wrapper holds exactly one child, a plain View.
        assertEquals(1, wrapper.getChildCount());
        assertEquals(View.class, wrapper.getChildAt(0).getClass());
        assertEquals(GZBridgeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(calls().contains("onDeviceSizesMayChanged()"));
        // onStart and onResume are the last two calls the setup made.
        assertEquals(Arrays.asList("onAppStateChange(onStart)", "onAppStateChange(onResume)"),
                calls().subList(calls().size() - 2, calls().size()));
        assertNotNull(GZBridgeFullscreenActivity.getHandler());
        assertNotNull(GZBridgeFullscreenActivity.getAppDataDirPath());
    }

    @Test
    public void lifecycleReachesNativeAndDestroyCleansUp() {
        // Registers the WeChat refresh receiver, so that destroy can be seen removing it.
        ThirdUtils.regToWx();
        // Carries on from the resumed state set up by AppTestBase and leaves the activity stopped
        // before destroy.
        controller.pause().stop().restart().start().resume().pause().stop();
        int before = calls().size();
        controller.destroy();
        assertEquals(Arrays.asList("onAppStateChange(onDestroy)"), calls().subList(before, calls().size()));
        assertEquals(GZBridgeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(calls().containsAll(Arrays.asList("onAppStateChange(onPause)", "onAppPause()",
                "onAppStateChange(onStop)", "onAppStateChange(onRestart)")));
        assertTrue(shadowOf(app).getReceiversForIntent(
                new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")).isEmpty());
        assertNull(GZBridgeFullscreenActivity.getAppDataDirPath());
        // natives are unregistered: the next bridge call is dropped with a warning
        GZBridgeService.appPause();
        // The dropped appPause records nothing, so the size stays one above before, counting only
        // onDestroy.
        assertEquals(before + 1, calls().size());
        assertTrue(ShadowLog.getLogsForTag("GZBridgeService").stream()
                .anyMatch(l -> l.msg.equals("native not reg!!!")));
    }

    @Test
    public void nativeGateAndScreenEvents() {
        // Creating the service registers its screen receiver; screen on, screen off and user
        // present map to onScreenLock 0, 1 and 2.
        ServiceController<GZBridgeService> service = Robolectric.buildService(GZBridgeService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(Arrays.asList("onScreenLock(0)", "onScreenLock(1)", "onScreenLock(2)"),
                calls().subList(calls().size() - 3, calls().size()));

        GZBridgeService.unregisterNatives();
        int before = calls().size();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // With the natives unregistered, the URL check answers false, and neither the screen event
        // nor noticeEvent is recorded.
        assertFalse(GZBridgeService.checkWebviewUrl("https://any"));
        GZBridgeService.noticeEvent("e", 0, "t", "m");
        assertEquals(before, calls().size());

        GZBridgeService.registerNatives();
        GZBridgeService.noticeEvent("e", 0, "t", "m");
        assertEquals("onNoticeEvent(e, 0, t, m)", calls().get(calls().size() - 1));
        // Once the service is destroyed its screen receiver is gone, so screen off adds nothing
        // and the one new call is the noticeEvent.
        service.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(before + 1, calls().size());
    }
}
