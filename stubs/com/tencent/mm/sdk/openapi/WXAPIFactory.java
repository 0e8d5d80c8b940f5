// Stand-in for WeChat's com.tencent.mm.sdk.openapi.WXAPIFactory (the payment SDK is not served). There is no WeChat
// here, so the API it makes takes no request: nothing is paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(PayReq req) {
                return false;
            }
        };
    }
}
