/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no package registry serves.
 * Only the members the app calls; it plays nothing, it lets the editor's player code build and run.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

/**
 * A {@link SampleSource} for a file or stream the platform's extractor can read.
 */
public final class FrameworkSampleSource implements SampleSource {
    private final Context context;
    private final Uri uri;
    private final Map<String, String> headers;

    /**
     * @param headers request headers for a network uri, or null
     */
    public FrameworkSampleSource(Context context, Uri uri, Map<String, String> headers) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
    }
}
