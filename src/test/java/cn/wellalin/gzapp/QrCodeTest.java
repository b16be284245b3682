/*
 * Exercises QR scanning, QR creation and parsing, and image picking through ThirdUtils and
 * activity results. Results are fed back with Robolectric's receiveResult. Each test then reads
 * the last entry of calls() to see what the activity passed on. Created codes are written as PNG
 * files in the cache dir and parsed back through content URIs from the app's FileProvider.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** QR codes and picked images. */
public class QrCodeTest extends AppTestBase {

    private Uri uriOf(File file) {
        // Builds a content URI under the authority made of the package name plus .fileprovider,
        // the form parseQRCode is given.
        return FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file);
    }

    @Test
    public void scannedCodeReachesNative() {
        ThirdUtils.scanQRCode();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanUtil.ACTION_SCAN, scan.intent.getAction());
        // An OK result with no SCAN_RESULT extra and a cancelled result that carries one are both
        // dropped, so neither reaches onDecodedQRCode.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("SCAN_RESULT", new HmsScan("cancelled")));
        assertFalse(calls().toString().contains("onDecodedQRCode"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", new HmsScan("gz://tune/42")));
        assertEquals("onDecodedQRCode(gz://tune/42)", calls().get(calls().size() - 1));
    }

    @Test
    public void createdCodesParseBackWithOrWithoutALogo() throws Exception {
        File png = new File(app.getCacheDir(), "code.png");
        // An empty logo path makes a plain code; 400 is the side length, as the width check shows.
        assertTrue(ThirdUtils.createQRCode("https://example.com/tune?id=42", "", png.getPath(), 400));
        Bitmap code = BitmapFactory.decodeFile(png.getPath());
        assertEquals(400, code.getWidth());
        assertEquals("https://example.com/tune?id=42", ThirdUtils.parseQRCode(uriOf(png).toString()));

        File logo = redPng("logo.png", 20, 20);
        File withLogo = new File(app.getCacheDir(), "logo-code.png");
        assertTrue(ThirdUtils.createQRCode("logo", logo.getPath(), withLogo.getPath(), 400));
        // The 20 by 20 red logo is drawn over the middle of the 400 px code, so pixel 200, 200 is
        // red, and the code still decodes to its text.
        assertEquals(Color.RED, BitmapFactory.decodeFile(withLogo.getPath()).getPixel(200, 200));
        assertEquals("logo", ThirdUtils.parseQRCode(uriOf(withLogo).toString()));

        // A plain red image holds no code and a missing file cannot be read, so both parse to
        // null. A path in a missing directory makes creation return false.
        assertNull(ThirdUtils.parseQRCode(uriOf(logo).toString()));
        assertNull(ThirdUtils.parseQRCode("content://cn.wellalin.gzapp.fileprovider/cache/missing.png"));
        assertFalse(ThirdUtils.createQRCode("x", null, "/no/such/dir/code.png", 200));
    }

    @Test
    public void pickedImagesReachNative() {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 220910);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 220910 with a single data URI is passed on as onQRCodeReceived.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals("onQRCodeReceived(content://media/1)", calls().get(calls().size() - 1));

        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2209101);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        Intent images = new Intent();
        // With request code 2209101, every clip item is collected into an imageUris JSON array,
        // and org.json writes each slash as \/.
        images.setClipData(new ClipData("images", new String[]{"image/*"}, new ClipData.Item(Uri.parse("content://media/2"))));
        images.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/3")));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, images);
        assertEquals("onNoticeEvent(chooseImage, 0, success, {\"imageUris\":[\"content:\\/\\/media\\/2\","
                + "\"content:\\/\\/media\\/3\"]})", calls().get(calls().size() - 1));
        // A single data URI under the same code gives a one-item array.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/4")));
        assertEquals("onNoticeEvent(chooseImage, 0, success, {\"imageUris\":[\"content:\\/\\/media\\/4\"]})",
                calls().get(calls().size() - 1));
    }
}
