/*
 * Volley GET request that saves the whole response body into a given file and hands that file to
 * the listener. Parsing and writing happen in parseNetworkResponse; deliverResponse then passes
 * the result to onFileSaved, which calls the listener.
 */
package com.duapps.gifmaker.autoemoji.download;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDownloadRequest extends Request {
    // 表情下载尝试次数
    private static final int EMOJI_DOWNLOAD_RETRY_COUNT = 2;
    // 表情下载超时时间，5秒
    private static final int EMOJI_DOWNLOAD_TIMEOUT_MS = 5 * 1000;
    private final Response.Listener<File> listener;
    private final File file;

    private final Response.ErrorListener errorListener;


    public FileDownloadRequest(
            final String url, final Response.Listener<File> listener, final Response.ErrorListener errorListener, final File file) {
        super(Method.GET, url, errorListener);
        // 设置获取表情网络请求超时参数
        setRetryPolicy(new DefaultRetryPolicy(EMOJI_DOWNLOAD_TIMEOUT_MS, EMOJI_DOWNLOAD_RETRY_COUNT, 2));
        this.listener = listener;
        this.file = file;
        this.errorListener = errorListener;
    }

    @Override
    protected Response<File> parseNetworkResponse(final NetworkResponse response) {
        // A file that already has content is reported as an error rather than overwritten; an
        // empty or missing file has length 0 and is written from the start.
        if (file.length() > 0) {
            // 目标文件已有内容时不覆盖
            return Response.error(new VolleyError("target file is not empty"));
        }
        byte[] data = response.data;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(data);
            } finally {
                fileOutputStream.close();
            }
            return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException ex) {
            return Response.error(new VolleyError("cant write to file", ex));
        }
    }

    protected void onFileSaved(File file) {
        // Passes the stored file rather than the argument; both are the same object returned by
        // parseNetworkResponse.
        listener.onResponse(this.file);
    }

    @Override
    protected void deliverResponse(final Object response) {
        onFileSaved((File) response);
    }
}
