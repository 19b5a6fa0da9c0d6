package com.duapps.screen.recorder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briromex.base.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells permission guides and prompts that the user has left them for the system: when the
 * system dialogs close (Home or recent-apps key, ACTION_CLOSE_SYSTEM_DIALOGS) every registered
 * callback runs, so a guide or prompt can close itself.
 */
public class PermissionHelper {
    private static final String TAG = "PermissionHelper";

    private static final Map<String, PermissionCallback> callbacks = new LinkedHashMap<String, PermissionCallback>();
    private static Context receiverContext;

    private static final BroadcastReceiver closeSystemDialogsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            trigger();
        }
    };

    private PermissionHelper() {
    }

    /**
     * Adds a callback under key, replacing an earlier one with the same key.
     */
    public static synchronized void register(Context context, String key, PermissionCallback callback) {
        if (key == null || callback == null) {
            return;
        }
        callbacks.put(key, callback);
        if (receiverContext == null) {
            receiverContext = context.getApplicationContext();
            receiverContext.registerReceiver(closeSystemDialogsReceiver,
                    new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * Removes the callback under key; the receiver goes once no callback is left.
     */
    public static synchronized void unregister(Context context, String key) {
        callbacks.remove(key);
        if (callbacks.isEmpty() && receiverContext != null) {
            try {
                receiverContext.unregisterReceiver(closeSystemDialogsReceiver);
            } catch (IllegalArgumentException e) {
                Logger.debug(TAG, "receiver was not registered");
            }
            receiverContext = null;
        }
    }

    /**
     * Runs every callback; one that returns true has finished its job and is removed.
     */
    private static void trigger() {
        List<Map.Entry<String, PermissionCallback>> entries;
        synchronized (PermissionHelper.class) {
            entries = new ArrayList<Map.Entry<String, PermissionCallback>>(callbacks.entrySet());
        }
        for (Map.Entry<String, PermissionCallback> entry : entries) {
            if (entry.getValue().onTrigger()) {
                unregister(receiverContext, entry.getKey());
            }
        }
    }

    /**
     * Runs when the user leaves a permission guide for the system.
     */
    public interface PermissionCallback {
        /**
         * @return true when the callback is done and can be removed
         */
        boolean onTrigger();
    }
}
