// Stand-in for SwiftPass's com.switfpass.pay.activity.PayPlugin (the payment SDK is not served). There is no
// SwiftPass pay page here: no payment starts and the order stays unpaid.
package com.switfpass.pay.activity;

import android.app.Activity;

import com.switfpass.pay.a.c_2;

public class PayPlugin {
    public static void unifiedAppPay(Activity activity, c_2 request) {
    }

    public static void unifiedH5Pay(Activity activity, c_2 request) {
    }
}
