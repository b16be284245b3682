/*
 * Holds app-wide constants: the app ID, its secret, and the REQUEST_CODE_SCAN_ONE request code.
 */
package cn.wellalin.gzapp;

public class Constants {
    // APP_ID 替换为你的应用从官方网站申请到的合法appID
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    // APP_SECRET 替换为该appID对应的AppSecret，用于以微信登录的code换取token
    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    public static final int REQUEST_CODE_SCAN_ONE = 100;
}
