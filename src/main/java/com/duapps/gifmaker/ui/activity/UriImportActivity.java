package com.duapps.gifmaker.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.utils.ExifHelper;

/**
 * Activity for importing from URI.
 */
public abstract class UriImportActivity extends Activity {

    /**
     * Reads the URI from the intent data, falling back to the stream extra.
     */
    private Uri getIntentUri() {
        // The data URI takes priority. EXTRA_STREAM is read only when the intent carries no data.
        Intent it = getIntent();
        Uri uri = it.getData();
        if (uri == null) {
            uri = it.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return uri;
    }

    /**
     * Each path sends exactly one result report and calls exactly one of onImportSuccess or
     * onImportFailed, then finishes. isValidFile receives whatever path getPath returns.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Uri intentUri = getIntentUri();
        if (intentUri == null) {
            UsageReporter.reportRequested(getEventName(), "result_failed");
            onImportFailed();
        } else {
            String path = ExifHelper.getPath(this, intentUri);
            if (isValidFile(path)) {
                UsageReporter.reportRequested(getEventName(), "result_success");
                onImportSuccess(path);
            } else {
                UsageReporter.reportRequested(getEventName(), "result_failed");
                onImportFailed();
            }
        }
        // Called after the callbacks, so they run while this activity is still alive.
        finish();
    }

    /**
     * Check if current file is valid file to import.
     */
    protected abstract boolean isValidFile(String filePath);

    /**
     * Retrive the event name for event requests reporting.
     */
    protected abstract String getEventName();

    /**
     * Uses to handle the import successfully event.
     *
     * @param filePath file path to import
     */
    protected abstract void onImportSuccess(String filePath);

    /**
     * Uses to handle the import failure event.
     */
    protected abstract void onImportFailed();
}
