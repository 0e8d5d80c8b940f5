// Stand-in for CardInfoLink's pay entry (the payment SDK is not served; shrunk name com.cardinfolink.a.a_2 as the app
// calls it): a(activity, tn) starts paying the transaction tn. There is no such pay page here: no payment starts
// and the order stays unpaid.
package com.cardinfolink.a;

import android.app.Activity;

public class a_2 {
    public static void a(Activity activity, String tn) {
    }
}
