package com.alvarex.iplclient.basic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's install referrer ("com.android.vending.INSTALL_REFERRER", extra
 * "referrer") and hands it to IPLLib, which keeps and reports the first one.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            IPLLib.onInstallReferrerReceived(referrer);
        }
    }
}
