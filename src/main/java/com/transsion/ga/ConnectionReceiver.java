/*
 * Reacts to the connectivity and screen broadcasts that getInstance registers. A connectivity
 * change clears the network-checked flag and, when a network is available and uploads are allowed,
 * asks AthenaAnalytics to submit everything. Screen on and off only update GlobalConfig's screen
 * flag.
 */
package com.transsion.ga;

import athena.lib.common.util.AthenaUtil;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.transsion.athena.data.GlobalConfig;

import java.util.Objects;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class ConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Objects.equals keeps a broadcast with a null action from throwing; such an intent
        // matches no branch.
        if (Objects.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
            AthenaUtil.LOG.i("Athena service receive net state change.");
            GlobalConfig.setNetworkChecked(false);
            if (AthenaUtil.isNetworkAvailable(context)) {
                if (GlobalConfig.canUpload()) {
                    AthenaAnalytics.submitAll();
                }
            }
        } else if (Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
            GlobalConfig.setScreenOn(false);
        } else if (Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
            GlobalConfig.setScreenOn(true);
        }
    }
}
