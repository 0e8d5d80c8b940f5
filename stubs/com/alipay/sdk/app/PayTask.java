// Stand-in for Alipay's com.alipay.sdk.app.PayTask (the payment SDK is not served; no Alipay here). pay() can take
// no money, so every attempt ends unpaid: the answer's resultStatus is 6001 (not completed).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        // Ignores the order and shows nothing, unlike Alipay, which runs its payment flow.
        return "resultStatus={6001};memo={未支付};result={}";
    }
}
