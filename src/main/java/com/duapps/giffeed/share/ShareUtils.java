/*
 * Finds installed activities that accept a GIF send intent, turns them into sorted ShareTarget
 * entries, and sends GIF files to a chosen one. queryShareTargets reads each activity's label, app
 * name, icon and the last-use time stored in FeedPreferences, sets a priority from its package,
 * then sorts with ShareTarget's ordering. filterTargets keeps only four specific picker or
 * composer activities. shareToTarget builds an explicit send intent carrying FileProvider content
 * Uris and starts it, logging the error if the activity cannot be found.
 */
package com.duapps.giffeed.share;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.duapps.giffeed.log.DuLog;
import com.duapps.giffeed.stats.FeedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareUtils {

    /**
     * Returns null when the package is not installed; the NameNotFoundException is logged, not
     * thrown.
     */
    private static String getAppLabel(Context context, String packageName) {
        String label = null;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            ApplicationInfo info = pm.getPackageInfo(packageName, 0).applicationInfo;
            label = pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            DuLog.logException("ShareWindow", ex);
        }
        return label;
    }

    public static List<ShareTarget> queryShareTargets(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/gif");

        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);

        List<ShareTarget> targets = new ArrayList<ShareTarget>();
        // Each resolved activity becomes its own target, so an app with several share activities
        // appears several times, told apart by activityName.
        for (ResolveInfo resolveInfo : resInfos) {
            ShareTarget target = new ShareTarget();
            target.packageName = resolveInfo.activityInfo.packageName;
            target.activityName = resolveInfo.activityInfo.name;
            target.label = resolveInfo.loadLabel(pm).toString();
            target.appName = getAppLabel(context, resolveInfo.activityInfo.packageName);
            target.icon = resolveInfo.loadIcon(pm);
            // Keyed by activity name, the same key ShareDialog writes after a share.
            target.lastUsed = FeedPreferences.getLastUseTime(resolveInfo.activityInfo.name);
            // Added before its priority is set; the switch below still changes this same object,
            // so the list sees the final value.
            targets.add(target);

            // Known messaging apps are listed first, in this order.
            switch (target.packageName) {
                case "com.whatsapp":
                    target.priority = 0;
                    break;

                case "com.facebook.orca":
                    target.priority = 1;
                    break;

                case "com.twitter.android":
                    target.priority = 2;
                    break;

                case "com.facebook.katana":
                    target.priority = 3;
                    break;

                default:
                    target.priority = 4;
                    break;
            }
        }

        // Sorts by priority 0 to 4, then the newest lastUsed first: WhatsApp (0) comes before any
        // priority-4 app, however recently that app was used. Collections.sort is stable, so full
        // ties keep resolver order.
        Collections.sort(targets);

        return targets;
    }

    /**
     * Returns null, not an empty list, for null or empty input. Otherwise it returns a new list in
     * input order holding only the WhatsApp contact picker, Messenger, Twitter composer and
     * Facebook composer activities; that list may be empty.
     */
    public static List<ShareTarget> filterTargets(List<ShareTarget> shareTargets) {
        List<ShareTarget> filteredShareTargets = null;
        if (shareTargets != null && !shareTargets.isEmpty()) {
            filteredShareTargets = new ArrayList<ShareTarget>();
            for (int i = 0; i < shareTargets.size(); i++) {
                ShareTarget shareTarget = shareTargets.get(i);
                // Each check needs both the package and the exact activity name, so other share
                // activities of these apps are dropped.
                if (isWhatsAppContactPicker(shareTarget) || isMessenger(shareTarget) || isTwitterComposer(shareTarget)) {
                    filteredShareTargets.add(shareTarget);
                } else if (isFacebookComposer(shareTarget)) {
                    filteredShareTargets.add(shareTarget);
                }
            }
        }
        return filteredShareTargets;
    }

    /**
     * paths must hold at least one entry, since paths.get(0) is read; ShareDialog.show only
     * proceeds with a non-empty list.
     */
    public static void shareToTarget(Context context, ShareTarget target, List<String> paths) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(target.packageName, target.activityName));
        intent.setType("image/gif");
        // Lets the start succeed when context is not an Activity. The receiving app reads the
        // files through the app's FileProvider, so it is granted read access to the Uris.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Twitter only gets the first file.
        if (paths.size() == 1 || target.packageName.contains("com.twitter.android")) {
            intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, paths.get(0)));
        } else {
            // With two or more paths to a non-Twitter target, the action becomes
            // ACTION_SEND_MULTIPLE. Three paths to Messenger give three Uris under EXTRA_STREAM.
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : paths) {
                uris.add(getShareUri(context, path));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // The target may have been uninstalled since the query; that failure is only logged, and
        // the method returns normally.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            DuLog.logException("Share", ex);
        }
    }

    /**
     * A content:// Uri for the file from the app's FileProvider (authority
     * "<package>.fileProvider"), since file:// Uris may not leave the app.
     */
    private static Uri getShareUri(Context context, String path) {
        // FileProvider throws IllegalArgumentException for a file outside the roots configured for
        // this authority.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(path));
    }

    private static boolean isWhatsAppContactPicker(ShareTarget shareTarget) {
        return shareTarget != null && shareTarget.packageName.equals("com.whatsapp") &&
                shareTarget.activityName.equals("com.whatsapp.ContactPicker");
    }

    private static boolean isFacebookComposer(ShareTarget shareTarget) {
        return shareTarget != null && shareTarget.packageName.equals("com.facebook.katana") &&
                shareTarget.activityName.equals("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
    }

    private static boolean isTwitterComposer(ShareTarget shareTarget) {
        return shareTarget != null && shareTarget.packageName.equals("com.twitter.android") &&
                shareTarget.activityName.equals("com.twitter.android.composer.ComposerShareActivity");
    }

    private static boolean isMessenger(ShareTarget shareTarget) {
        return shareTarget != null && shareTarget.packageName.equals("com.facebook.orca") &&
                shareTarget.activityName.equals("com.facebook.messenger.intents.ShareIntentHandler");
    }
}
