/*
 * Exposes methods that JavaScript in a WebView can call to open a URL externally, close the
 * hosting activity, or pass it a JSON screen config. Each method first checks the activity's
 * current URL with GZBridgeService.checkWebviewUrl and does nothing if the check fails.
 */
package cn.wellalin.gzapp;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class JsInterface {
    // 和webview绑定的上下文
    // 这里是和webview绑定的Activity
    private WebViewActivityActivity context;

    /**
     * Starts false, so nothing is allowed until a URL has been checked.
     */
    private boolean isCurrentPass = false;
    // 为上次访问检查的URL
    private String lastUrl;

    public JsInterface(WebViewActivityActivity context) {
        this.context = context;
    }

    /**
     * 检查当前网页的URL是否通过校验，结果按URL缓存
     * @return 如果是则返回true
     */
    private boolean couldAccessForLocal() {
        // 检查URL，read once: the page may navigate on the UI thread while this runs
        String url = this.context.currentUrl;
        // The check runs only when the URL differs from the last one checked; on the first call
        // lastUrl is null, so it always runs. A null currentUrl throws here.
        if(!url.equals(this.lastUrl)){
            // 根据 currentUrl 进行判断
            this.isCurrentPass = GZBridgeService.checkWebviewUrl(url);
            this.lastUrl = url;
        }
        return this.isCurrentPass;
    }

    @JavascriptInterface
    public void openInDefaultBrowser(String url) {
        if (couldAccessForLocal()) {
            Uri uri = Uri.parse(url);
            // Lets whichever app handles ACTION_VIEW for this URI open it.
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            context.startActivity(intent);
        }
    }

    /**
     * 关闭当前窗口
     */
    @JavascriptInterface
    public void close(){
        // 来自 webview 的请求
        if(couldAccessForLocal()){
            // 这里是本地请求
            this.context.finish();
        }
    }

    @JavascriptInterface
    public void onCurrentPdfConfigChange(String json){
        if (couldAccessForLocal()) {
            // The JSON string is passed on unparsed.
            this.context.changeScreenConfig(json);
        }
    }
}
