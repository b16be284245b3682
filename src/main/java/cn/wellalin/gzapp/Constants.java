package cn.wellalin.gzapp;

/**
 * Every field is a compile-time constant and is inlined into its readers, so a change needs all of
 * them recompiled.
 */
public class Constants {
    // APP_ID 替换为你的应用从官方网站申请到的合法appID
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static final int REQUEST_CODE_SCAN_ONE = 100;
}
