/*
 * Hosts one WebView page opened from an intent that carries a url, a title and some flags, under a
 * header bar with the title, a close button and a refresh button. initUI sets up the WebView: a
 * JavaScript bridge object, navigation rules that keep asset pages and remote pages apart by URL
 * scheme, a failure page for main-frame load errors, and acceptance of untrusted TLS certificates
 * only when they verify against the root certificate that BaseUtils returns. currentUrl is shared
 * with WebViewJsInterface and with the WebView callbacks, and it decides which rules apply.
 * Orientation and header visibility come from JSON the page sends to changeScreenConfig, which is
 * stored in lastConfig and applied again on resume. On destroy, the start URL and the last URL are
 * reported to GZBridgeService.
 */
package cn.wellalin.gzapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class WebViewActivityActivity extends Activity {

    private WebView webView;
    private View rootLayout;
    private View headerLayout;
    /**
     * Last screen config that parsed and applied without error; onResume applies it again, and
     * null or empty means none has been applied yet.
     */
    private String lastConfig;

    /**
     * Written on the UI thread by navigation callbacks and read from the WebView's bridge and
     * request threads, hence volatile; every file/remote access rule here and in
     * WebViewJsInterface compares against it.
     */
    volatile String currentUrl = "";
    String initUrl = "";
    /**
     * Set when a main-frame load failed and the failure page was shown; the next valid navigation
     * clears it, and onBackPressed reads it.
     */
    boolean isErr = false;
    /**
     * From the bclose extra: when true, back closes the activity instead of going back in history.
     */
    boolean backClose = false;

    /**
     * Null until a page sends a screen config; while null, initBar treats landscape as full
     * screen.
     */
    private Boolean isFull = null;// 当前全屏状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.toFullscreen(getWindow(), true);
        // The layout must be set before initUI looks up views, and initUI must run before initBar
        // so that headerLayout is already assigned.
        setContentView(R.layout.activity_web_view_activity);
        initUI();
        initBar();
        handleCutout();
    }

    /**
     * Only the first cutout rectangle is checked; when it touches the top edge, the root gets half
     * its height as top padding, e.g. top 0 and height 80 give 40 px. Any other cutout, or none,
     * sets the top padding back to 0.
     */
    private void handleCutout() {
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int top = 0;
                DisplayCutout cutout = insets.getDisplayCutout();
                if(cutout != null) {
                    List<Rect> rects = cutout.getBoundingRects();
                    if(!rects.isEmpty() && rects.get(0).top == 0) {// 刘海位于上边缘时，顶部留出一半刘海高度
                        top = rects.get(0).height() / 2;
                    }
                }
                if(rootLayout != null) {
                    ViewGroup vg = (ViewGroup) rootLayout;
                    vg.setPadding(vg.getPaddingLeft(), top, vg.getPaddingRight(), vg.getPaddingBottom());
                }

                return insets;
            }
        });
    }

    // 根据全屏状态或屏幕方向，动态调整标题栏
    private void initBar() {
        try {
            // A state set by changeScreenConfig wins; otherwise landscape hides the header and
            // portrait shows it.
            boolean isFull = this.isFull != null ? this.isFull : UIUtils.isLandscape(this);
            if(headerLayout != null) {
                if (isFull) {
                    headerLayout.setVisibility(View.GONE);
                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On rotation, header visibility is worked out again; while isFull is still null, this is
        // what hides the header in landscape.
        super.onConfigurationChanged(newConfig);

        // 屏幕旋转时触发的事件
        initBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restores the requested orientation and header state when the activity comes back to the
        // front.
        if(lastConfig != null && !"".equals(lastConfig)) {
            changeScreenConfig(lastConfig);
        }
    }

    void changeScreenConfig(String config) {
        // Posted to the UI thread because WebViewJsInterface calls this from the thread the
        // WebView uses for bridge calls.
        runOnUiThread(() -> {
            try {
                JSONObject data = new JSONObject(config);
                // A missing portrait key means portrait. Landscape always forces full screen, and
                // portrait is full only when full is true: {"portrait":false} gives sensor
                // landscape with no header, {"full":true} gives portrait with no header, and {}
                // gives portrait with the header.
                boolean isPortrait = (! data.has("portrait") || data.getBoolean("portrait"));
                this.isFull = !isPortrait || (data.has("full") && data.getBoolean("full"));
                if(isPortrait) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                initBar();

                // Stored only after parsing and applying succeed; malformed JSON throws before
                // this line, so the previous config stays in force.
                lastConfig = config;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    private void initUI() {
        Intent it = getIntent();
        String title = it.getStringExtra("title");
        currentUrl = it.getStringExtra("url");
        // initUrl keeps the start URL for the destroy report, while currentUrl follows navigation.
        initUrl = currentUrl;
        // tchangable lets page titles replace the header text; zoom defaults to on and bclose to
        // off.
        boolean tchangable = it.getBooleanExtra("tchangable",true);
        boolean canZoom = it.getBooleanExtra("zoom",true);
        backClose = it.getBooleanExtra("bclose",false);

        webView = findViewById(R.id.webview);
        TextView tView = findViewById(R.id.titleTextView);
        if(title != null) {
            tView.setText(title);
        }

        Button closeBtn = findViewById(R.id.closeButton);
        closeBtn.setOnClickListener((v) -> {
            finish();
        });

        Button refreshBtn = findViewById(R.id.refreshButton);
        refreshBtn.setOnClickListener((v) -> {
            webView.reload();// 刷新页面
        });

        this.rootLayout = findViewById(R.id.rootViewLayout);
        this.headerLayout = findViewById(R.id.headerLayout);

        // The icon font is used only when it is available; otherwise the buttons keep the default
        // typeface.
        Typeface typeFace = GZBridgeFullscreenActivity.getMaterialDesignIconsTypeface();
        if(typeFace != null) {
            closeBtn.setTypeface(typeFace);
            refreshBtn.setTypeface(typeFace);
        }

        // Exposed to page scripts as gzapp_base; each of its methods checks currentUrl before it
        // acts.
        WebViewJsInterface wvji = new WebViewJsInterface(this);
        webView.addJavascriptInterface(wvji, "gzapp_base");

        WebSettings settings = webView.getSettings();

        settings.setSupportZoom(canZoom);

        //如果设置为true，表示允许在file的url里做关联访问
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);

        // 设置缩放
        settings.setSupportZoom(canZoom);
        // 设置缩放按钮
        settings.setBuiltInZoomControls(false);

        // 设置自适应屏幕，两者合用
        settings.setUseWideViewPort(true); //将图片调整到适合webView的大小
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        // 设置缓存
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that URLUtil accepts load in the WebView; others, such as app-specific
                // schemes, go to an ACTION_VIEW intent.
                if (URLUtil.isValidUrl(url)) {
                    // 禁止file本地脚本访问非file开头的资源文件
                    if (currentUrl.startsWith("file:///android_asset/") && !url.startsWith("file://")) {
                        // Returning true cancels the load, so a page from the app's assets can
                        // only navigate to file URLs.
                        return true;
                    }

                    // 更新当前浏览的url
                    currentUrl = url;

                    // currentUrl is updated before the load, so the later request checks already
                    // see the new page, and a valid navigation leaves error mode.
                    isErr = false;

                } else {// 处理特殊scheme
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Also reached when no activity handles the scheme: the exception is swallowed and
                // the WebView attempts the load itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {
                Log.w("WebView", "onReceivedError: errcode=" + err.getErrorCode() + ",description=" + err.getDescription());
                // Only main-frame failures swap in the bundled failure page; failed subresources
                // get default handling.
                if(request.isForMainFrame()) {
                    isErr = true;
                    view.loadUrl("file:///android_asset/webview-failed.html");
                } else {
                    super.onReceivedError(view, request, err);
                }
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // 禁止非本地页面访问file开头的资源文件
                if(!request.isForMainFrame() && !currentUrl.startsWith("file:///android_asset/")) {
                    if(request.getUrl().getScheme().equals("file")) {
                        // file scheme的请求，且不是主框架请求，直接返回403
                        Log.w("WebView", "shouldInterceptRequest: currentUrl=" + currentUrl + ",resource=" + request.getUrl());
                        // A 403 response with no body is returned in place of the file contents.
                        return new WebResourceResponse("", "utf-8", 403, "access denied", null, null);
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                Log.e("WebView", "on ssl error: primaryError=" + err.getPrimaryError());
                // Only an untrusted-issuer error can be accepted, and only when
                // checkCustomerCaRoot passes; every other primary error is cancelled.
                boolean isOk = err.getPrimaryError() == SslError.SSL_UNTRUSTED && checkCustomerCaRoot(err);
                if(isOk) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }

            // True only when a root certificate is configured, the page host matches the served
            // certificate, and that certificate's signature verifies against the root's public
            // key. The served certificate must therefore be signed directly by that root; verify
            // throws on a mismatch, which is caught and leaves false.
            private boolean checkCustomerCaRoot(SslError err) {
                boolean ok = false;
                X509Certificate rootCert = BaseUtils.getCustomerRootCaCert();
                if(rootCert != null) {// 检查是否是自定义的私有ca root证书
                    try {
                        X509Certificate cert = null;
                        // API 29 and later expose the X509Certificate directly; older releases
                        // need the encoded bytes from SslCertificate's saved state, parsed by a
                        // CertificateFactory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            cert = err.getCertificate().getX509Certificate();
                        } else {
                            Bundle certBundle = SslCertificate.saveState(err.getCertificate());
                            byte[] bytes = certBundle.getByteArray("x509-certificate");
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
                        }

                        if (cert != null && isIssuedTo(cert, err)) {
                            PublicKey publicKey = rootCert.getPublicKey();
                            cert.verify(publicKey);
                            ok = true;
                            Log.w("WebView", "customer ca root check pass");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Log.e("WebView", "customer ca root is null!");
                }

                return ok;
            }

            // RFC 2818: the page's host is one of the certificate's DNS names, else its common name;
            // "*." stands for one label.
            private boolean isIssuedTo(X509Certificate cert, SslError err) throws Exception {
                List<String> names = new ArrayList<>();
                Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
                if (altNames != null) {
                    for (List<?> name : altNames) {
                        // General name type 2 is dNSName; other alternative names, such as IP
                        // addresses, are ignored.
                        if (Integer.valueOf(2).equals(name.get(0))) names.add((String) name.get(1));
                    }
                }
                // The common name is used only when no DNS names are listed.
                if (names.isEmpty()) names.add(err.getCertificate().getIssuedTo().getCName());
                // String.valueOf turns a missing host into the text null rather than throwing.
                String host = String.valueOf(Uri.parse(err.getUrl()).getHost()).toLowerCase(Locale.ROOT);
                for (String name : names) {
                    name = name.toLowerCase(Locale.ROOT);
                    // Wildcard example: for host a.example.com and name *.example.com, the suffix
                    // .example.com matches, and the first dot at index 1 equals 13 - 13 + 1, so it
                    // passes; b.a.example.com gives 1 against 3 and fails, so the wildcard covers
                    // exactly one label.
                    if (name.equals(host) || name.startsWith("*.") && host.endsWith(name.substring(1))
                            && host.indexOf('.') == host.length() - name.length() + 1) {
                        return true;
                    }
                }
                return false;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            // 监听 title 的变化
            public void onReceivedTitle(WebView view, String title) {
                if(tchangable && (title != null && !title.startsWith("http://") && !title.startsWith("https://"))) {
                    tView.setText(title);
                }
            }
        });

        // currentUrl already holds this URL from the intent, so the file/remote checks apply from
        // the first request.
        webView.loadUrl(currentUrl);
    }

    /**
     * With bclose set, or with no history left, back finishes the activity; otherwise it steps
     * back one page.
     */
    public void onBackPressed() {
        if (!backClose) {
            try {
                if (webView.canGoBack()) {
                    webView.goBack();
                    // In error mode, if the step back leaves no further history, the activity
                    // finishes at once instead of staying on that first entry.
                    if(isErr && !webView.canGoBack()) {// 如果是出错状态需要刷新且退出时，则直接关闭窗口
                        finish();
                    }
                    return;
                }
            } catch (Exception ex) {
                // Any exception from the WebView falls through to finish.
                ex.printStackTrace();
            }
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Reported as JSON with initUrl and currentUrl keys under the event name
            // onWebviewDestroy.
            JSONObject data = new JSONObject();
            data.put("initUrl", initUrl);
            data.put("currentUrl", currentUrl);
            GZBridgeService.noticeEvent("onWebviewDestroy", 0, null, data.toString());
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
