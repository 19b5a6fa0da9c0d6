/*
 * Builds explicit share intents for one chosen activity and starts them from the given context,
 * logging and swallowing ActivityNotFoundException. Files become content URIs through a
 * FileProvider on Android N and later, and plain file URIs before that.
 */
package com.duapps.screen.recorder.main.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.briromex.base.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareIntents {
    /**
     * From API 24, passing file URIs in intents throws FileUriExposedException for apps that
     * target it, so a content URI under this authority is used; the authority must match the
     * provider declared in the manifest.
     */
    private static Uri toUri(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.duapps.gif.emoji.gifmaker.fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static void shareVideo(Context context, ShareTarget target, String path) {
        //noinspection all
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(target.packageName, target.activityName));
        intent.setType("video/*");
        // NEW_TASK is needed because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = toUri(context, new File(path));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Logger.logException("ShareUtil", ex);
        }
    }

    public static void shareImages(Context context, ShareTarget target, List<String> paths) {
        //noinspection all
        Intent intent = new Intent(Intent.ACTION_SEND);
        // With no activity name the intent is addressed to the package only, and Android picks the
        // matching activity in it.
        if (target.activityName == null) {
            intent.setPackage(target.packageName);
        } else {
            intent.setComponent(new ComponentName(target.packageName, target.activityName));
        }
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A single path, or a package containing this name, gets one EXTRA_STREAM URI built from
        // the first path only. Otherwise the action becomes ACTION_SEND_MULTIPLE with a URI list,
        // so three paths give three URIs.
        if (paths.size() == 1 || target.packageName.contains("com.twitter.android")) {
            Uri uri = toUri(context, new File(paths.get(0)));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : paths) {
                Uri uri = toUri(context, new File(path));
                uris.add(uri);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Logger.logException("ShareUtil", ex);
        }
    }

    /**
     * Wraps the one path so that it takes the single-URI branch of shareImages.
     */
    public static void shareImage(Context context, ShareTarget target, String path) {
        ArrayList<String> paths = new ArrayList<>(1);
        paths.add(path);
        shareImages(context, target, paths);
    }

    /**
     * Sends the text in EXTRA_TEXT; no file or URI is involved.
     */
    public static void shareText(final Context context, final ShareTarget target, String text) {
        //noinspection all
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(target.packageName, target.activityName));
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Logger.logException("ShareUtil", ex);
        }
    }
}
