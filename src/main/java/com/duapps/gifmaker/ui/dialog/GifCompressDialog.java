/*
 * Shows a progress dialog while a GIF file is shrunk to fit a size limit on a background thread.
 * Each of the file, limit and app-name setters rebuilds the subtitle from the file's length, so
 * setFile must come first. show starts compression; progress callbacks are posted to the UI
 * thread, and the result goes to the listener from the worker thread. Dismissing the dialog,
 * including when the permission helper fires, cancels compression.
 */
package com.duapps.gifmaker.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.GifCompressTool;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.utils.PermissionHelper;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;

public class GifCompressDialog extends BaseDialog {
    private final View contentView;
    private ProgressBar progressBar;
    private TextView progressText;
    private GifCompressTool compressor;
    private long sizeLimit;
    private File file;
    private String appName;
    private CompressListener listener;

    private TextView subtitle;

    public GifCompressDialog(Context context) {
        super(context);
        setTitle(R.string.dugif_save_setting_dialog_title);
        setCustomWidth(true);
        setDialogWidth(context.getResources().getDimensionPixelOffset(R.dimen.dugif_saving_dialog_width));
        setCanceledOnTouchOutside(true);

        contentView = LayoutInflater.from(context).inflate(R.layout.dugif_transform_dialog, new FrameLayout(context), false);


        subtitle = (TextView) findViewById(R.id.subtitle);
        progressBar = (ProgressBar) contentView.findViewById(R.id.transform_progress_bar);
        progressText = (TextView) contentView.findViewById(R.id.transform_progress_text);
        subtitle = (TextView) contentView.findViewById(R.id.subtitle);

        setView(contentView);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                Logger.log("GifCompressDialog", "ask to stop");
                cancelCompress();
            }
        });

    }

    /**
     * Turns a raw count into a whole percentage. For example, progress 37 of max 200 gives 18,
     * because the cast drops the .5. It touches views, so it must run on the UI thread.
     */
    private void updateProgress(int progress, int max) {
        int current = (int) (progress * 100f / max);
        progressText.setText(current + "%");
        progressBar.setProgress(current);
    }

    private void updateSubtitle() {
        // Both sizes are rounded up to whole megabytes, so a 5.2 MB file with a 5 MB limit reads
        // as 6 against 5.
        int currentSize = (int) Math.ceil(file.length() / 1024.0 / 1024.0);
        int expectedSize = (int) Math.ceil(sizeLimit / 1024.0 / 1024.0);
        String str = getContext().getString(R.string.dugif_size_over_share_app_limit, currentSize, appName, expectedSize);
        subtitle.setText(str);
    }


    private void startCompress() {
        compressor = new GifCompressTool();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The nanosecond clock gives each run its own output name in the permanent
                // directory.
                final File result = new File(FileUtil.getPermanentDir(), System.nanoTime() + "_result.gif");
                compressor.compressGif(file, result, sizeLimit, new ProgressListener() {
                    @Override
                    public void onProgress(final int progress, final int max) {
                        BackgroundExecutor.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                updateProgress(progress, max);
                            }
                        });
                    }
                });

                // A missing output file has length zero, so a run that wrote nothing, for example
                // after cancellation, is reported as a failure. The listener is called without a
                // null check and on the worker thread, so it must be set before show.
                if (result.length() <= 0) {
                    Logger.log("GifCompressDialog", "force to stop");
                    listener.onFailed();
                } else {
                    listener.onSuccess(result);
                }
            }
        });
    }

    /**
     * Called from the dismiss listener. It relies on show having created the compressor.
     */
    public void cancelCompress() {
        compressor.cancel();
    }

    public void setSizeLimit(long sizeLimit) {
        this.sizeLimit = sizeLimit;
        updateSubtitle();
    }

    public void setListener(CompressListener listener) {
        this.listener = listener;
    }

    public void setFile(File file) {
        this.file = file;
        updateSubtitle();
    }

    public void setAppName(String appName) {
        this.appName = appName;
        updateSubtitle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While the dialog is shown, a permission trigger dismisses it, and that cancels
        // compression through the dismiss listener.
        PermissionHelper.register(getContext(), "GifCompressDialog", new PermissionHelper.PermissionCallback() {
            @Override
            public boolean onTrigger() {
                dismiss();
                return false;
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters under the same key used in onStart.
        PermissionHelper.unregister(getContext(), "GifCompressDialog");
    }

    @Override
    public void show() {
        super.show();
        // Resets the bar to zero before each run, because the dialog can be shown again.
        updateProgress(0, 100);
        startCompress();
    }

    public interface CompressListener {
        void onSuccess(File file);

        void onFailed();
    }
}
