package com.duapps.ad.stats;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.duapps.ad.base.PackageInstallHandler;
import com.duapps.ad.base.ToolboxLog;
import com.duapps.ad.tracker.AdTracker;

/**
 * Handles a tap on an offer: it is reported, recorded for an install reward, and the offer's page
 * is opened (its ad URL, or the store page of its package).
 */
public class ClickTracker {
    private final Context context;

    public ClickTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void report(ClickEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString("pkg", event.getAdData().pkgName);
        bundle.putString("type", event.type);
        bundle.putInt("position", event.getAdData().position);
        PackageInstallHandler.reportBundle("offer_click", bundle);
        AdTracker.init(context).trackClick(event);
        String url = event.getAdData().adUrl;
        if (TextUtils.isEmpty(url)) {
            url = "market://details?id=" + event.getAdData().pkgName;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToolboxLog.logDebugWithError("ClickTracker", "no app opens " + url, e);
        }
    }
}
