// Stand-in for SwiftPass's com.switfpass.pay.MainApplication (the payment SDK is not served; names as the app's
// shrunk calls spell them): the trade types, k for in-app pay and t for H5 pay.
package com.switfpass.pay;

public class MainApplication {
    public static final String k = "app";
    public static final String t = "h5";
}
