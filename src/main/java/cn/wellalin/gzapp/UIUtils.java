package cn.wellalin.gzapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Window and screen helpers. Like the other utils, it keeps the activity and handler given to
 * setActivity; keepScreenOn's state is applied to that activity's window.
 */
public class UIUtils {
    private static Activity activity;
    private static Handler handler;
    private static boolean screenOn = false;

    static void setActivity(Activity thisActivity, Handler h) {
        activity = thisActivity;
        handler = h;
    }

    public static class AppAreaInfo {
        public int appWidth, appHeight, insetTop, insetBottom;
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        return activity.isInMultiWindowMode();
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The app window's size, with the status bar height on top and the navigation bar height at
     * the bottom. Insets are 0 until the window has them.
     */
    public static AppAreaInfo getAppAreaInfo(Activity activity) {
        AppAreaInfo info = new AppAreaInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            info.appWidth = bounds.width();
            info.appHeight = bounds.height();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            info.appWidth = dm.widthPixels;
            info.appHeight = dm.heightPixels;
        }
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        if (insets != null) {
            info.insetTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            info.insetBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        }
        return info;
    }

    /**
     * true lays the content under the status bar, false keeps it below the bar.
     */
    public static void updateContentUnderStatusBarForQtActivity(Window window, boolean underStatusBar) {
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(underStatusBar ? flags | layoutFlags : flags & ~layoutFlags);
    }

    public static void setStatusBarLightMode(Window window, String color) {
        int c = Color.parseColor(color);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(c);
        setLightIcons(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, c);
    }

    public static void setNavBarLightMode(Window window, String color) {
        int c = Color.parseColor(color);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(c);
        setLightIcons(window, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, c);
    }

    /**
     * The light-bar flag gives dark icons, for a light bar colour.
     */
    private static void setLightIcons(Window window, int lightFlag, int color) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        boolean light = ColorUtils.calculateLuminance(color) > 0.5;
        decor.setSystemUiVisibility(light ? flags | lightFlag : flags & ~lightFlag);
    }

    public static void setScreenOn(boolean on) {
        screenOn = on;
        flushScreenOn();
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    /**
     * Applies keepScreenOn's state to the activity's window, on its UI thread.
     */
    public static void flushScreenOn() {
        final Activity a = activity;
        if (a == null) return;
        a.runOnUiThread(() -> {
            if (screenOn) {
                a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void toFullscreen(Window window, boolean full) {
        if (full) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * A QR code image picked by the user reaches native the way a shared image does.
     */
    public static void handleChooseQRCodeImageResult(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            GZBridgeService.receiveQRCode(uri.toString());
        }
    }

    /**
     * Reports the picked images as {"imageUris": [...]} through chooseImage; a result without an
     * image sends nothing.
     */
    public static void handleChooseImageResult(Intent intent) {
        JSONArray uris = new JSONArray();
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.put(clip.getItemAt(i).getUri().toString());
            }
        } else if (intent.getData() != null) {
            uris.put(intent.getData().toString());
        }
        if (uris.length() > 0) {
            try {
                JSONObject json = new JSONObject();
                json.put("imageUris", uris);
                GZBridgeService.noticeEvent("chooseImage", 0L, "success", json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
