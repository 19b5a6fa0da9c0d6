package com.duapps.screen.recorder.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.briromex.base.log.Logger;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.daldato.sdk.core.util.FileUtils;
import com.daldato.sdk.core.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers of the recorder: existence and type checks, copy, move and delete, sizes,
 * media durations, EXIF orientation, content-Uri paths and media-scanner notifications.
 */
public class ExifHelper {
    private static final String TAG = "ExifHelper";

    private ExifHelper() {
    }

    /**
     * Deletes a file or an empty directory. Returns true when the file is gone afterwards.
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && deleteFile(new File(path));
    }

    /**
     * Deletes a directory with everything in it.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        FileUtils.deleteDir(dir);
        return !dir.exists();
    }

    /**
     * Creates the directory and its parents. Returns true when it exists afterwards.
     */
    public static boolean makeDirs(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Copies src to dst, creating dst's directory. Returns false when src can't be read or dst
     * can't be written; a half-written dst is deleted.
     */
    public static boolean copyFile(String src, String dst) {
        if (!isValidFile(src) || TextUtils.isEmpty(dst)) {
            return false;
        }
        try {
            return FileUtils.copyFile(new File(src), new File(dst));
        } catch (IOException e) {
            Logger.log(TAG, "copy failed " + src + " -> " + dst, e);
            new File(dst).delete();
            return false;
        }
    }

    /**
     * Moves src to dst: a rename, or a copy and delete when the rename fails (another volume).
     */
    public static boolean moveFile(String src, String dst) {
        if (!isValidFile(src) || TextUtils.isEmpty(dst)) {
            return false;
        }
        File srcFile = new File(src);
        File dstFile = new File(dst);
        if (dstFile.getParent() != null) {
            makeDirs(dstFile.getParent());
        }
        if (srcFile.renameTo(dstFile)) {
            return true;
        }
        if (copyFile(src, dst)) {
            srcFile.delete();
            return true;
        }
        return false;
    }

    /**
     * Total size in bytes of the files under dir (or of dir itself when it is a file).
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long total = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                total += getDirSize(child);
            }
        }
        return total;
    }

    /**
     * Length of the file in bytes, 0 when it does not exist.
     */
    public static long getFileSize(File file) {
        return file != null && file.isFile() ? file.length() : 0;
    }

    /**
     * True when path names an existing, non-empty file.
     */
    public static boolean isValidFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    /**
     * True when the file exists and the platform's metadata reader finds a video track in it.
     */
    public static boolean isValidVideo(String path) {
        if (!isValidFile(path)) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
        } catch (RuntimeException e) {
            Logger.log(TAG, "not a video " + path, e);
            return false;
        } finally {
            releaseQuietly(retriever);
        }
    }

    /**
     * True when the file is a GIF whose header and frame table parse without error.
     */
    public static boolean isValidGif(String path) {
        GifHeader header = readGifHeader(path);
        return header != null && header.getStatus() == GifDecoder.STATUS_OK && header.getNumFrames() > 0;
    }

    /**
     * Duration in ms of a GIF (sum of its frame delays) or of a video (from its metadata).
     * Returns 0 when neither can be read.
     */
    public static long getDuration(String path) {
        if (!isValidFile(path)) {
            return 0;
        }
        byte[] data = readGifBytes(path);
        if (data != null) {
            GifHeader header = new GifHeaderParser().setData(data).parseHeader();
            if (header.getStatus() != GifDecoder.STATUS_OK) {
                return 0;
            }
            GifDecoder decoder = new GifDecoder(new SimpleBitmapProvider());
            decoder.setData(header, data);
            long total = 0;
            for (int i = 0; i < decoder.getFrameCount(); i++) {
                total += decoder.getDelay(i);
            }
            return total;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Logger.log(TAG, "no duration for " + path, e);
            return 0;
        } finally {
            releaseQuietly(retriever);
        }
    }

    /**
     * The file name of path, for usage reports.
     */
    public static String getPathInfo(String path) {
        return TextUtils.isEmpty(path) ? "" : new File(path).getName();
    }

    /**
     * The file's size in kilobytes, for usage reports.
     */
    public static String getFileInfo(File file) {
        return String.valueOf(getFileSize(file) / 1024) + "KB";
    }

    /**
     * The EXIF orientation of a JPEG in degrees (0, 90, 180 or 270); 0 when it has none.
     */
    public static int getOrientation(String path) {
        if (!isValidFile(path)) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Logger.log(TAG, "no exif in " + path, e);
            return 0;
        }
    }

    /**
     * Resolves a file or content Uri to a file path; null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) || context == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return column >= 0 ? cursor.getString(column) : null;
            }
        } catch (RuntimeException e) {
            Logger.log(TAG, "cannot resolve " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Asks the media scanner to add a new or changed file to the media store.
     */
    public static void scanFile(String path) {
        Context context = getApplicationContext();
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Removes a deleted file's row from the media store.
     */
    public static void onFileDeleted(String path) {
        Context context = getApplicationContext();
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }
        try {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (RuntimeException e) {
            Logger.log(TAG, "media store delete failed " + path, e);
        }
    }

    /**
     * The running application, for the media-store calls whose callers hold no Context. Read
     * through ActivityThread, which every app process has, so this class needs no app class.
     */
    private static Context getApplicationContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Logger.log(TAG, "no application context", e);
            return null;
        }
    }

    /** Reads the whole file when it starts with the GIF signature, else null. */
    private static byte[] readGifBytes(String path) {
        if (!isValidFile(path)) {
            return null;
        }
        File file = new File(path);
        if (file.length() > Integer.MAX_VALUE) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int offset = 0;
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        } catch (IOException e) {
            Logger.log(TAG, "cannot read " + path, e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
        if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return null;
        }
        return data;
    }

    private static GifHeader readGifHeader(String path) {
        byte[] data = readGifBytes(path);
        return data == null ? null : new GifHeaderParser().setData(data).parseHeader();
    }

    public static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // release() declares IOException on newer platforms; the retriever is done either way.
        }
    }

    /** Frames are never decoded here, but GifDecoder needs a provider to be built. */
    private static class SimpleBitmapProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }
    }
}
