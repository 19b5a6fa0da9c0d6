package com.duapps.gifmaker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.gif.GifFloatManager;

/**
 * Foreground service showing the GIF recorder state under notification id 2000. Both start and
 * update rebuild the whole notification from the current state.
 */
public class NotificationService extends Service {

    private PendingIntent createBroadcastIntent(String action) {
        Intent intent = new Intent(action);
        // The intent has no component, so it is an implicit broadcast for the action. Using
        // action.hashCode() as the request code keeps separate PendingIntents for start and stop
        // clicks.
        return PendingIntent.getBroadcast(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews buildRemoteViews(boolean isRecording) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.dugif_notification_view);

        String action;
        // Defaults describe the ready state, where the button shows the recording icon.
        int stateText = R.string.dugif_gifrecorder_notification_state_ready;
        int tipText = R.string.dugif_gifrecorder_notification_click_to_start;
        int stateIcon = R.drawable.dugif_notification_recording;

        // While recording, a click on the root sends the stop action; otherwise it sends the start
        // action.
        if (isRecording) {
            action = "record_stop_click";
            stateText = R.string.dugif_gifrecorder_notification_state_recording;
            tipText = R.string.dugif_gifrecorder_notification_click_to_stop;
            stateIcon = R.drawable.dugif_notification_stop;
        } else {
            action = "record_start_click";
        }

        views.setImageViewResource(R.id.icon, R.drawable.dugif_notification_icon);
        views.setTextViewText(R.id.title, getString(stateText));
        views.setTextViewText(R.id.hint, getString(tipText));
        views.setImageViewResource(R.id.btn, stateIcon);

        views.setOnClickPendingIntent(R.id.root, createBroadcastIntent(action));

        return views;
    }

    private void showForeground() {
        // createNotification returns null if the builder throws NoSuchMethodError.
        startForeground(2000, createNotification(getApplicationContext()));
    }

    public static void startNotification(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("start_foreground");
        context.startService(intent);
    }

    public static void stopNotification(Context context) {
        Intent intent = new Intent("stop_foreground");
        intent.setClass(context, NotificationService.class);
        context.startService(intent);
    }

    /**
     * Sends through startService, so it creates the service and puts it in the foreground if it is
     * not running.
     */
    public static void updateNotification(Context context) {
        Intent intent = new Intent("update_foreground");
        intent.setClass(context, NotificationService.class);
        context.startService(intent);
    }


    private Notification createNotification(Context context) {
        Notification notification = null;
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // The recording state is taken from whether the float window is showing.
            builder.setContent(buildRemoteViews(GifFloatManager.isRecordStarted()));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setSmallIcon(R.drawable.dugif_notification_icon);

            notification = builder.build();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        return notification;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("start_foreground".equals(action)) {
                showForeground();
            } else if ("stop_foreground".equals(action)) {
                stopForeground(true);
            } else if ("update_foreground".equals(action)) {
                showForeground();
            }
        }
        // If the process is killed, the last start, stop or update intent is delivered again.
        return START_REDELIVER_INTENT;
    }

}
