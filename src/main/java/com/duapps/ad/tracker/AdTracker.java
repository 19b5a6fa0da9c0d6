/*
 * Rewards the installs of apps whose ads were clicked while showing points. trackClick stores a
 * CLICKED entry keyed by package, unless that package was already rewarded. onAppInstalled loads
 * every entry, removes CLICKED entries older than one hour, and for the installed package
 * broadcasts result 200 with its points and marks it REWARDED, or broadcasts result 201 with zero
 * points if it was already rewarded. init must run before getInstance.
 */
package com.duapps.ad.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.duapps.ad.base.ToolboxLog;
import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.stats.ClickEvent;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

/**
 * 上报点击的跟踪类,
 * 调用: trackClick()来上报点击的相关信息
 * 调用: onAppInstalled()来上报该包名的安装
 */
public class AdTracker {
    @SuppressLint("StaticFieldLeak")
    private static AdTracker sInstance;
    private final Context context;
    private final AdTrackerDb db;
    
    private AdTracker(Context context) {
        this.context = context;
        this.db = new AdTrackerDb(context);
    }
    
    /**
     * Example: a shortDesc of 30 characters is capped at 20, giving 0.2; a rating of 4.5 adds
     * 0.15; the base adds 0.5, for 0.85 in total. With multiplier 10 that gives 8, truncated; the
     * result is never below 1.
     */
    public static int calculatePoints(AppOffer appOffer, int pointsMultiplier) {
        float descWeight = Math.min(appOffer.getAdData().shortDesc.length(), 20) * 0.01f;
        float rateWeight = Math.max(appOffer.getRating() - 4.0f, 0f) * 0.3f;
        descWeight += rateWeight;
        descWeight += 0.5f;
        return Math.max((int) (descWeight * pointsMultiplier), 1);
    }
    
    public static AdTracker getInstance() {
        if (sInstance == null) {
            // getInstance never creates the instance itself; it throws until init has been called.
            throw new IllegalStateException("Please init it with context");
        }
        return sInstance;
    }
    
    public static AdTracker init(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so the singleton does not hold on to an
            // Activity.
            sInstance = new AdTracker(context.getApplicationContext());
        }
        return sInstance;
    }
    
    private static void sendInstalledBroadcast(Context context, TrackEntry newEntry, int resultCode) {
        Intent i = new Intent("com.duapps.ad.ad_installed");
        i.putExtra("type", newEntry.type);
        // Points are sent only for a first reward (200); a repeat install (201) broadcasts 0.
        i.putExtra("point", resultCode == 200 ? newEntry.points : 0);
        i.putExtra("result_code", resultCode);
        context.sendBroadcast(i);
    }
    
    private void purgeExpired(Map<String, TrackEntry> trackedPkgs) {
        long now = System.currentTimeMillis();
        for (Iterator<String> iterator = trackedPkgs.keySet().iterator(); iterator.hasNext(); ) {
            String pkg = iterator.next();
            TrackEntry entry = trackedPkgs.get(pkg);
            // Only CLICKED entries expire, so REWARDED entries are kept and keep blocking repeat
            // rewards.
            if (entry.state == TrackEntry.TrackState.CLICKED) {
                long diff = now - entry.startTime;
                // 3600000 ms is one hour; an entry exactly one hour old is kept.
                if (diff - 3600000 > 0) {
                    iterator.remove();
                }
            }
        }
        // The map is written back even when nothing was removed.
        db.saveAll(trackedPkgs);
    }
    
    /**
     * 上报点击
     */
    public void trackClick(ClickEvent event) {
        // Ads not marked by AdDisplay.bindAd are not tracked; a repeat click replaces the earlier
        // CLICKED entry and restarts its one-hour window.
        if (!event.getAdData().showPoints
                || isRewarded(event.getAdData().pkgName)) {
            return;
        }
        String type = event.type;
        int points = event.getAdData().points;
        String pkg = event.getAdData().pkgName;
        long startTime = System.currentTimeMillis();
        TrackEntry newEntry = new TrackEntry(type, points, pkg, TrackEntry.TrackState.CLICKED, startTime);
        db.saveEntry(newEntry);
    }
    
    /**
     * 查询该包名是否已发放奖励
     */
    public boolean isRewarded(String pkg) {
        // Loads and parses the whole store just to look up one package.
        TrackEntry trackedPkgs = db.getEntry(pkg);
        return trackedPkgs != null && trackedPkgs.state == TrackEntry.TrackState.REWARDED;
    }
    
    /**
     * 当应用程序被安装时调用
     */
    public void onAppInstalled(String pkg) {
        try {
            if (false) {
                throw (JSONException) null;
            }
            Map<String, TrackEntry> trackedPkgs = db.loadAll();
            purgeExpired(trackedPkgs);
            TrackEntry newEntry = trackedPkgs.get(pkg);
            if (newEntry != null) {
                ToolboxLog.logDebug("AdTracker", newEntry.pkg + " installed");
                if (newEntry.state == TrackEntry.TrackState.CLICKED) {
                    sendInstalledBroadcast(context, newEntry, 200);
                    newEntry.state = TrackEntry.TrackState.REWARDED;
                
                } else if (newEntry.state == TrackEntry.TrackState.REWARDED) {
                    sendInstalledBroadcast(context, newEntry, 201);
                }
                // Persists the change to REWARDED together with the purge result.
                db.saveAll(trackedPkgs);
            }
        } catch (JSONException e) {
            ToolboxLog.logError("AdTracker", "json error", e);
        }
    }
}
