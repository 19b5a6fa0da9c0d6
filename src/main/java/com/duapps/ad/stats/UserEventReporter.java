// The ad stats service is an ad service outside the app, not rebuilt: these reports go to the log
// through PackageInstallHandler.reportBundle, which is where a stats client would take them.
package com.duapps.ad.stats;

import android.content.Context;
import android.os.Bundle;

import com.duapps.ad.base.PackageInstallHandler;

/**
 * Reports what the user saw and did: an offer shown at a list position, and an interstitial
 * shown, clicked or closed.
 */
public class UserEventReporter {
    /**
     * One offer shown at the given position.
     */
    public static void report(Context context, ClickEvent event, int position) {
        Bundle bundle = new Bundle();
        bundle.putString("pkg", event.getAdData().pkgName);
        bundle.putString("type", event.type);
        bundle.putInt("position", position);
        PackageInstallHandler.reportBundle("offer_show", bundle);
    }

    private static void reportInterstitial(String name, int sid) {
        Bundle bundle = new Bundle();
        bundle.putInt("sid", sid);
        PackageInstallHandler.reportBundle(name, bundle);
    }

    public static void reportInterstitialClick(Context context, int sid) {
        reportInterstitial("interstitial_click", sid);
    }

    public static void reportInterstitialClose(Context context, int sid) {
        reportInterstitial("interstitial_close", sid);
    }

    public static void reportInterstitialShow(Context context, int sid) {
        reportInterstitial("interstitial_show", sid);
    }
}
