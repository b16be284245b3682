/*
 * Registers one component named "Wechat" that serves AuthApi. getComponents builds it and returns
 * it as a one-element list, with the shared WechatAuth instance acting as both the API object and
 * the activity-lifecycle hook.
 */
package com.huawei.agconnect.auth.wechat;

import com.huawei.agconnect.api.component.Component;
import com.huawei.agconnect.api.component.ComponentRegistrar;
import com.huawei.agconnect.auth.api.AuthApi;

import java.util.ArrayList;
import java.util.List;

public class WechatAuthRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        List<com.huawei.agconnect.api.component.Component<?>> result = new ArrayList<>();
        Component<AuthApi> components = new Component.Builder()
                .setName("Wechat")
                .setApi(AuthApi.class)
                .setCreator(new Component.ComponentFactory() {
                    // The creator and the activity lifecycle are both given the value returned by
                    // WechatAuth.getInstance().
                    public AuthApi createAuthApi() {
                        return WechatAuth.getInstance();
                    }

                    @Override
                    public Object create() {
                        // The factory hook delegates to createAuthApi, so each creation returns
                        // the shared instance rather than a new object.
                        return createAuthApi();
                    }
                })
                .setActivityLifecycle(WechatAuth.getInstance())
                .build();
        result.add(components);
        return result;
    }
}
