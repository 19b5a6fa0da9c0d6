package com.daldato.notify.ui;

import android.content.Context;
import android.content.Intent;

import com.daldato.core.notify.AppContext;
import com.daldato.core.notify.model.NotifyItem;
import com.daldato.notify.ui.view.NotifyDialogActivity;
import com.daldato.sdk.base.DebugConfig;

/**
 * Entry point of the notify module. The app calls init on start; a received item is then shown
 * with show, which keeps it and opens it as a dialog.
 */
public class NotifyUi {

    /** Action type that opens the app. */
    public static final String ACTION_OPEN_APP = "open_app";

    public static void init(AppContext.Builder builder) {
        AppContext.set(builder);
        DebugConfig.DEBUG = builder.debug;
        DebugConfig.logEnabled = builder.debug;
        DebugConfig.debugMode = builder.debug;
        AppContext.registerAction(ACTION_OPEN_APP, new AppContext.NotifyAction() {
            @Override
            public boolean perform(String notifyId, Object extra) {
                Context context = AppContext.get();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent == null) {
                    return false;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Keeps the item and opens it in NotifyDialogActivity. Its image must already be at
     * AppContext.getImageFile, or the dialog closes at once.
     */
    public static void show(NotifyItem item) {
        AppContext.putNotifyItem(item);
        Context context = AppContext.get();
        Intent intent = new Intent(context, NotifyDialogActivity.class);
        intent.putExtra("extra_notify_id", item.id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
