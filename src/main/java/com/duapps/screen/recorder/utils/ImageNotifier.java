/*
 * Registers a newly saved image in the records store as a LocalVideo with zero duration, a
 * timestamp in seconds and the isOutput flag as its watermarked value. It then passes the path to
 * ExifHelper.scanFile and sends a local broadcast carrying the path, which only receivers in this
 * process can get.
 */
package com.duapps.screen.recorder.utils;

import android.content.Context;
import android.content.Intent;

import com.duapps.screen.recorder.main.records.LocalVideo;
import com.duapps.screen.recorder.main.records.VideoDao;

public class ImageNotifier {
    public static void addImageAndBroadcast(Context context, String path, boolean isOutput) {
        LocalVideo localVideo = new LocalVideo();
        localVideo.setLocalPath(path);
        localVideo.setDurationMs(0);
        localVideo.setDate(System.currentTimeMillis() / 1000);
        localVideo.setWatermarked(isOutput);
        VideoDao.insert(localVideo);
        ExifHelper.scanFile(path);

        Intent intent = new Intent("com.duapps.screen.recorder.action.ADD_NEW_IMAGE");
        intent.putExtra("key_image_path", path);
        android.support.v4.content.LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
