// Stand-in for AMap's com.amap.api.location.AMapLocation (the location SDK is not served): one fix, with the
// province and city of its address.
package com.amap.api.location;

public class AMapLocation {
    private final String province;
    private final String city;

    AMapLocation(String province, String city) {
        this.province = province;
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
