package com.duapps.gifmaker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.ui.activity.MainActivity;

/**
 * Keeps the app in the foreground under notification id 3000 and starts itself again from
 * onDestroy.
 */
public class DaemonService extends Service {
    public static void startDaemon(Context context) {
        Intent i = new Intent(context, DaemonService.class);
        i.setAction("start_foreground");
        context.startService(i);
    }

    /**
     * The stop action also goes through startService, so it creates the service if it is not
     * running. Below API N the action is ignored.
     */
    public static void stopDaemon(Context context) {
        Intent i = new Intent("stop_foreground");
        i.setClass(context, DaemonService.class);
        context.startService(i);
    }

    /**
     * Returns null if building throws NoSuchMethodError. The pre-N caller checks for null; the N
     * path passes the result to startForeground unchecked.
     */
    private static Notification createNotification(Context context) {
        Notification notification = null;
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT: this pending intent can be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(pendingIntent);

            notification = builder.build();

            notification.icon = R.mipmap.ic_launcher;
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
        // Restarts the service every time it is destroyed, using the application instance rather
        // than this service's context.
        startDaemon(GIFMakerApp.getInstance());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("start_foreground".equals(action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    startForeground(3000, createNotification(getApplicationContext()));
                } else {
                    Notification notification = createNotification(getApplicationContext());
                    if (notification != null) {
                        startForeground(3000, notification);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            // GrayService posts under the same id 3000 and then removes that
                            // notification.
                            startService(new Intent(getApplicationContext(), GrayService.class));
                        }
                    }
                }
            } else if ("stop_foreground".equals(action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(true);
                }
            }
        }
        // If the process is killed, the last start or stop intent is delivered again.
        return START_REDELIVER_INTENT;
    }


    /**
     * Compat 18
     * 隐藏通知栏图标
     */
    public static class GrayService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Uses the same id 3000 as DaemonService, so stopForeground(true) below removes that
            // shared notification before this service stops itself.
            Notification notification = createNotification(getApplicationContext());
            if (notification != null) {
                startForeground(3000, notification);
            }
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }


}
