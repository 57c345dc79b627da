// Stand-in for an outside core library's DeviceInfoRetriever: hands on to the
// project's own com.beltatia.platform.DeviceInfo, giving "" instead of null.
package com.tfg.libs.core;

import android.content.Context;

import com.beltatia.platform.DeviceInfo;

public final class DeviceInfoRetriever {

    private DeviceInfoRetriever() {
    }

    public static String getDeviceModel() {
        String model = DeviceInfo.getDeviceModel();
        return model == null ? "" : model;
    }

    public static String getAppVersionName(Context context) {
        String name = DeviceInfo.getAppVersionName(context);
        return name == null ? "" : name;
    }
}
