package cn.wellalin.gzapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import cn.wellalin.gzapp.host.ShadowGZBridgeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Launches the main activity as the host does, with the natives registered, and closes it after
 * each test so that no static activity is left behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ActivityController<GZBridgeFullscreenActivity> controller;
    protected GZBridgeFullscreenActivity activity;

    @Before
    public void launchApp() {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the folders of the first process it served; each test has new ones
        ((Map<?, ?>) QtBugFixUtils.getStaticFieldValue("androidx.core.content.FileProvider", "sCache")).clear();
        ShadowGZBridgeService.reset();
        GZBridgeService.registerNatives();
        controller = Robolectric.buildActivity(GZBridgeFullscreenActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeApp() throws InterruptedException {
        // the toast queue only moves on while an activity is there
        ToastQueue toasts = (ToastQueue) QtBugFixUtils.getStaticFieldValue(
                GZBridgeFullscreenActivity.class.getName(), "TOAST_QUEUE");
        await(() -> !toasts.isShowing());
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected static List<String> calls() {
        return ShadowGZBridgeService.calls();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by ms. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until done holds; the app hands some work to other threads. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; calls: " + calls());
            Thread.sleep(20);
            idle();
        }
    }

    /** A red PNG of the given size in the cache folder. */
    protected File redPng(String name, int width, int height) throws IOException {
        File file = new File(app.getCacheDir(), name);
        Bitmap red = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    protected List<String> shownToasts() {
        return shadowOf(app).getShownToasts().stream().map(t -> ((TextView) t.getView()
                .findViewById(R.id.toastTextView)).getText().toString()).collect(Collectors.toList());
    }

    protected static String latestToastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTextView))
                .getText().toString();
    }
}
