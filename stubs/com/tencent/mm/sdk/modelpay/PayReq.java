// Stand-in for WeChat's com.tencent.mm.sdk.modelpay.PayReq (the payment SDK is not served): the fields of a WeChat
// pay request.
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
