/*
 * Receives results coming back from the WeChat SDK. onCreate and onNewIntent hand the delivered
 * intent to the SDK's handleIntent, which calls back onReq or onResp on this activity. Only login
 * responses are passed on, as code and state, to WechatAuth. Every response then closes the
 * activity.
 */
package com.huawei.agconnect.auth.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.agconnect.auth.wechat.WechatAuth;
import com.huawei.agconnect.common.api.Logger;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class AGCWxEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "AGCWxEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "wechat onCreate");
        try {
            Intent intent = getIntent();
            // A failure here is only logged; no callback runs, so the activity stays open.
            WechatAuth.getInstance().getWXApi().handleIntent(intent, this);
        } catch (Exception e) {
            Logger.e(TAG, "handle intent fail : " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i(TAG, "wechat onNewIntent");
        // setIntent makes later getIntent() calls return this newer intent instead of the
        // launching one.
        setIntent(intent);
        WechatAuth.getInstance().getWXApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Logger.i(TAG, "wechat onReq");
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.i(TAG, "wechat onResp");
        // The type check is what makes the cast below valid; other response types are dropped but
        // still reach finish().
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            WechatAuth.getInstance().handleAuthResponse(authResp.code, authResp.state);
        }
        finish();
    }
}
