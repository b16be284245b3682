/*
 * Checks the intents BaseUtils builds for sharing and opening files, and its PDF helpers. Files
 * are written under the external files dir so the FileProvider can turn them into content URIs.
 * Each share or open intent is wrapped in a chooser, which inner() unwraps. A path the provider
 * cannot map is reported through onNoticeEvent and nothing is started. The PDF test builds a
 * two-page PDF from one image and renders a scaled face image from it.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Sharing and opening through the FileProvider, and PDFs. */
public class ShareAndPdfTest extends AppTestBase {

    private File file(String name) throws Exception {
        // Two bytes are enough; the tests only need the file to exist where the provider can map
        // it.
        File file = new File(app.getExternalFilesDir(null), name);
        Files.write(file.toPath(), new byte[]{1, 2});
        return file;
    }

    private static Intent inner(Intent chooser) {
        // Fails the test unless the started intent is a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareAndOpenGoThroughTheFileProvider() throws Exception {
        String uriPrefix = "content://cn.wellalin.gzapp.fileprovider/";
        // With -1 the chooser is started plainly and is seen on the app. shareFile below, given 7,
        // is started for result by the activity with that request code.
        BaseUtils.shareImage("Share", "desc", file("a.png").getPath(), -1);
        Intent view = inner(shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertTrue(view.getDataString().startsWith(uriPrefix));
        // The read-grant flag lets the receiving app open the content URI.
        assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        BaseUtils.shareFile("Share", "desc", file("b.zip").getPath(), "application/zip", 7);
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, forResult.requestCode);
        assertEquals(Intent.ACTION_SEND, inner(forResult.intent).getAction());
        assertEquals("desc", inner(forResult.intent).getStringExtra(Intent.EXTRA_SUBJECT));
        // Discards one more intent queued on the app, so the next read sees shareLink's chooser.
        shadowOf(app).getNextStartedActivity();

        BaseUtils.shareLink("Share", "https://example.com");
        Intent link = inner(shadowOf(app).getNextStartedActivity());
        assertEquals("https://example.com", link.getStringExtra(Intent.EXTRA_TEXT));

        BaseUtils.openPdf("Open", file("c.pdf").getPath());
        assertEquals("application/pdf", inner(shadowOf(app).getNextStartedActivity()).getType());
        BaseUtils.openDefault("Open", file("d.txt").getPath(), "text/plain");
        Intent open = inner(shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        assertTrue(open.getDataString().startsWith(uriPrefix));

        // /etc/hostname lies outside the provider's paths, so no URI is made. Nothing starts, and
        // genFileProviderUriFailed is reported.
        BaseUtils.openDefault("Open", "/etc/hostname", "text/plain");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("onNoticeEvent(genFileProviderUriFailed, 0, null, null)", calls().get(calls().size() - 1));
    }

    @Test
    public void chosenPdfReachesNative() {
        BaseUtils.chooseINotePdf();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BaseUtils.REQUEST_CODE_CHOOSE_INOTE_PDF, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("application/pdf", pick.intent.getType());
        // The empty result goes first; the check after the second result shows the one carrying
        // data ends as getINotePdf, with its URI as pdfUri.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals("onNoticeEvent(getINotePdf, 0, success, {\"pdfUri\":\"content:\\/\\/docs\\/1\"})",
                calls().get(calls().size() - 1));
    }

    @Test
    public void pdfFromImagesAndItsFaceImage() throws Exception {
        File image = redPng("page.png", 40, 60);
        File pdf = new File(app.getCacheDir(), "out.pdf");
        // The same image listed twice gives two pages; width 210 and height 297 yield the A4 page
        // size noted below.
        assertTrue(BaseUtils.genPdfFromImages("{\"images\":[\"" + image + "\",\"" + image + "\"],\"width\":210,\"height\":297}", pdf.getPath()));
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY))) {
            assertEquals(2, renderer.getPageCount());
        }
        // an A4 page (595 x 841 pt) fitted into 300 x 300
        File face = new File(app.getCacheDir(), "face.jpg");
        assertTrue(BaseUtils.genPdfFaceImage(pdf.getPath(), face.getPath(), 300, 300));
        Bitmap faceImage = BitmapFactory.decodeFile(face.getPath());
        // Worked: scale = min(300/595, 300/841) ≈ 0.357. That gives 595 × 0.357 ≈ 212 wide and 841
        // × 0.357 ≈ 300 high.
        assertEquals(212, faceImage.getWidth());
        assertEquals(300, faceImage.getHeight());
        // The centre pixel, 106 by 150, must be strongly red, taken from the red source image.
        assertTrue(Color.red(faceImage.getPixel(106, 150)) > 200 && Color.green(faceImage.getPixel(106, 150)) < 60);
        // A missing image or a missing PDF makes the helper return false.
        assertFalse(BaseUtils.genPdfFromImages("{\"images\":[\"/missing.png\"],\"width\":210,\"height\":297}", pdf.getPath()));
        assertFalse(BaseUtils.genPdfFaceImage("/missing.pdf", face.getPath(), 300, 300));
    }
}
