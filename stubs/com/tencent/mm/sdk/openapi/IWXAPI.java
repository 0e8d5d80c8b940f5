// Stand-in for WeChat's com.tencent.mm.sdk.openapi.IWXAPI (the payment SDK is not served): the way to WeChat.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    /** Returns whether WeChat took the request. */
    boolean sendReq(PayReq req);
}
