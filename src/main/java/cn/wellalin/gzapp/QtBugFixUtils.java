/*
 * Works around Qt for Android behaviour through reflection on Qt's classes and by filtering
 * system-service lookups. setActivity stores the activity that receiver removal and the deferred
 * init act on, so it has to run first. getSystemService always returns null but leaves a
 * per-thread flag, read by needInvokeSuper, telling the caller whether to fall back to the normal
 * lookup. The accessibility service is withheld from Qt's accessibility delegate, and the
 * clipboard is withheld until policies are read. initAfterReadPolicies, run from
 * GZBridgeService.readPolicies, then performs the clipboard and multimedia setup that was held
 * back; reflection failures are logged and swallowed.
 */
package cn.wellalin.gzapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class QtBugFixUtils {
    private final static String LOG_TAG = "QtBugFixUtils";
    /**
     * Set once a clipboard lookup has been passed on to the normal service; initAfterReadPolicies
     * then skips registering Qt's clipboard manager.
     */
    private static boolean hasReturnCLIPBOARD_SERVICE = false;

    /**
     * Per thread, so needInvokeSuper reports the decision of the latest getSystemService call made
     * on the calling thread only.
     */
    private final static ThreadLocal<Boolean> invokeSuper = new ThreadLocal<Boolean>();
    private static Activity activity;
    private static Handler handler;

    static void setActivity(Activity main, Handler mainHandler) {
        activity = main;
        handler = mainHandler;
    }

    private static void unregOfStaticField(String clsName, String staticFieldName) {
        try {
            @SuppressWarnings("unchecked")
            BroadcastReceiver broadcastReceiver = (BroadcastReceiver) getStaticFieldValue(clsName, staticFieldName);
            // A null value, whether the field holds nothing or the lookup failed, means there is
            // nothing to unregister.
            if (null != broadcastReceiver)
                activity.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Drops the receiver that Qt Multimedia registers on the activity and keeps in a static field,
     * so it does not outlive the activity.
     */
    public static void unregBroadcastReceiver() {
        unregOfStaticField("org.qtproject.qt.android.multimedia.QtAudioDeviceManager", "m_audioDevicesReceiver");
    }

    private static void invokeStaticMethod(String clsName, String methodName) {
        try {
            @SuppressWarnings("unchecked")
            Class cls = Class.forName(clsName);

            // getDeclaredMethod finds only a no-argument method declared on that class itself,
            // private ones included; setAccessible allows the call and the null receiver makes it
            // static.
            Method method = cls.getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    public static Object getStaticFieldValue(String clsName, String staticFieldName) {
        try {
            @SuppressWarnings("unchecked")
            Class cls = Class.forName(clsName);

            Field clsField = cls.getDeclaredField(staticFieldName);
            clsField.setAccessible(true);
            // The null argument reads the field as static; any lookup failure also yields null,
            // indistinguishable from a field holding null.
            return clsField.get(null);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return null;
        }
    }

    public static Object getObjectFieldValue(Object obj, String fieldName) {
        try {
            @SuppressWarnings("unchecked")
            Class cls = obj.getClass();
            // Only fields declared on the object's runtime class are found, not inherited ones; a
            // null obj throws inside the try and also yields null.
            Field clsField = cls.getDeclaredField(fieldName);
            clsField.setAccessible(true);
            return clsField.get(obj);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return null;
        }
    }

    public static boolean needInvokeSuper() {
        // No value on this thread, i.e. getSystemService never called here, counts as false.
        return Boolean.TRUE.equals(invokeSuper.get());
    }
    /**
     * Each call first resets this thread's flag to false, so a refused lookup leaves false behind
     * and needInvokeSuper has to be read right after the call.
     */
    public static Object getSystemService(String name){
        // 始终返回 null，调用方通过 needInvokeSuper() 决定是否交由父类实现
        invokeSuper.set(false);
        if ("accessibility".equals(name)) {
            // 调用来自 QtAccessibilityDelegate 时拦截
            StackTraceElement[] ste = (new Throwable()).getStackTrace();
            // Any frame on the current stack whose class name ends with the delegate's name
            // refuses the service, however deep the call came from.
            if (ste != null) {
                for (StackTraceElement st : ste) {
                    if ((st.getClassName() != null)
                            && st.getClassName().endsWith("QtAccessibilityDelegate")) {
                        return null;
                    }
                }
            }
        } else if ("clipboard".equals(name)) {
            if (!GZBridgeService.isReadPolicies()) {
                Log.w(LOG_TAG, "unread policies, return null for CLIPBOARD_SERVICE");
                return null;
            }
            // Recorded only when the clipboard is actually let through to the normal service.
            hasReturnCLIPBOARD_SERVICE = true;
        }
        // Reached for every other service name and for accessibility lookups not coming from Qt's
        // delegate.
        invokeSuper.set(true);
        return null;
    }

    static void initAfterReadPolicies() {
        // Skipped when no activity was stored; the clipboard step is also skipped once a clipboard
        // lookup has already been let through.
        if (null != activity && !hasReturnCLIPBOARD_SERVICE)  {
            try {
                Log.i(LOG_TAG, "doRegisterClipboardManager.");
                Class clss = Class.forName("org.qtproject.qt.android.QtClipboardManager");
                Method method = clss.getDeclaredMethod("doRegisterClipboardManager", Context.class);
                method.setAccessible(true);
                method.invoke(null, activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null != activity) {
            try {
                Class clss = Class.forName("org.qtproject.qt.android.multimedia.QtMultimediaUtils");
                Method method = clss.getDeclaredMethod("doInit");
                method.setAccessible(true);
                method.invoke(null);
                Log.i(LOG_TAG, "multimedia doInit ok.");
            } catch (Exception e) {
                Log.i(LOG_TAG, "multimedia doInit error!");
                e.printStackTrace();
            }
        }
        
        // Runs even when no activity was stored, after both reflective steps.
        BaseUtils.regStorageVolumeCallback();
    }
}
