/*
 * Hosts the Qt content inside a wrapper layout and exposes the live instance through static
 * methods, so other code can reach window sizes, bar colours, brightness, toasts, sounds, alarms,
 * vibration, permissions and file paths. initApp stores the instance in a static field and hands
 * it, with the main-thread handler, to the utility classes. onDestroy clears all of these again,
 * and most static helpers return early while the field is null. Window sizes are cached by
 * flushSizes, refreshed 100 ms after inset, configuration, multi-window and resume events, and
 * served as JSON by getDeviceSizes. Each lifecycle callback reports its name to GZBridgeService
 * before calling super.
 */
package cn.wellalin.gzapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;

import com.anggrayudi.storage.SimpleStorageHelper;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.qtproject.qt.android.QtNative;
import org.qtproject.qt.android.bindings.QtActivity;

public class GZBridgeFullscreenActivity extends QtActivity {
    private final static String LOG_TAG = "GZBridgeFullscreenActivity";

    /**
     * The one live instance, set first thing in initApp and nulled in onDestroy; static helpers
     * read it, and posted runnables check it again because the instance can be destroyed between
     * posting and running.
     */
    private static GZBridgeFullscreenActivity activity;
    private static boolean couldGoBackground = true;
    /**
     * Pending toast messages; it is only touched inside runnables run on the UI thread, so pushes
     * and polls do not race.
     */
    private static final ToastQueue TOAST_QUEUE = new ToastQueue();
    /**
     * Becomes true once onMainLoaded is called and is never reset afterwards.
     */
    private static boolean loaded = false;
    /**
     * Cached by flushSizes and only read back through getDeviceSizes and the two height getters,
     * so these values can lag the real window until the next refresh.
     */
    private static int windowWidth, windowHeight, statusBarHeight, navBarHeight;
    /**
     * The last colour strings that passed Color.parseColor; they are reapplied with force after
     * resume, rotation or leaving multi-window mode, because those events can reset the bars.
     */
    private static String lastStatusColor, lastNavColor;

    /**
     * Created in onCreate, so it posts to the main looper; every 100 ms delayed refresh and the
     * hideApp move go through it.
     */
    private Handler handler;

    private static Typeface materialDesignIconsTypeface;

