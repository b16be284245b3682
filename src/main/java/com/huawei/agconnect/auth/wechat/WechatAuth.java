package com.huawei.agconnect.auth.wechat;

import android.app.AppGlobals;

import cn.wellalin.gzapp.Constants;
import cn.wellalin.gzapp.GZBridgeService;

import com.huawei.agconnect.auth.wechat.wxapi.WXTokenRequest;
import com.huawei.agconnect.auth.wechat.wxapi.WXTokenResponse;
import com.huawei.agconnect.common.api.Logger;
import com.huawei.agconnect.https.annotation.Query;
import com.huawei.agconnect.https.annotation.Url;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * WeChat sign-in: handles WeChat's response for AGCWxEntryActivity and exchanges the code for a
 * token, then hands the user to the app.
 */
public class WechatAuth {
    private static final String TAG = "WechatAuth";
    /**
     * A system property that points the token request at another address than WXTokenRequest.URL.
     */
    static final String TOKEN_URL_PROPERTY = "gzapp.wxTokenUrl";

    private static final WechatAuth INSTANCE = new WechatAuth();
    private IWXAPI api;

    public static WechatAuth getInstance() {
        return INSTANCE;
    }

    /**
     * WeChat may start AGCWxEntryActivity in a fresh process, before the app registered, so the API
     * is created here from the application.
     */
    public synchronized IWXAPI getWXApi() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(AppGlobals.getInitialApplication(), Constants.APP_ID, true);
        }
        return api;
    }

    /**
     * A null code means the user cancelled. The exchange runs off the main thread.
     */
    public void handleAuthResponse(String code, String state) {
        if (code == null) {
            GZBridgeService.weixinLoginCancelOrFailed(true);
            return;
        }
        new Thread(() -> {
            WXTokenResponse response = null;
            try {
                WXTokenRequest request = new WXTokenRequest();
                request.setAppid(Constants.APP_ID);
                request.setSecret(Constants.APP_SECRET);
                request.setCode(code);
                response = requestToken(request);
            } catch (Exception e) {
                Logger.e(TAG, "wechat token fail : " + e.getMessage());
            }
            if (response != null && response.openid != null) {
                // The reply carries no user name.
                GZBridgeService.flushWeixinLoginUser(response.openid, null);
            } else {
                GZBridgeService.weixinLoginCancelOrFailed(false);
            }
        }).start();
    }

    private static WXTokenResponse requestToken(WXTokenRequest request) throws Exception {
        String url = null;
        StringBuilder query = new StringBuilder();
        for (Field field : WXTokenRequest.class.getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(request);
            if (field.isAnnotationPresent(Url.class)) {
                url = (String) value;
            } else if (field.isAnnotationPresent(Query.class) && value != null) {
                query.append(query.length() == 0 ? '?' : '&').append(field.getName()).append('=')
                        .append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty(TOKEN_URL_PROPERTY, url) + query).openConnection();
        try (InputStream in = connection.getInputStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            WXTokenResponse response = new WXTokenResponse();
            for (Field field : WXTokenResponse.class.getFields()) {
                field.set(response, json.optString(field.getName(), null));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
