/*
 * Reads the device's country code from the telephony network operator and its language from the
 * default locale.
 */
package com.transsion.ga;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

import java.util.Locale;

class RegionUtil {
    /**
     * The mobile country code: the first three digits of the network operator, empty when none.
     */
    static String getMcc() {
        TelephonyManager tm = (TelephonyManager) CoreUtil.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        // An operator string shorter than three characters also gives the empty string.
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    static String getLanguage() {
        // The language code of the default locale, e.g. "en".
        return Locale.getDefault().getLanguage();
    }
}
