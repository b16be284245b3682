/*
 * Plain holder for the token reply, with public fields named exactly after the reply's keys.
 */
package com.huawei.agconnect.auth.wechat.wxapi;

/**
 * wechat 获取token
 *
 */
public class WXTokenResponse {

    public WXTokenResponse() {
    }

    public String access_token;

    public String refresh_token;

    public String openid;

    public String scope;

}
