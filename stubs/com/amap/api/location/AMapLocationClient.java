// Stand-in for AMap's com.amap.api.location.AMapLocationClient (the location SDK is not served; there is no device
// to locate). Once started, it reports on the main thread the fix that the system properties amap.province and
// amap.city give, every interval until stopped (or once in one-shot mode). With neither property set there is no
// fix, and nothing is reported.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            if (option.onceLocation) {
                started = false;
            } else {
                handler.postDelayed(this, option.interval);
            }
            String province = System.getProperty("amap.province");
            String city = System.getProperty("amap.city");
            // With no fix this stub reports nothing, unlike AMap, which calls the listener with an
            // error code set.
            if ((province != null || city != null) && listener != null) {
                listener.onLocationChanged(option.needAddress ? new AMapLocation(province, city) : new AMapLocation(null, null));
            }
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        handler.removeCallbacks(locate);
        started = true;
        handler.post(locate);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(locate);
    }
}
