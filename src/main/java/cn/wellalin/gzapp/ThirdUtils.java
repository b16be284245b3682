/*
 * Bridges the app to two external SDKs: QR code scanning, generation and image decoding through
 * the scan kit, and WeChat registration, login and payment. All methods share static state, so
 * setActivity must run first, since scanQRCode, parseQRCode and regToWx use the stored activity.
 * regToWx must also succeed before startWeiXinPay or startWeiXinLogin, because both send through
 * the wxapi it creates. Scanning is asynchronous: scanQRCode launches the scanner, and the
 * activity's result Intent is later passed to handleScanResult, which forwards the decoded text to
 * GZBridgeService.
 */
package cn.wellalin.gzapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class ThirdUtils {

    /**
     * Set by setActivity and read by every method that needs a Context. While it is null,
     * scanQRCode and parseQRCode do nothing.
     */
    private static Activity activity = null;
    private static Handler handler = null;
    private static IWXAPI wxapi = null;

    /**
     * Re-registers the app ID whenever WeChat broadcasts its refresh action, so the registration
     * done in regToWx stays current.
     */
    private static BroadcastReceiver weixinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            wxapi.registerApp(Constants.APP_ID);
        }
    };
    /**
     * True only after regToWx completes every step, so unregWx never tries to unregister a
     * receiver that was never registered.
     */
    private static boolean hasRegWX = false;

    static void setActivity(Activity activity, Handler handler) {
        ThirdUtils.activity = activity;
        ThirdUtils.handler = handler;
    }

    /**
     * A cancelled or empty scan carries no SCAN_RESULT extra, and then nothing is forwarded.
     */
    public static void handleScanResult(Intent data) {
        HmsScan obj = data.getParcelableExtra("SCAN_RESULT");
        if (obj != null) {
            GZBridgeService.decodedQRCode(obj.getOriginalValue());
        }
    }

    public static void scanQRCode() {
        if (activity != null) {
            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE)
                .setPhotoMode(true)
                .create();
            // The scan result returns to the activity under REQUEST_CODE_SCAN_ONE, and that Intent
            // is what handleScanResult reads.
            ScanUtil.startScan(activity, Constants.REQUEST_CODE_SCAN_ONE, options);
        }
    }

    /**
     * Returns true only if the PNG was written without an exception. Any failure is caught and
     * yields false.
     */
    public static boolean createQRCode(String content, String logoFile, String dstFile, int width) {
        boolean result = false;
        try {
            Bitmap logo = null;
            if (logoFile != null && logoFile.length() > 0) {
                logo = BitmapFactory.decodeFile(logoFile);
            }

            // Level Q error correction leaves the code readable even with part of the centre
            // covered by the logo.
            HmsBuildBitmapOption option = new HmsBuildBitmapOption.Creator()
                .setQRErrorCorrection(HmsBuildBitmapOption.ErrorCorrectionLevel.Q)
                .create();
            Bitmap bitmap = ScanUtil.buildBitmap(content, HmsScan.QRCODE_SCAN_TYPE, width, width, option);

            if (logo != null) {
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();

                // The logo is scaled into a centred square 15% of the width. For width 400 the
                // size is 60 and the margin is 170, so it is drawn at 170..230 on both axes.
                int size = (int) (width * 0.15f);
                int margin = (width - size) / 2;
                Rect dstRect = new Rect(margin, margin, margin + size, margin + size);

                canvas.drawBitmap(logo, null, dstRect, paint);
            }

            // An existing file is overwritten. A missing one is created first, which throws if its
            // parent directory does not exist.
            File output = new File(dstFile);
            if (!output.exists()) {
                output.createNewFile();
            }

            if (output.exists()) {
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the text of the first QR code found in the image. It returns null when no activity
     * is set, no code is found or reading fails.
     */
    public static String parseQRCode(String file) {
        String result = null;
        if (activity != null) {
            ContentResolver resolver = activity.getContentResolver();
            Uri uri = Uri.parse(file);
            try (InputStream is = resolver.openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE)
                    .create();
                HmsScan[] results = ScanUtil.decodeWithBitmap(activity, bitmap, options);
                if (results != null && results.length > 0) {
                    result = results[0].getOriginalValue();
                } else {
                    Log.i("GZAPP", "parseQRCode failed: empty, filePath=" + file);
                }
            } catch (Exception e) {
                Log.e("GZAPP", "parseQRCode failed: " + e + ", filePath=" + file, e);
            }
        }
        return result;
    }

    /**
     * Needs a non-null activity; otherwise the exception is caught and hasRegWX stays false.
     */
    public static void regToWx() {
        try {
            wxapi = WXAPIFactory.createWXAPI(activity, Constants.APP_ID, true);
            wxapi.registerApp(Constants.APP_ID);
            activity.registerReceiver(weixinReceiver,
                new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
            hasRegWX = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregWx() {
        if (activity != null && hasRegWX) {
            try {
                activity.unregisterReceiver(weixinReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The flag is cleared even if unregistering throws, so a later unregWx call will
                // not try again.
                hasRegWX = false;
            }
        }
    }

    /**
     * Returns false when regToWx has not created wxapi. A true result therefore means the SDK
     * positively reported WeChat as missing.
     */
    public static boolean isWXAppNotInstalledSurely() {
        return wxapi != null && !wxapi.isWXAppInstalled();
    }

    /**
     * Every key must be present in the JSON. A missing one makes getString throw before any
     * request is sent.
     */
    public static void startWeiXinPay(String json) throws Exception {
        JSONObject jo = new JSONObject(json);
        PayReq request = new PayReq();
        request.appId = jo.getString("appid");
        request.partnerId = jo.getString("partnerid");
        request.prepayId = jo.getString("prepayid");
        request.packageValue = jo.getString("package");
        request.nonceStr = jo.getString("noncestr");
        request.timeStamp = jo.getString("timestamp");
        request.sign = jo.getString("sign");

        wxapi.sendReq(request);
    }

    /**
     * Requests user-info scope. The caller-supplied state comes back unchanged in WeChat's
     * response.
     */
    public static void startWeiXinLogin(String json) throws Exception {
        JSONObject jo = new JSONObject(json);
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = jo.getString("state");
        wxapi.sendReq(request);
    }
}
