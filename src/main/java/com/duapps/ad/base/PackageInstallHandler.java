package com.duapps.ad.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.duapps.ad.tracker.AdTracker;

/**
 * Starts the ad SDK in a process: it keeps the application context for the parts that have none
 * of their own, and hands each newly installed package to AdTracker, which rewards installs that
 * follow an offer click. The host app calls init once on start.
 */
public class PackageInstallHandler extends BroadcastReceiver {
    private static PackageInstallHandler instance;
    private final Context context;

    private PackageInstallHandler(Context context) {
        this.context = context;
    }

    public static synchronized PackageInstallHandler init(Context context) {
        if (instance == null) {
            instance = new PackageInstallHandler(context.getApplicationContext());
            AdTracker.init(context);
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            if (Build.VERSION.SDK_INT >= 33) {
                instance.context.registerReceiver(instance, filter, Context.RECEIVER_EXPORTED);
            } else {
                instance.context.registerReceiver(instance, filter);
            }
        }
        return instance;
    }

    /**
     * Null until init has been called.
     */
    public static PackageInstallHandler getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Reports one ad event with its values. The ad stats service is not part of the app, so the
     * event is written to the log.
     */
    public static void reportBundle(String name, Bundle bundle) {
        ToolboxLog.logDebug("AdStats", name + " " + bundle);
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // An update of an installed app is not a new install.
        if (intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        AdTracker.getInstance().onAppInstalled(intent.getData().getSchemeSpecificPart());
    }
}
