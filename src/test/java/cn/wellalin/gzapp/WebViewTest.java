/*
 * Drives WebViewActivityActivity as opened by GZBridgeFullscreenActivity.openWebView, and inspects
 * it through ShadowWebView. Before each test, two prefixes are set as the trusted list. open()
 * builds the screen from the intent openWebView starts and keeps its controller and web view in
 * fields that later steps reuse. The tests cover the header, title and back handling, and page
 * config sent over the gzapp_base JavaScript bridge. They also cover error pages and file access,
 * SSL errors against a custom root, the bridge going quiet once the page leaves the trusted
 * prefixes, and the icon font.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.wellalin.gzapp.host.ShadowGZBridgeService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The web view screen and the gzapp_base bridge. */
public class WebViewTest extends AppTestBase {
    private static final String TRUSTED = "https://trusted.example/a";
    /**
     * Controller and web view of the screen last opened; each call to open() replaces both.
     */
    private ActivityController<WebViewActivityActivity> screen;
    private WebView webView;

    @Before
    public void trustPages() {
        // Comma-separated trusted prefixes, set under the ShadowGZBridgeService key before every
        // test.
        System.setProperty(ShadowGZBridgeService.TRUSTED_URLS, "https://trusted.example/,file:///android_asset/");
    }

    private WebViewActivityActivity open(String url, boolean backCloses) {
        // The third argument is true in every test. backCloses decides whether back finishes the
        // screen or goes back in the page history.
        GZBridgeFullscreenActivity.openWebView("Title", url, true, backCloses);
        screen = Robolectric.buildActivity(WebViewActivityActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        webView = screen.get().findViewById(R.id.webview);
        return screen.get();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    @Test
    public void screenShowsThePageWithTitleRefreshBackAndClose() {
        WebViewActivityActivity page = open(TRUSTED, false);
        TextView title = page.findViewById(R.id.titleTextView);
        assertEquals(TRUSTED, web().getLastLoadedUrl());
        assertEquals("Title", title.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.headerLayout).getVisibility());
        assertNotEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        web().getWebChromeClient().onReceivedTitle(webView, "Page");
        // A title equal to the page URL is ignored, so the header keeps Page.
        web().getWebChromeClient().onReceivedTitle(webView, "https://trusted.example/a");
        assertEquals("Page", title.getText().toString());

        page.findViewById(R.id.refreshButton).performClick();
        assertEquals(1, web().getReloadInvocations());
        web().setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        // With backCloses false and history available, back goes back in the page and leaves the
        // screen open.
        assertFalse(page.isFinishing());
        page.findViewById(R.id.closeButton).performClick();
        assertTrue(page.isFinishing());

        page = open(TRUSTED, true);
        web().setCanGoBack(true);
        page.onBackPressed();
        // With backCloses true, back finishes the screen even though the page could go back.
        assertEquals(0, web().getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageConfigSetsOrientationAndHidesTheHeader() {
        WebViewActivityActivity page = open(TRUSTED, false);
        WebViewJsInterface bridge = (WebViewJsInterface) web().getJavascriptInterface("gzapp_base");
        View header = page.findViewById(R.id.headerLayout);
        // portrait false asks for sensor landscape and hides the header; idle() lets posted work
        // run before the checks.
        bridge.onCurrentPdfConfigChange("{\"portrait\":false}");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        assertEquals(View.GONE, header.getVisibility());
        // A config without portrait goes back to portrait and, with full false, shows the header;
        // full true hides it again.
        bridge.onCurrentPdfConfigChange("{\"full\":false}");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(View.VISIBLE, header.getVisibility());
        bridge.onCurrentPdfConfigChange("{\"full\":true}");
        idle();
        assertEquals(View.GONE, header.getVisibility());

        page = open(TRUSTED, false);
        // Turning the device to landscape and applying the configuration change also hides the
        // header.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        assertEquals(View.GONE, page.findViewById(R.id.headerLayout).getVisibility());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void errorPageAndFileAccessRules() {
        open(TRUSTED, false);
        WebViewClient client = web().getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "lookup"; }
        };
        // A failed sub-resource leaves the page as loaded, while a failed main-frame load swaps in
        // the bundled error page.
        client.onReceivedError(webView, request("https://trusted.example/img.png", false), error);
        assertEquals(TRUSTED, web().getLastLoadedUrl());
        client.onReceivedError(webView, request(TRUSTED, true), error);
        assertEquals("file:///android_asset/webview-failed.html", web().getLastLoadedUrl());

        assertEquals(403, client.shouldInterceptRequest(webView, request("file:///data/secret", false)).getStatusCode());
        assertNull(client.shouldInterceptRequest(webView, request("file:///data/secret", true)));
        // tel: links are taken over by the client, which starts an intent with the same data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals("tel:123", shadowOf(app).getNextStartedActivity().getDataString());

        open("file:///android_asset/index.html", false);
        client = web().getWebViewClient();
        // From an asset page, asset sub-resources load normally, an https link is taken over by
        // the client, and an asset link stays in the web view.
        assertNull(client.shouldInterceptRequest(webView, request("file:///android_asset/a.js", false)));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://trusted.example/b"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/b.html"));
    }

    @Test
    public void sslErrorsPassOnlyForTheCustomerRoot() throws Exception {
        // Registers the root certificate, read from a test resource, as the custom CA; the first
        // argument is null.
        BaseUtils.setCustomerCaRootCert(null, new String(Files.readAllBytes(new File(getClass().getResource("/certs/root.pem").toURI()).toPath())));
        open(TRUSTED, false);
        // leaf.pem passes an untrusted-issuer error for the trusted host. Another certificate, or
        // an expired error, is cancelled.
        assertEquals("proceed", ssl(SslError.SSL_UNTRUSTED, "leaf.pem", TRUSTED));
        assertEquals("cancel", ssl(SslError.SSL_UNTRUSTED, "other.pem", TRUSTED));
        assertEquals("cancel", ssl(SslError.SSL_EXPIRED, "leaf.pem", TRUSTED));
        // the root issued it, but for another host than the page's
        assertEquals("cancel", ssl(SslError.SSL_UNTRUSTED, "leaf.pem", "https://other.example/a"));
    }

    private String ssl(int primaryError, String certFile, String url) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("/certs/" + certFile));
        // One-slot array so the anonymous handler can record which method the client called; null
        // means neither was called.
        String[] answer = {null};
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answer[0] = "proceed"; }
            public void cancel() { answer[0] = "cancel"; }
        };
        web().getWebViewClient().onReceivedSslError(webView, handler, new SslError(primaryError, new SslCertificate(cert), url));
        return answer[0];
    }

    @Test
    public void bridgeFollowsThePageOpenedAndDestroyReportsIt() {
        WebViewActivityActivity page = open(TRUSTED, false);
        WebViewJsInterface bridge = (WebViewJsInterface) web().getJavascriptInterface("gzapp_base");
        // On the trusted page, the bridge starts an intent for the link.
        bridge.openInDefaultBrowser("https://shop.example/");
        assertEquals("https://shop.example/", shadowOf(app).getNextStartedActivity().getDataString());

        // Returning false lets the web view load this page, which is not under a trusted prefix.
        // The bridge then stops acting: no intent starts, and close leaves the screen open.
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(webView, "https://evil.example/b"));
        bridge.openInDefaultBrowser("https://shop.example/");
        assertNull(shadowOf(app).getNextStartedActivity());
        bridge.close();
        assertFalse(page.isFinishing());

        screen.pause().stop().destroy();
        // Destroy reports both the URL the screen opened with and the URL it ended on.
        assertEquals("onNoticeEvent(onWebviewDestroy, 0, null, {\"initUrl\":\"https:\\/\\/trusted.example\\/a\","
                + "\"currentUrl\":\"https:\\/\\/evil.example\\/b\"})", calls().get(calls().size() - 1));
    }

    @Test
    public void materialDesignIconsSetTheButtonsFont() throws Exception {
        File font = File.createTempFile("mdi", ".ttf");
        // Any valid TrueType file will do; PDFBox's bundled font is copied to a temp file because
        // loadMaterialDesignIcons takes a path.
        try (InputStream ttf = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            Files.copy(ttf, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        GZBridgeFullscreenActivity.loadMaterialDesignIcons(font.getPath());
        Typeface icons = GZBridgeFullscreenActivity.getMaterialDesignIconsTypeface();
        WebViewActivityActivity page = open(TRUSTED, false);
        // Both buttons share the very Typeface instance loaded above.
        assertSame(icons, ((Button) page.findViewById(R.id.closeButton)).getTypeface());
        assertSame(icons, ((Button) page.findViewById(R.id.refreshButton)).getTypeface());
    }
}
