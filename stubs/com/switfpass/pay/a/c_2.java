// Stand-in for SwiftPass's pay request (the payment SDK is not served; shrunk name com.switfpass.pay.a.c_2 as the app
// calls it): e = token id, g = merchant order number, f = app id, b = trade type.
package com.switfpass.pay.a;

public class c_2 {
    private String tokenId;
    private String outTradeNo;
    private String appId;
    private String tradeType;

    public void e(String tokenId) {
        this.tokenId = tokenId;
    }

    public void g(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public void f(String appId) {
        this.appId = appId;
    }

    public void b(String tradeType) {
        this.tradeType = tradeType;
    }
}
