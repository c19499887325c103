// Stand-in for the maker's device-info library, which no registry serves: reads the ids from
// Android itself.
package com.transsion.core.deviceinfo;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

public class DeviceInfo {
    public static String getAndroidID() {
        String id = Settings.Secure.getString(CoreUtil.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) CoreUtil.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