    /**
     * Dereferences the static instance directly, so callers must only use it between initApp and
     * onDestroy.
     */
    public static Handler getHandler() {
        return activity.handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w(LOG_TAG, "before onCreate...");
        super.onCreate(savedInstanceState);

        // The handler has to exist before initApp, which passes it on to each utility class.
        handler = new Handler();
        initApp();

        // Each inset change schedules a size refresh 100 ms later and then lets the default inset
        // handling run; a null insets object is passed back unchanged as null.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {
            handler.postDelayed(() -> {
                try {
                    flushSizes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 100);
            return windowInsets == null ? null : ViewCompat.onApplyWindowInsets(v, windowInsets);
        });

        // Files shared with the launch intent are handed to the share receiver; later intents
        // arrive through onNewIntent.
        Intent intent = getIntent();
        if (intent != null) {
            ZipFileShareReceiver.handleReceivedFiles(this, intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so any later getIntent call sees this newest intent rather
        // than the launch one.
        setIntent(intent);//必须设置一下
        ZipFileShareReceiver.handleReceivedFiles(this, intent);
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Marks the main side as loaded and, only when an instance exists, asks the share receiver to
     * process files that arrived before loading finished.
     */
    public static void onMainLoaded() {
        loaded = true;
        if(activity != null) {
            ZipFileShareReceiver.handleReceivedFilesBeforeLoad();
        }
    }

    /**
     * The static reference is set before anything else so that the utility classes and later
     * static calls find it. Sizes and bar layout are computed once here, before the first inset
     * callback arrives, and the bridge service is started last.
     */
    private void initApp() {
        activity = this;
        initSimpleStorage();
        BaseUtils.setActivity(this, handler);
        ThirdUtils.setActivity(this, handler);
        UIUtils.setActivity(this, handler);
        QtBugFixUtils.setActivity(this, handler);

        flushSizes();
        updateStatusBarAndNavBar();

        startService(new Intent(this, GZBridgeService.class));
    }

    /**
     * Inflates qt_wrapper_activity without a parent and places the view Qt supplies inside its
     * contentWrapper with Qt's own layout params, so the wrapper, not the Qt view, becomes the
     * window content.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        Log.i(LOG_TAG, "*************setContentView: " + view);

        final LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.qt_wrapper_activity, null);
        ViewGroup contentView = rootView.findViewById(R.id.contentWrapper);

        contentView.addView(view, params);
        super.setContentView(rootView);
    }

    /**
     * Multi-window mode is treated like landscape, so UIUtils receives true only in portrait
     * full-screen; any exception is printed and ignored.
     */
    private void updateStatusBarAndNavBar() {
        try {
            boolean landscape = UIUtils.isInMultiWindowMode(this) || UIUtils.isLandscape(this);
            UIUtils.updateContentUnderStatusBarForQtActivity(getWindow(), !landscape);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the app area and the top and bottom insets into the static cache, then tells the
     * service that sizes may have changed.
     */
    private void flushSizes() {
        UIUtils.AppAreaInfo appAreaInfo = UIUtils.getAppAreaInfo(this);
        windowWidth = appAreaInfo.appWidth;
        windowHeight = appAreaInfo.appHeight;
        statusBarHeight = appAreaInfo.insetTop;
        navBarHeight = appAreaInfo.insetBottom;
        GZBridgeService.deviceSizesMayChanged();
    }

    /**
     * Landscape is checked live while the sizes come from the cache. Example: portrait 1080×2340
     * with insets 80 and 48 gives
     * {"windowWidth":1080,"windowHeight":2340,"statusBarHeight":80,"navBarHeight":48,"landscape":false};
     * in landscape navBarHeight is sent as 0. Any failure returns "{}".
     */
    public static String getDeviceSizes() {
        String res = "{}";
        try {
            boolean landscape = UIUtils.isLandscape(activity);
            JSONObject json = new JSONObject();
            json.put("windowWidth", windowWidth);
            json.put("windowHeight", windowHeight);
            json.put("statusBarHeight", getStatusBarHeight());
            json.put("navBarHeight", landscape ? 0 : getNavBarHeight());
            json.put("landscape", landscape);
            res = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static int getStatusBarHeight () {
        return statusBarHeight;
    }
    public static int getNavBarHeight () {
        return navBarHeight;
    }

    /**
     * The bar layout is updated at once, while sizes and colours wait 100 ms, matching the other
     * refresh paths.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(LOG_TAG, "*************onConfigurationChanged");
        updateStatusBarAndNavBar();

        handler.postDelayed(() -> {
            try {
                flushSizes();
                //刷新一下状态栏和底栏颜色
                setBarLightModeByColor(lastStatusColor, lastNavColor, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 100);
    }

    /**
     * Sizes are refreshed on both transitions, but colours are reapplied only when leaving
     * multi-window mode.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Log.i(LOG_TAG, "*************onMultiWindowModeChanged");
        handler.postDelayed(() -> {
            try {
                flushSizes();
                if(!isInMultiWindowMode) {
                    //刷新一下状态栏和底栏颜色
                    setBarLightModeByColor(lastStatusColor, lastNavColor, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 100);
    }

    @Override
    public void finish() {
        super.finish();
    }

    public static void setBarLightModeByColor(String statusColor, String navColor) {
        setBarLightModeByColor(statusColor, navColor, false);
    }
    /**
     * Runs on the UI thread. A non-null colour replaces the remembered one only if it differs or
     * force is set, and a null colour keeps the previous one, which is then applied again.
     * Example: ("#FFFFFF", null) stores and applies white to the status bar and reapplies the old
     * nav colour, if any. An invalid status string makes parseColor throw before anything is
     * stored, and the catch then skips the nav bar too.
     */
    public static void setBarLightModeByColor(final String statusColor, final String navColor, final boolean force) {
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity == null) return;
                    try {
                        //设置状态栏颜色
                        if (statusColor != null) {
                            // With force set, an unchanged string is validated again before it is
                            // reapplied.
                            if (force || !statusColor.equals(lastStatusColor)) {
                                Color.parseColor(statusColor);//检测一下颜色合法性
                                lastStatusColor = statusColor;
                            }
                        }
                        if (lastStatusColor != null) {
                            UIUtils.setStatusBarLightMode(activity.getWindow(), lastStatusColor);
                        }

                        //设置底栏颜色
                        if (navColor != null) {
                            if (force || !navColor.equals(lastNavColor)) {
                                Color.parseColor(navColor);//检测一下颜色合法性
                                lastNavColor = navColor;
                            }
                        }
                        if (lastNavColor != null) {
                            UIUtils.setNavBarLightMode(activity.getWindow(), lastNavColor);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * QtBugFixUtils.getSystemService runs on every lookup; needInvokeSuper then decides whether
     * its object or the normal platform service is returned.
     */
    @Override
    public Object getSystemService(String name) {
        Object st = QtBugFixUtils.getSystemService(name);
        return QtBugFixUtils.needInvokeSuper() ? super.getSystemService(name) : st;
    }

    /**
     * Every lifecycle callback in this class reports its state name to the service before calling
     * super.
     */
    @Override
    protected void onStart() {
        GZBridgeService.appStateChange("onStart");
        Log.w(LOG_TAG, "before onStart...");
        super.onStart();
    }

    @Override
    protected void onResume() {
        GZBridgeService.appStateChange("onResume");
        Log.w(LOG_TAG, "before onResume...");
        super.onResume();

        // A resume refreshes the bar layout, colours, screen-on state and sizes 100 ms later,
        // after the window is back.
        handler.postDelayed(() -> {
            try {
                if (activity != null) {
                    updateStatusBarAndNavBar();

                    //刷新一下状态栏和底栏颜色
                    setBarLightModeByColor(lastStatusColor, lastNavColor, true);

                    //重新检测屏幕常亮
                    UIUtils.flushScreenOn();

                    flushSizes();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 100);

        // The flag is set only when the all-files settings screen was opened. onActivityResult
        // runs before onResume and clears it after reporting on API 30+, so this branch reports
        // only if that result path did not.
        if(isRequestingFilePermission) {
            isRequestingFilePermission = false;
            noticeFilePermissionResult();
        }
    }

    /**
     * FLAG_KEEP_SCREEN_ON is removed while paused when UIUtils reports screen-on; onResume's
     * flushScreenOn evaluates it again.
     */
    @Override
    protected void onPause() {
        GZBridgeService.appStateChange("onPause");
        GZBridgeService.appPause();
        Log.w(LOG_TAG, "before onPause...");
        super.onPause();
        if(UIUtils.isScreenOn()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStop() {
        GZBridgeService.appStateChange("onStop");
        Log.w(LOG_TAG, "before onStop...");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        GZBridgeService.appStateChange("onRestart");
        Log.w(LOG_TAG, "before onRestart...");
        super.onRestart();
    }

    /**
     * Starts a fresh instance with CLEAR_TOP and then kills this process, exiting with status 1;
     * with no live instance it only logs.
     */
    public static void tryRestartApp() {
        if(activity != null) {
            Log.w(LOG_TAG, "try restart app...");
            Intent intent = new Intent(activity, GZBridgeFullscreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            Log.w(LOG_TAG, "stop current...");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } else {
            Log.w(LOG_TAG, "activity is null when try restart app");
        }
    }

    /**
     * finish is only posted to the UI thread, while the Qt exit, process kill and System.exit(0)
     * run at once on the calling thread.
     */
    public static void exitApp() {
        if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
        QtNative.exitForApp();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * moveTaskToBack(true) sends the whole task to the background after 100 ms, whether or not
     * this activity is the task root.
     */
    public static void hideApp() {
        if (activity != null) {
            activity.handler.postDelayed(new Runnable(){
                public void run() {
                    if(activity == null) return;
                    activity.moveTaskToBack(true);
                }
            }, 100);
        }
    }

    /**
     * Service, native registrations and receivers are torn down and every static reference is
     * cleared before super.onDestroy, so static calls made afterwards see null and return early.
     */
    @Override
    protected void onDestroy() {
        GZBridgeService.appStateChange("onDestroy");

        stopService(new Intent(this, GZBridgeService.class));

        GZBridgeService.unregisterNatives();
        ThirdUtils.unregWx();
        QtBugFixUtils.unregBroadcastReceiver();

        activity = null;
        BaseUtils.setActivity(null, null);
        ThirdUtils.setActivity(null, null);
        UIUtils.setActivity(null, null);
        QtBugFixUtils.setActivity(null, null);

        Log.w(LOG_TAG, "before onDestroy...");
        super.onDestroy();
        Log.w(LOG_TAG, "after onDestroy.");
    }

    public static void setCouldGoBackground(boolean could) {
        couldGoBackground = could;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Parts are joined with no separator, and the ABIs appear in list form, for example
     * "[arm64-v8a, armeabi-v7a]", between board and manufacturer.
     */
    public static String getAndroidDeviceText() {
        return Build.BOARD +
                Arrays.deepToString(Build.SUPPORTED_ABIS) +
                Build.MANUFACTURER + Build.BRAND +
                Build.MODEL + Build.PRODUCT +
                Build.HARDWARE;
    }

    //没有操作系统版本和sdk版本
    public static String getSysInfo() {
        // Returns null if building the JSON fails.
        try {
            JSONObject json = new JSONObject();
            json.put("board", Build.BOARD);
            json.put("abis", Arrays.deepToString(Build.SUPPORTED_ABIS));
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("brand", Build.BRAND);
            json.put("product", Build.PRODUCT);
            json.put("model", Build.MODEL);
            json.put("hardware", Build.HARDWARE);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static void keepScreenOn(boolean on) {
        UIUtils.setScreenOn(on);
    }

    //获取屏幕亮度值：0~255之间
    public static int getAppScreenBrightness() {
        // Reads the system-wide SCREEN_BRIGHTNESS setting, not the window override written by
        // setAppScreenBrightness; it returns -1 with no instance or when the read fails.
        if (activity != null) {
            try {
                return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    //调节App亮度，非系统亮度 brightness: 0~255之间，-1为自动，超出范围的值截取到0~255
    public static void setAppScreenBrightness(final int brightness) {
        if(activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity == null) return;
                try {
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams localLayoutParams = window.getAttributes();
                    // Only this window's brightness changes. Examples: 128 gives 128/255 ≈ 0.502,
                    // 300 clamps to 1.0, -5 clamps to 0, and -1 sets the override to -1, which
                    // lets the window follow the system brightness.
                    if(brightness == -1) {
                        // 自动调节模式
                        localLayoutParams.screenBrightness = -1;
                    } else {
                        //0~255之间
                        int temp = brightness;
                        if (temp < 0) temp = 0;
                        else if (temp > 255) temp = 255;
                        localLayoutParams.screenBrightness = temp / 255f;
                    }
                    window.setAttributes(localLayoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every message is queued on the UI thread, but the display chain is started only when the
     * queue reports nothing showing, so messages appear one after another.
     */
    public static void toast(final String text, final int duration) {
        if(activity == null) {
            Log.w(LOG_TAG, "activity is null!");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TOAST_QUEUE.push(text, duration);
                if(!TOAST_QUEUE.isShowing()) {
                    toastOne();
                }
            }
        });
    }

    /**
     * Polls one item; an empty queue ends the chain until toast starts it again.
     */
    private static void toastOne() {
        ToastQueue.Item item = TOAST_QUEUE.poll();
        if(item != null) {
            CustomerToast.Maker t = CustomerToast.maker(activity)
                    .setColor(Color.WHITE, 0xDD000000);
            showMyToast(t.makeText(item.text, Toast.LENGTH_LONG), item.duration);
        }
    }

    /**
     * A Timer thread calls show every 3000 ms, starting at once, so the toast stays up longer than
     * LENGTH_LONG alone would keep it. A second timer fires after cnt ms, cancels both timers and
     * the toast, and moves to the next item on the UI thread. Example: cnt 7000 shows at 0, 3000
     * and 6000 ms and ends at 7000.
     */
    private static void showMyToast(final Toast toast, final int cnt) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, 3000);
        final Timer endTimer = new Timer();
        endTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
                endTimer.cancel();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastOne();
                        }
                    });
                }
            }
        }, cnt);
    }

    /**
     * Blocks whichever thread calls it; an interrupt is printed, and the remaining time is then
     * skipped.
     */
    public static void sleep(int ms) {
        try { Thread.sleep(ms); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Built with the instance; it receives activity results, permission results and saved state
     * from the overrides below.
     */
    private final SimpleStorageHelper storageHelper = new SimpleStorageHelper(this, REQUEST_CODE_SIMPLE_STORAGE_PERMISSION_DIALOG);
    /**
     * Request code of the all-files-access settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_ABOVE11_FILE_PERMISSION = 220917;
    private static final int REQUEST_CODE_SIMPLE_STORAGE_DOCUMENTS_PERMISSION = 25070601;
    private static final int REQUEST_CODE_SIMPLE_STORAGE_PERMISSION_DIALOG = 25070602;

    private void initSimpleStorage() {
        storageHelper.setOnStorageAccessGranted(new Function2<Integer, DocumentFile, Unit>() {
            @Override
            public Unit invoke(Integer requestCode, DocumentFile documentFile) {
                return null;
            }
        });
    }

    /**
     * True while the all-files settings screen is open; cleared by whichever of onActivityResult
     * or onResume reports first.
     */
    private static boolean isRequestingFilePermission = false;
    /**
     * Sends "grant" or "no" according to the current all-files-access state, whatever the settings
     * screen returned.
     */
    private void noticeFilePermissionResult() {
        if (Environment.isExternalStorageManager()) {
            GZBridgeService.noticeEvent("filePermission", 0, "grant", "");
        } else {
            GZBridgeService.noticeEvent("filePermission", 0, "no", "");
        }
    }

    /**
     * The storage helper sees every result first. The file-permission check ignores resultCode
     * because it reads the state directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        storageHelper.getStorage().onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_ABOVE11_FILE_PERMISSION) {
            if(isAbove11()) {
                isRequestingFilePermission = false;
                noticeFilePermissionResult();
            }
        }

        // Other results are dispatched only when RESULT_OK and data are present; the numeric codes
        // are matched as literals.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == Constants.REQUEST_CODE_SCAN_ONE) {// 扫描二维码回调
                ThirdUtils.handleScanResult(data);
            }
            else if (requestCode == 220910) {
                UIUtils.handleChooseQRCodeImageResult(data);
            }
            else if (requestCode == 2209101) {
                UIUtils.handleChooseImageResult(data);
            }
            else if (requestCode == BaseUtils.REQUEST_CODE_CHOOSE_INOTE_PDF) {
                BaseUtils.handleChooseInotePdfResult(data);
            }
        }
    }

    /**
     * The helper's state is written before super saves the bundle, and restored after super has
     * restored it.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        storageHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        storageHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        storageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens the settings page for one permission through XXPermissions.
     */
    public static void startPermissionActivity(String permission) {
        XXPermissions.startPermissionActivity(activity, new String[] {permission});
    }

    public static boolean isAbove11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Below API 30 it always returns false and sends no event. Otherwise it returns true and,
     * unless checkOnly, reports "grant" when access is held; when access is missing it opens the
     * settings screen, sets the pending flag, reports "setting" and returns false.
     */
    public static boolean requestFilePermissionAbove11(boolean checkOnly) {
        if(isAbove11()) {
            if(activity == null) return false;
            if(Environment.isExternalStorageManager()) {
                if(!checkOnly) GZBridgeService.noticeEvent("filePermission", 0, "grant", "");
                return true;
            } else {
                if(!checkOnly) {
                    isRequestingFilePermission = true;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, REQUEST_CODE_ABOVE11_FILE_PERMISSION);

                    GZBridgeService.noticeEvent("filePermission", 0, "setting", "");
                }
                return false;
            }
        }
        return false;
    }

    private static MySoundPool mySoundPool = null;
    /**
     * Example input {"sounds":["a.ogg","b.ogg"]} yields paths ["a.ogg","b.ogg"]. Bad JSON throws
     * on the calling thread, while the pool itself is created and loaded on the UI thread, so
     * isSoundPoolCompleted stays false until that runnable has run.
     */
    public static void newSoundPool(String json) throws Exception {
        JSONArray arr = new JSONObject(json).getJSONArray("sounds");
        int cnt = arr.length();
        String[] filePaths = new String[cnt];
        for (int i = 0; i < cnt; i++) {
            filePaths[i] = arr.getString(i);
        }
        if(activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity == null) return;
                mySoundPool = new MySoundPool(activity.handler);
                mySoundPool.load(filePaths);
            }
        });
    }
    public static boolean isSoundPoolCompleted() {
        return mySoundPool != null && mySoundPool.isLoadComplete();
    }
    /**
     * A volume of zero or below skips the call, so muted plays cost nothing.
     */
    public static void playSoundPool(int i, float volume, float rate) {
        if(mySoundPool != null && volume > 0)
            mySoundPool.play(i, volume, rate);
    }
    /**
     * The field is cleared before release, so play and completion checks stop using the pool even
     * if release throws.
     */
    public static void releaseSoundPool() {
        if(mySoundPool != null) {
            MySoundPool sp = mySoundPool;
            mySoundPool = null;
            try {
                sp.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only one alarm is tracked at a time; scheduling again cancels the previous one first.
     */
    private static PendingIntent lastAlarmPendingIntent = null;
    public static void scheduleAlarmAt(long triggerAtMillis, String type, String extraInfo) {
        if(activity == null) return;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        if(lastAlarmPendingIntent != null) {
            alarmManager.cancel(lastAlarmPendingIntent);
            lastAlarmPendingIntent = null;
        }

        Intent intent = new Intent(activity, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ACTION);
        intent.putExtra("type", type);
        intent.putExtra("extraInfo", extraInfo);
        // The same request code and action give back the earlier PendingIntent; FLAG_UPDATE_CURRENT
        // puts this call's type and extraInfo into it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, AlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // triggerAtMillis is wall-clock time in milliseconds; RTC_WAKEUP wakes the device, and
        // since API 19 set may deliver the alarm inexactly.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        lastAlarmPendingIntent = pendingIntent;
    }
    public static void removeScheduleAlarm() {
        if(activity == null) return;
        if(lastAlarmPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(lastAlarmPendingIntent);
            lastAlarmPendingIntent = null;
        }
    }

    public static void deleteCalendarEvent(String udid) {
        if(activity == null) return;
        SysCalendarUtils.deleteCalendarEvent(activity, udid);
    }
    public static boolean addCalendarEvent(String udid, String name, long startMillis, int duration) {
        if(activity == null) return false;
        return SysCalendarUtils.addCalendarEvent(activity, udid, name, startMillis, duration);
    }

    /**
     * Read by the fade thread once a second. playDefaultNoticeRing resets it to false, so a stop
     * takes effect only after playback starts, and concurrent rings share it.
     */
    private static boolean stoppedDefaultNoticeRing = false;
    public static void stopDefaultNoticeRing() {
        stoppedDefaultNoticeRing = true;
    }
    /**
     * Optionally vibrates, then plays the default alarm sound in a loop on the alarm stream, while
     * a daemon thread lowers the volume each second and finally stops and releases the player.
     */
    public static void playDefaultNoticeRing(boolean vibrator, boolean isShort) {
        if(activity == null) return;
        try {
            stoppedDefaultNoticeRing = false;
            if(vibrator) {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                if(isShort) {
                    // Patterns alternate off and on durations in ms (150 off, 256 on, and so on),
                    // and a repeat index of -1 plays them once.
                    v.vibrate(new long[]{150, 256, 150, 256}, -1);
                } else {
                    v.vibrate(new long[]{200, 256, 190, 256, 160, 256, 120, 256}, -1);
                }
            }

            Uri ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            final MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(activity, ringToneUri);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);

            mediaPlayer.prepare();
            mediaPlayer.start();

            Thread th = new Thread() {
                public void run() {
                    try {
                        int times = isShort ? 10 : 20;//约10秒或20秒
                        for (int i = 0; i < times; i++) {
                            if (activity != null && mediaPlayer.isPlaying() && !stoppedDefaultNoticeRing) {
                                Thread.sleep(1000);

                                // Example with isShort: times is 10, so i=0 gives 1.0, i=5 gives
                                // 0.5, i=8 gives 0.2, and i=9 gives 0.1, which is raised to 0.2.
                                float vv = 1f - (float) i / times;
                                if(vv < 0.2f) vv = 0.2f;//最小不要低于0.2，因为可能用户不会戴耳机，声音太小听不到
                                mediaPlayer.setVolume(vv, vv);
                            } else {
                                break;
                            }
                        }
                        // Reached after the last step or an early break (no instance, not playing,
                        // or stop flag); release in finally runs even when stop throws.
                        mediaPlayer.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mediaPlayer.release();
                    }
                }
            };
            // As a daemon the fade thread does not keep the JVM alive.
            th.setDaemon(true);
            th.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Light: 100 ms wait then 100 ms vibration; otherwise 150 ms wait then 256 ms.
     */
    public static void doVibrator(boolean light) {
        if(activity == null) return;
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if(light) {
                v.vibrate(new long[]{100, 100}, -1);
            } else {
                v.vibrate(new long[]{150, 256}, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All four arguments are passed unchanged as extras under their own names.
     */
    public static void openWebView(String title, String url, boolean tchangable, boolean bclose) {
        if(activity != null) {
            Intent intent = new Intent(activity, WebViewActivityActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            intent.putExtra("tchangable", tchangable);
            intent.putExtra("bclose", bclose);
            activity.startActivity(intent);
        }
    }

    /**
     * createFromFile takes a file path; the typeface stays null until this is called and is
     * replaced on each call.
     */
    public static void loadMaterialDesignIcons(String fontUrl) {
        materialDesignIconsTypeface = Typeface.createFromFile(fontUrl);
    }

    public static Typeface getMaterialDesignIconsTypeface() {
        return materialDesignIconsTypeface;
    }

    public static boolean requestDocumentsDirPermission(boolean checkOnly) {
        return true;
    }

    /**
     * Returns the shared external storage root when it is mounted or not removable, and ""
     * otherwise or with no instance.
     */
    public static String getFilesDirPath() {
        String path = null;
        if(activity != null) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                    !Environment.isExternalStorageRemovable()) {
                path = Environment.getExternalStorageDirectory().getPath();
            }
        }
        return path == null ? "" : path;
    }

    /**
     * Uses the app-specific Documents folder, creating it if missing; returns "" when it is
     * unavailable or could not be created.
     */
    public static String getDocumentsDirPath() {
        String path = null;
        if(activity != null) {
            File f = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (f != null && !f.exists()) {
                f.mkdirs();
            }
            if (f != null && f.exists()) {
                path = f.getPath();
            }
        }
        return path == null ? "" : path;
    }


    //这个目录是私有的
    public static String getAppDataDirPath() {
        // Prefers the app-specific external files folder and falls back to internal storage; it
        // returns null only with no instance.
        String res = null;
        if(activity != null) {
            File d = activity.getExternalFilesDir(null);
            if(d != null)
                res = d.getPath();
            if(res == null)
                res = activity.getFilesDir().getPath();
        }
        return res;
    }

    //获取缓存目录
    public static String getAppCacheDir() {
        // External cache first, then internal cache; null with no instance.
        if(activity != null) {
            File cacheDir = activity.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = activity.getCacheDir();
            }
            if (cacheDir != null)
                return cacheDir.getAbsolutePath();
        }
        return null;
    }



    /**
     * Takes the text after the last dot. "photo.jpg" gives "jpg" and "a.tar.gz" gives "gz", while
     * ".hidden" (dot at index 0), "name." and a name with no dot give null.
     */
    public static String getFileExtension(Uri uri) {
        String fileName = getFileNameFromUri(uri);
        if (fileName != null) {
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
                return fileName.substring(dotIndex + 1);
            }
        }
        return null;
    }

    /**
     * Content URIs are queried for DISPLAY_NAME through the static instance's resolver, file URIs
     * use the last path segment, and any other scheme gives null.
     */
    public static String getFileNameFromUri(Uri uri) {
        String fileName = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = activity.getContentResolver()
                    .query(uri, new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        fileName = cursor.getString(nameIndex);
                    }
                }
            }
        } else if ("file".equals(uri.getScheme())) {
            fileName = uri.getLastPathSegment();
        }
        return fileName;
    }

    /**
     * Uses the caller's context, not the static instance; it returns 0 when there is no row or no
     * SIZE column, and the cursor is closed in finally.
     */
    public static long getFileSizeFromUri(Context context, Uri uri) {
        long fileSize = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex != -1) {
                    fileSize = cursor.getLong(sizeIndex);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileSize;
    }

    //将文件从uri复制到硬盘
    public static boolean copyUriFileToFile(String uri, String outPath) {
        if(activity != null) {
            try (InputStream inStream = uri.startsWith("content://") ?
                     activity.getContentResolver().openInputStream(Uri.parse(uri)) :
                     new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri);
                 OutputStream outStream = new FileOutputStream(outPath)
            ) {
                // Copies in 2048-byte chunks until read returns -1; FileOutputStream truncates an
                // existing outPath first.
                byte[] buffer = new byte[2048];
                int length;
                while ((length = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, length);
                }
                outStream.flush();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void onSplashHide() {
    }
}
