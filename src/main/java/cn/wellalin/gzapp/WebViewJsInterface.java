/*
 * Script-callable bridge that lets the page open a URL in the system browser, change screen
 * orientation or close the activity. Each call first asks GZBridgeService whether the activity's
 * current URL may use the bridge, and the answer is cached until the URL changes.
 */
package cn.wellalin.gzapp;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class WebViewJsInterface {

    private boolean isCurrentPass = false;
    private String lastUrl;
    private WebViewActivityActivity context;

    public WebViewJsInterface(WebViewActivityActivity context) {
        this.context = context;
    }

    /**
     * 检查当前页面是否可以访问窗口入口的内置对象
     *
     * @return boolean
     */
    private boolean couldAccessForLocal() {
        // Read once: the page may navigate on the UI thread while this runs.
        String url = context.currentUrl;
        // lastUrl starts as null, so the first call always checks; later calls check again only
        // when the page URL differs.
        if(!url.equals(lastUrl)) {
            isCurrentPass = GZBridgeService.checkWebviewUrl(url);
            lastUrl = url;
        }
        return isCurrentPass;
    }

    @JavascriptInterface
    public void openInDefaultBrowser(String url) {
        if(!couldAccessForLocal()) {
            return;
        }

        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW,uri);
        context.startActivity(it);
    }

    @JavascriptInterface
    public void onCurrentPdfConfigChange(String config) {
        if(!couldAccessForLocal()) {
            return;
        }

        // 改变屏幕方向
        context.changeScreenConfig(config);
    }

    @JavascriptInterface
    public void close() {
        if(!couldAccessForLocal()) {
            return;
        }

        context.finish();
    }
}
