/*
 * A notification listener service whose only behaviour is to tell a statically registered callback
 * when it is created; posted and removed notifications are ignored. The nested NotificationAccess
 * helper reads the secure setting listing enabled listeners to learn whether this package has
 * notification access. It opens the system listener-settings screen only when some activity can
 * handle that intent and access is not already granted.
 */
package com.briromex.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import java.util.List;

public class DuNotificationListenerService extends NotificationListenerService {

    public static class NotificationAccess {

        /**
         * The setting holds flattened component names separated by ':'. Any component of this
         * package counts as a match, not only this service class; entries that fail to parse are
         * skipped, and a null or empty setting gives false.
         */
        public static boolean isNotificationAccessEnabled(Context context) {
            final String pkgName = context.getPackageName();

            final String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (int i = 0; i < names.length; i++) {
                    final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        public static void requestNotificationAccess(Context context) {
            // Checked first so startActivity is never called for an intent no activity can handle,
            // which would throw ActivityNotFoundException.
            if (!canOpenNotificationSettings(context)) {
                return;
            }

            if (isNotificationAccessEnabled(context)) {
                return;
            }

            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.addFlags(0x00800000); // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            // With NO_HISTORY the settings screen leaves the back stack once the user navigates
            // away from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
        }

        public static boolean canOpenNotificationSettings(Context context) {
            final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

            final PackageManager pm = context.getApplicationContext().getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, which is what
            // an implicit startActivity call resolves to.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }
    }

    /**
     * One static callback for the whole process; each setCallback replaces it, and passing null
     * clears it.
     */
    private static Callback callback;

    public static void setCallback(Callback callback) {
        DuNotificationListenerService.callback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Guarded because nothing may have registered a callback before the system creates the
        // service.
        if (callback != null) {
            callback.onServiceCreated();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    public interface Callback {
        void onServiceCreated();
    }
}
