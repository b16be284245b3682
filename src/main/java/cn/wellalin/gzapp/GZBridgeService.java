/*
 * Passes Android events to native code through static native methods, each called only while the
 * static hasReg flag is set by registerNatives and cleared by unregisterNatives. While the service
 * runs, it listens for screen-on, screen-off and user-present broadcasts and reports them as codes
 * 0, 1 and 2. Every other event enters through a static forwarder. The forwarder calls its native
 * counterpart, or logs a warning and drops the event when natives are not registered. A second
 * static flag records that the privacy policies were read; readPolicies sets it and then runs the
 * deferred Qt setup in QtBugFixUtils.
 */
package cn.wellalin.gzapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

// 与原生平台的通信 service，每次回调前需要保证 native call is reged
public class GZBridgeService extends Service {
    /**
     * Read by QtBugFixUtils through isReadPolicies to hold back clipboard access until
     * readPolicies sets it.
     */
    private static boolean hasReadPolicies = false;

    /**
     * Gates every native call: while false, the forwarders log a warning and return, and the
     * screen receiver ignores broadcasts silently.
     */
    private static boolean hasReg = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the unregister in onDestroy, so the receiver lives exactly as long as the
        // service instance.
        registerScreenReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterScreenReceiver();
    }

    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(this.screenReceiver, intentFilter);
    }

    private void unregisterScreenReceiver() {
        unregisterReceiver(this.screenReceiver);
    }

    /**
     * Receives 0 for screen on, 1 for screen off and 2 for user present (the keyguard was
     * dismissed).
     */
    private static native void onScreenLock(int e);

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving before registerNatives or after unregisterNatives are dropped
            // without logging.
            if (hasReg) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    GZBridgeService.onScreenLock(0);
                    return;
                }
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    GZBridgeService.onScreenLock(1);
                    return;
                }
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    GZBridgeService.onScreenLock(2);
                    return;
                }
            }
        }
    };

    // 标记用户已读取隐私条款，并执行此前推迟的初始化
    public static void readPolicies() {
        hasReadPolicies = true;
        Log.i("GZBridgeService", "readPolicies");
        // The flag is set before the deferred init runs, so any clipboard lookup made during that
        // init is no longer refused by QtBugFixUtils.getSystemService.
        QtBugFixUtils.initAfterReadPolicies();
    }

    // 标记原生方法已注册
    public static void registerNatives() {
        // From here on, the forwarders and the screen receiver call the native methods, which must
        // already be linked or the JVM throws UnsatisfiedLinkError.
        hasReg = true;
    }

    public static boolean isReadPolicies() {
        return hasReadPolicies;
    }

    static void unregisterNatives() {
        // Events after this are dropped instead of reaching native code.
        hasReg = false;
        Log.w("GZBridgeService", "native unreg!");
    }

    /**
     * The forwarders below share this shape: call the native method if registered, otherwise log a
     * warning. None of them queue events, so anything sent before registerNatives is lost.
     */
    static void callStateChanged(int e) {
        if (hasReg) GZBridgeService.onCallStateChanged(e);
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onCallStateChanged(int e);

    static void appPause() {
        if (hasReg) GZBridgeService.onAppPause();
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onAppPause();

    static void decodedQRCode(String qrCode) {
        if (hasReg) GZBridgeService.onDecodedQRCode(qrCode);
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onDecodedQRCode(String qrCode);

    static void receiveQRCode(String qrCode) {
        if (hasReg) GZBridgeService.onQRCodeReceived(qrCode);
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onQRCodeReceived(String qrCode);

    static void receiveZipFile(String zipFile) {
        if (hasReg) GZBridgeService.onZipFileReceived(zipFile);
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onZipFileReceived(String zipFile);

    static void whenCleanBaseData() {
        if (hasReg) GZBridgeService.onCleanBaseData();
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onCleanBaseData();

    public static void flushActiveOrder() {
        if (hasReg) GZBridgeService.onFlushActiveOrder();
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onFlushActiveOrder();

    public static void flushWeixinLoginUser(String userId, String userName) {
        if (hasReg) GZBridgeService.onFlushWeixinLoginUser(userId, userName);
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onFlushWeixinLoginUser(String userId, String userName);

    public static void weixinLoginCancelOrFailed(boolean isCancel) {
        if (hasReg) GZBridgeService.onWeixinLoginCancelOrFailed(isCancel);
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onWeixinLoginCancelOrFailed(boolean isCancel);

    static void scheduleAlarmNotice(String title, String alarmTime) {
        if (hasReg) GZBridgeService.onScheduleAlarmNotice(title, alarmTime);
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onScheduleAlarmNotice(String title, String alarmTime);

    static void appStateChange(String state) {
        if (hasReg) GZBridgeService.onAppStateChange(state);
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onAppStateChange(String state);

    static void deviceSizesMayChanged() {
        if (hasReg) GZBridgeService.onDeviceSizesMayChanged();
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onDeviceSizesMayChanged();

    static void noticeEvent(String uuid, long time, String title, String msg) {
        if (hasReg) GZBridgeService.onNoticeEvent(uuid, time, title, msg);
        else Log.w("GZBridgeService", "native not reg!!!");
    }
    private static native void onNoticeEvent(String uuid, long time, String title, String msg);

    static boolean checkWebviewUrl(String url) {
        // The native verdict is returned only when registered; without registration every URL
        // check yields false.
        if (hasReg) return GZBridgeService.onCheckWebviewUrl(url);
        else Log.w("GZBridgeService", "native not reg!!!");
        return false;
    }
    private static native boolean onCheckWebviewUrl(String url);

}
