/*
 * Checks WeChat registration, the login and pay requests, and the sign-in response path through
 * ThirdUtils and the OpenSDK. installWeChat fakes an installed WeChat carrying the signature the
 * SDK itself holds. respond builds a SendAuth response, sends it through the SDK's own message
 * sender to the app, and builds the entry activity from the resulting intent. The sign-in test
 * starts WeChatTokenServer, so a code ends as onFlushWeixinLoginUser, and a cancel or a failed
 * token exchange ends as onWeixinLoginCancelOrFailed.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import cn.wellalin.gzapp.host.WeChatTokenServer;

import com.huawei.agconnect.auth.wechat.wxapi.AGCWxEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;

/** WeChat registration, pay and sign-in, and the sign-in response. */
public class WeChatTest extends AppTestBase {
    /**
     * Broadcast action whose receiver regToWx registers and unregWx removes; counting receivers
     * for it shows the registration state.
     */
    private static final String REFRESH = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP";

    /** A device with WeChat, signed as the OpenSDK expects. */
    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The signature is read from the SDK's own WX_APP_SIGNATURE field so that the SDK accepts
        // the fake package.
        weChat.signatures = new Signature[]{new Signature((String) QtBugFixUtils.getStaticFieldValue(
                "com.tencent.mm.opensdk.openapi.WXApiImplComm", "WX_APP_SIGNATURE"))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    @Test
    public void registrationRequestsAndUnregistration() throws Exception {
        ThirdUtils.regToWx();
        // Before the package is installed, the not-installed check is true.
        assertTrue(ThirdUtils.isWXAppNotInstalledSurely());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(REFRESH)).size());
        // Pay parameters holding only appid throw JSONException.
        assertThrows(JSONException.class, () -> ThirdUtils.startWeiXinPay("{\"appid\":\"a\"}"));

        installWeChat();
        assertFalse(ThirdUtils.isWXAppNotInstalledSurely());
        ThirdUtils.startWeiXinLogin("{\"state\":\"s1\"}");
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", login.getComponent().getPackageName());
        // The login request asks for the snsapi_userinfo scope and carries the state given in the
        // JSON.
        assertEquals("snsapi_userinfo", login.getStringExtra("_wxapi_sendauth_req_scope"));
        assertEquals("s1", login.getStringExtra("_wxapi_sendauth_req_state"));
        ThirdUtils.startWeiXinPay("{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"sg\"}");

        ThirdUtils.unregWx();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(REFRESH)).isEmpty());
    }

    /** WeChat answers a sign-in as its OpenSDK forms it, to the app's .wxapi.WXEntryActivity. */
    private AGCWxEntryActivity respond(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "s1";
        // A null code stands for the user cancelling; any other code for success.
        resp.errCode = code == null ? SendAuth.Resp.ErrCode.ERR_USER_CANCEL : SendAuth.Resp.ErrCode.ERR_OK;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = new android.os.Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The SDK addresses the app's .wxapi.WXEntryActivity, which is then built as
        // AGCWxEntryActivity from that intent.
        assertEquals(app.getPackageName() + ".wxapi.WXEntryActivity", intent.getComponent().getClassName());
        return Robolectric.buildActivity(AGCWxEntryActivity.class, intent).create().get();
    }

    @Test
    public void signInResponseReachesTheAppThroughTheTokenExchange() throws Exception {
        WeChatTokenServer.start();
        assertTrue(respond("c0de").isFinishing());
        // The exchange does not finish at once, so the test waits for the user callback with the
        // openid the server returned for this code.
        await(() -> calls().contains("onFlushWeixinLoginUser(openid-c0de, null)"));

        // A cancel is reported at once, with true.
        respond(null);
        assertEquals("onWeixinLoginCancelOrFailed(true)", calls().get(calls().size() - 1));

        String tokenUrl = System.getProperty(WeChatTokenServer.TOKEN_URL);
        // Changing the token URL's path to /none makes the exchange fail, and the failure is
        // reported with false, unlike a cancel.
        System.setProperty(WeChatTokenServer.TOKEN_URL, tokenUrl.replace("/sns/oauth2/access_token", "/none"));
        try {
            respond("c1");
            await(() -> calls().contains("onWeixinLoginCancelOrFailed(false)"));
        } finally {
            // Restores the URL so later tests reach the working token path.
            System.setProperty(WeChatTokenServer.TOKEN_URL, tokenUrl);
        }
    }
}
