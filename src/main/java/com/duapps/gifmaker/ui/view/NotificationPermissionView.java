/*
 * Inflates a notification-permission layout. While attached to a window, it hands a callback to
 * DuNotificationListenerService.setCallback, and on detach it passes null. When the service
 * reports that it was created, the callback brings MainActivity forward and dismisses and releases
 * the PermissionGuideWindow instance.
 */
package com.duapps.gifmaker.ui.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.ui.activity.MainActivity;
import com.duapps.screen.recorder.main.recorder.floatwindow.PermissionGuideWindow;
import com.briromex.base.DuNotificationListenerService;

public class NotificationPermissionView extends FrameLayout {

    /**
     * Only a Context constructor exists, so this view is created in code rather than inflated from
     * XML.
     */
    public NotificationPermissionView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.durec_notification_permission_layout, this);
    }

    private DuNotificationListenerService.Callback listener = new DuNotificationListenerService.Callback() {
        @Override
        public void onServiceCreated() {
            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity in
            // its task instead of stacking a new copy on top.
            MainActivity.startWithFlags(getContext(), Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The window is dismissed before releaseInstance is called on the same instance.
            PermissionGuideWindow.getInstance(GIFMakerApp.getInstance()).dismiss();
            PermissionGuideWindow.getInstance(GIFMakerApp.getInstance()).releaseInstance();
        }
    };

    private void registerListener() {
        DuNotificationListenerService.setCallback(listener);
    }

    private void unregisterListener() {
        DuNotificationListenerService.setCallback(null);
    }

    /**
     * Registering on attach and clearing on detach means the service holds this view's callback
     * only while the view is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterListener();
    }
}
