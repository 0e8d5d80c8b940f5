// Stand-in for AMap's com.amap.api.location.AMapLocationClientOption (the location SDK is not served). The stand-in
// client honours the interval, one-shot mode and whether an address is wanted; mode, GPS, timeout, sensor and
// protocol tune a real device's positioning and have nothing to act on here.
package com.amap.api.location;

/**
 * The setters here return nothing, unlike AMap, whose setters return the option itself.
 */
public class AMapLocationClientOption {
    long interval = 2000;
    boolean onceLocation;
    boolean needAddress = true;

    public void setLocationMode(AMapLocationMode mode) {
    }

    public void setGpsFirst(boolean gpsFirst) {
    }

    public void setHttpTimeOut(long timeout) {
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    /**
     * Ignored in this stub, unlike AMap, which keeps this flag.
     */
    public void setOnceLocationLatest(boolean onceLocationLatest) {
    }

    public void setSensorEnable(boolean sensorEnable) {
    }

    public static void setLocationProtocol(AMapLocationProtocol protocol) {
    }

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public enum AMapLocationProtocol {
        HTTP
    }
}
