/*
 * Supplies a file for a URL, either from a file already on disk at the given path or by
 * downloading the URL to that path through a Volley queue. fetchFile checks the disk first and
 * answers at once on the caller's thread, or else hands off to requestFile, whose listeners report
 * back later through the same callback. One shared instance is handed out by getInstance, and it
 * holds no per-request state.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.caption.font;

import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.duapps.gifmaker.autoemoji.download.FileDownloadRequest;
import com.duapps.gifmaker.autoemoji.usage.EmojiCallback;
import com.briromex.base.log.Logger;

import java.io.File;

/**
 * 文件下载的
 */

public class FileFetcher {


    private static FileFetcher instance = null;

    private FileFetcher() {
    }

    public static FileFetcher getInstance() {
        if (instance == null) {
            synchronized (FontDownloadManager.class) {
                if (instance == null) {
                    instance = new FileFetcher();
                }
            }
        }
        return instance;
    }

    /**
     * Queues a FileDownloadRequest that writes to path. The outcome arrives later through one of
     * the two listeners, with a failure reduced to the error's message.
     */
    private void requestFile(final EmojiCallback<File> callback, final String url, String path, RequestQueue requestQueue) {
        FileDownloadRequest request = new FileDownloadRequest(
                url, new Response.Listener<File>() {
            @Override
            public void onResponse(File file) {
                callback.deliver(file);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log("FileFetcherWithDiskCache", error);
                Logger.d("FileFetcherWithDiskCache", "failed for get items");
                callback.deliverError(error.getMessage());
            }
        },
                new File(path));
        requestQueue.add(request);
    }


    /**
     * Any existing file at the path counts, whatever its content; an empty or null path counts as
     * absent.
     */
    private boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            File file = new File(path);
            return file.exists();
        }
    }

    /**
     * A null callback is tolerated on both paths. On success the callback gets a File built from
     * path, not the object the request produced.
     */
    public void fetchFile(final String url,
                          final EmojiCallback<File> callback,
                          final String path,
                          RequestQueue requestQueue) {
        if (fileExists(path)) {
            if (callback != null) {
                callback.deliver(new File(path));
            }
        } else {
            requestFile(new EmojiCallback<File>() {
                @Override
                public void deliver(File file) {
                    File cacheFile = new File(path);
                    if (cacheFile == null) {
                        callback.deliverError("no such file for "+url);
                    } else {
                        if (callback != null) {
                            callback.deliver(cacheFile);
                        }
                    }
                }

                @Override
                public void deliverError(String errMsg) {
                    if (callback != null) {
                        callback.deliverError(errMsg);
                    }
                }
            }, url, path, requestQueue);
        }
    }
}
