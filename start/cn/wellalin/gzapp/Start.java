/*
 * The app's start: the Android host (Robolectric, with the stand-ins of stubs/) launches
 * GZBridgeFullscreenActivity and runs the GZBridgeService it starts; as the native library does,
 * it registers the natives and reports the main screen loaded. Given -Dstart.file and
 * -Dstart.mime, it launches with a share intent for that file. It prints the screen's view tree
 * and each call that reached native.
 *
 *   mvn -q test -Dtest=Start [-Dstart.file=PATH -Dstart.mime=TYPE]
 */
package cn.wellalin.gzapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.wellalin.gzapp.host.CalendarProvider;
import cn.wellalin.gzapp.host.ShadowGZBridgeService;
import cn.wellalin.gzapp.host.WeChatTokenServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        WeChatTokenServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, GZBridgeFullscreenActivity.class);
        String file = System.getProperty("start.file", "");
        if (file.isEmpty()) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            // The sending app shares the file through its content provider, here the app's own.
            File shared = new File(app.getCacheDir(), new File(file).getName());
            Files.copy(new File(file).toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
            intent.setAction(Intent.ACTION_SEND)
                    .setType(System.getProperty("start.mime", "application/octet-stream"))
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", shared));
        }

        // Qt loads the native library, which registers its natives, in the activity's onCreate.
        GZBridgeService.registerNatives();
        ActivityController<GZBridgeFullscreenActivity> controller =
                Robolectric.buildActivity(GZBridgeFullscreenActivity.class, intent).create();
        Robolectric.buildService(GZBridgeService.class, shadowOf(app).getNextStartedService()).create();
        controller.start().postCreate(null).resume().visible();
        GZBridgeFullscreenActivity.onMainLoaded();
        // A shared file is handled on a worker thread, which posts back to the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("== screen");
        print(controller.get().getWindow().getDecorView(), "");
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ((TextView) ShadowToast.getLatestToast().getView()
                    .findViewById(R.id.toastTextView)).getText());
        }
        System.out.println("== calls at native");
        for (String call : ShadowGZBridgeService.calls()) {
            System.out.println(call);
        }
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getName() + id);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
