/*
 * Stand-in for the app's native (Qt/C++) library, which implements GZBridgeService's native
 * methods: a Robolectric shadow, set for every run in robolectric.properties. Each call is logged
 * and kept in order. onCheckWebviewUrl accepts a URL that starts with one of the prefixes in the
 * system property gzapp.trustedUrls (comma-separated).
 */
package cn.wellalin.gzapp.host;

import android.util.Log;

import cn.wellalin.gzapp.GZBridgeService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Every shadowed native method passes its arguments to record, which writes them as name(a, b)
 * into one shared list under the class lock, since calls can arrive from other threads such as
 * WechatAuth's token thread. calls() hands out a copy, and reset() empties the list between tests.
 * With gzapp.trustedUrls unset or empty, every URL is refused.
 */
@Implements(GZBridgeService.class)
public class ShadowGZBridgeService extends ShadowService {
    public static final String TRUSTED_URLS = "gzapp.trustedUrls";
    private static final List<String> CALLS = new ArrayList<>();

    /** The calls that reached native so far, each as name(arguments). */
    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void reset() {
        CALLS.clear();
    }

    private static synchronized void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        CALLS.add(call.append(')').toString());
        Log.i("NativeLib", call.toString());
    }

    @Implementation
    protected static void onScreenLock(int e) {
        record("onScreenLock", e);
    }

    @Implementation
    protected static void onCallStateChanged(int e) {
        record("onCallStateChanged", e);
    }

    @Implementation
    protected static void onAppPause() {
        record("onAppPause");
    }

    @Implementation
    protected static void onDecodedQRCode(String qrCode) {
        record("onDecodedQRCode", qrCode);
    }

    @Implementation
    protected static void onQRCodeReceived(String qrCode) {
        record("onQRCodeReceived", qrCode);
    }

    @Implementation
    protected static void onZipFileReceived(String zipFile) {
        record("onZipFileReceived", zipFile);
    }

    @Implementation
    protected static void onCleanBaseData() {
        record("onCleanBaseData");
    }

    @Implementation
    protected static void onFlushActiveOrder() {
        record("onFlushActiveOrder");
    }

    @Implementation
    protected static void onFlushWeixinLoginUser(String userId, String userName) {
        record("onFlushWeixinLoginUser", userId, userName);
    }

    @Implementation
    protected static void onWeixinLoginCancelOrFailed(boolean isCancel) {
        record("onWeixinLoginCancelOrFailed", isCancel);
    }

    @Implementation
    protected static void onScheduleAlarmNotice(String title, String alarmTime) {
        record("onScheduleAlarmNotice", title, alarmTime);
    }

    @Implementation
    protected static void onAppStateChange(String state) {
        record("onAppStateChange", state);
    }

    @Implementation
    protected static void onDeviceSizesMayChanged() {
        record("onDeviceSizesMayChanged");
    }

    @Implementation
    protected static void onNoticeEvent(String uuid, long time, String title, String msg) {
        record("onNoticeEvent", uuid, time, title, msg);
    }

    @Implementation
    protected static boolean onCheckWebviewUrl(String url) {
        record("onCheckWebviewUrl", url);
        for (String prefix : System.getProperty(TRUSTED_URLS, "").split(",")) {
            if (!prefix.isEmpty() && url != null && url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
