/*
 * Request bean for the OAuth token exchange. Fields marked @Query are the query parameters for the
 * @Url endpoint, and callers fill appid, secret and code through the setters.
 */
package com.huawei.agconnect.auth.wechat.wxapi;

import com.huawei.agconnect.https.annotation.Query;
import com.huawei.agconnect.https.annotation.Url;

/**
 * wechat 请求token
 *
 */
public class WXTokenRequest {

    @Url
    public final static String URL = "https://api.weixin.qq.com/sns/oauth2/access_token";

    @Query
    private String appid;

    @Query
    private String secret;

    @Query
    private String code;

    /**
     * Fixed, with no setter, so every request exchanges an authorization code.
     */
    @Query
    private String grant_type = "authorization_code";

    public WXTokenRequest() {
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
