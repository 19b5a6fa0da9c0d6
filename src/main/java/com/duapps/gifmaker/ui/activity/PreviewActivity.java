/*
 * Shows a preview screen for a FrameSource handed over through a static field. On the save button,
 * it encodes the frames to a timestamped GIF on a background thread and then opens
 * ResultPageActivity with that file's Uri. start must set the source before save is pressed,
 * because saveGif reads whatever sourceGif holds at that moment.
 */
package com.duapps.gifmaker.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.briromex.base.thread.BackgroundExecutor;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.convert.GifConverter;
import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.edit.gif.GifEncoder2;
import com.duapps.gifmaker.util.FileUtil;

import java.io.File;

public class PreviewActivity extends BaseActivity {

    /**
     * Shared by all instances, so a later start call replaces the frames any open preview would
     * save.
     */
    private static com.duapps.gifmaker.source.FrameSource sourceGif ;
    private Button saveButton;

    /**
     * The frames stay in the static sourceGif, since an Intent cannot carry a FrameSource.
     */
    public static void start(Activity activity, com.duapps.gifmaker.source.FrameSource source) {
        sourceGif = source;
        activity.startActivity(new Intent(activity, PreviewActivity.class));
    }

    private void saveGif() {
        final GifConverter converter = new GifEncoder2(20);
        // Names the file by the current time in milliseconds, inside the app's root directory.
        final String fileName = FileUtil.getRootDir(this) + File.separator + System.currentTimeMillis()+".gif";
        // The encode blocks, so it runs in the background, off the click handler.
        BackgroundExecutor.executeInBackground(new Runnable() {
            @Override
            public void run() {
                // Progress is ignored; this screen shows none while encoding.
                converter.encode(sourceGif,fileName, new ProgressListener() {
                    @Override
                    public void onProgress(int current, int all) {

                    }
                });
                // Started on the main thread once encode returns, with a file Uri for the same
                // path.
                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        ResultPageActivity.start(PreviewActivity.this, Uri.fromFile(new File(fileName)));
                    }
                });
            }
        });
    }

    @Override
    protected void onPreInit() {

    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_preview);
        saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGif();
            }
        });
    }

    @Override
    protected void onPostInit() {

    }

    @Override
    public String getActivityAlias() {
        return "预览界面";
    }
}
