// Stand-in for AMap's com.amap.api.location.AMapLocationListener (the location SDK is not served): told each fix.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
