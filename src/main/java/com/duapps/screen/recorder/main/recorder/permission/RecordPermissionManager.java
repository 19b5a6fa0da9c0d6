package com.duapps.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.briromex.base.log.Logger;

/**
 * Gets and keeps the screen capture permission (a MediaProjection). A request starts
 * {@link DuRecordPermissionPromptActivity}, which asks the system and answers with the local
 * broadcast {@link #ACTION_PERMISSION_RESULT}; the projection made from that answer is kept until
 * {@link #stopProjection()} or until the system stops it.
 */
public class RecordPermissionManager {

    private static final String TAG = "RecordPermissionManager";

    /** Local broadcast sent by DuRecordPermissionPromptActivity with the system's answer. */
    public static final String ACTION_PERMISSION_RESULT = "com.duapps.screen.recorder.SCREEN_RECORD_PERMISSION";

    /** Holds the granted projection; a null projection means the permission was not granted. */
    public static class ProjectionHolder {
        public MediaProjection projection;
    }

    /** Told once with the outcome of {@link #requestProjection}. */
    public interface PermissionCallback {
        void onResult(ProjectionHolder holder);
    }

    private static final ProjectionHolder HOLDER = new ProjectionHolder();
    private static BroadcastReceiver pendingReceiver;

    /** Whether a projection is held now. */
    public static synchronized boolean hasProjection() {
        return HOLDER.projection != null;
    }

    public static synchronized ProjectionHolder getProjectionHolder(Context context) {
        return HOLDER;
    }

    /** Stops and forgets the held projection. */
    public static void stopProjection() {
        MediaProjection projection;
        synchronized (RecordPermissionManager.class) {
            projection = HOLDER.projection;
            HOLDER.projection = null;
        }
        if (projection != null) {
            projection.stop();
        }
    }

    /**
     * Hands the held projection to the callback at once, or asks the user through
     * DuRecordPermissionPromptActivity and hands on the result when it comes back.
     */
    public static void requestProjection(final Context context, final PermissionCallback callback) {
        if (hasProjection()) {
            callback.onResult(HOLDER);
            return;
        }
        final Context appContext = context.getApplicationContext();
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                synchronized (RecordPermissionManager.class) {
                    if (pendingReceiver == this) {
                        pendingReceiver = null;
                    }
                }
                int resultCode = intent.getIntExtra("result_code", Activity.RESULT_CANCELED);
                Intent data = intent.getParcelableExtra("data");
                onPermissionResult(appContext, resultCode, data);
                callback.onResult(HOLDER);
            }
        };
        synchronized (RecordPermissionManager.class) {
            // Only the newest request is answered; an older one still waiting is dropped.
            if (pendingReceiver != null) {
                broadcastManager.unregisterReceiver(pendingReceiver);
            }
            pendingReceiver = receiver;
        }
        broadcastManager.registerReceiver(receiver, new IntentFilter(ACTION_PERMISSION_RESULT));

        Intent intent = new Intent(appContext, DuRecordPermissionPromptActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("need_show_pre_dialog", false);
        appContext.startActivity(intent);
    }

    /** Makes the projection from a granted result; a refused result leaves none. */
    private static void onPermissionResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            Logger.info(TAG, "screen capture refused");
            return;
        }
        MediaProjection projection = null;
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(resultCode, data);
        } catch (RuntimeException e) {
            Logger.error(TAG, "failed to create the projection", e);
        }
        if (projection == null) {
            return;
        }
        // The system may stop the projection (for instance from the notification shade); the
        // held one is then dropped so the next request asks again.
        final MediaProjection created = projection;
        created.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                synchronized (RecordPermissionManager.class) {
                    if (HOLDER.projection == created) {
                        HOLDER.projection = null;
                    }
                }
            }
        }, new Handler(Looper.getMainLooper()));
        synchronized (RecordPermissionManager.class) {
            HOLDER.projection = created;
        }
    }
}
