/*
 * Converts one video file into a GIF on a background thread while a dialog shows the percentage
 * done. setSource picks the video path, and show resets the bar and starts the work. The video
 * metadata gives the size and duration, a decoder samples frames at 10 per second, and a file
 * encoder receives each frame. The listener learns of success, cancellation or error, from the
 * worker thread or, for a metadata failure, from the calling thread. Dismissing the dialog sets a
 * volatile cancel flag and stops the decoder.
 */
package com.duapps.gifmaker.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.callback.FrameListener;
import com.duapps.gifmaker.encoder.FileGifEncoder;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.VideoToImageDecoder;
import com.duapps.screen.recorder.codec.MediaUtil;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.utils.PermissionHelper;
import com.duapps.screen.recorder.utils.Size;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.util.List;

public class GifTransformDialog extends BaseDialog {
    private final View contentView;
    private ProgressBar progressBar;
    private TextView subtitle;
    private TextView progressText;
    private VideoToImageDecoder player;
    private String sourcePath;
    private TransformListener listener;
    /**
     * Volatile because the UI thread writes it on cancel and the worker thread reads it after
     * decoding.
     */
    private volatile boolean cancelled = false;

    public GifTransformDialog(Context context) {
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
        subtitle.setText(R.string.dugif_transforming);
        setView(contentView);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                Logger.log("GifTransformationDialog", "ask to stop");
                cancelTransform();
            }
        });

    }

    private void updateProgress(int progress, int max) {
        // The percentage is computed on the caller's thread and posted to the UI thread, so the
        // worker can call this directly. For example, 12 of 45 frames shows 26%.
        final int current = (int) (progress * 100f / max);

        BackgroundExecutor.runOnUi(new Runnable() {
            @Override
            public void run() {

                progressText.setText(current + "%");
                progressBar.setProgress(current);
            }
        });

    }


    private void startTransform() {
        cancelled = false;
        // Metadata is read on the calling thread before any work starts. If it is missing, the
        // error is reported at once and no decoder is created.
        MediaUtil.VideoMetaData data = MediaUtil.getVideoMetaData(sourcePath, false);
        if (data == null) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        final int width = data.width;
        final int height = data.height;
        // Expected frames at 10 fps with duration in milliseconds, so 4500 ms gives 45 frames. At
        // least 1, so a video shorter than 100 ms does not divide the progress by zero.
        final int totalFrames = Math.max(1, data.duration * 10 / 1000);
        //start convert
        final int[] frameIndex = {0};
        // Set when the decoder reports an error, so the half-written GIF is not reported as a success.
        final boolean[] failed = {false};
        Logger.log("GifTransformationDialog", "use file:" + sourcePath);
        // Assigned before the worker runs, so cancelTransform can stop it from the UI thread.
        player = new VideoToImageDecoder();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The output is deleted again on cancellation or on a decoder error.
                    File file = new File(FileUtil.getPermanentDir(), System.currentTimeMillis() + ".gif");
                    final FrameListener encoder = new FileGifEncoder();

                    // The encoder is opened at the video's full size before any frame arrives.
                    encoder.open(width, height, file.getPath());
                    encoder.onStart();

                    final File sourceFile = new File(sourcePath);

                    player.setDataSource(sourceFile.getAbsolutePath());
                    player.setFrameRate(10);
                    player.setSizeProvider(new Size(width, height));
                    player.setErrorListener(new VideoToImageDecoder.DecodeErrorListener() {
                        @Override
                        public void onDecoderError(String e) {
                            failed[0] = true;
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                    });
                    player.setFrameListener(new VideoToImageDecoder.FrameListener() {
                        @Override
                        public void onFrame(Bitmap frame) {
                            encoder.onFrame(frame, 100L);
                            // The counter is read and then incremented, so the first frame reports
                            // 0 of totalFrames. Frames beyond the duration estimate push the value
                            // past 100.
                            updateProgress(frameIndex[0]++, totalFrames);
                        }
                    });
                    // start blocks this worker thread until decoding ends, is stopped or fails;
                    // the outcome checks below depend on that.
                    player.start();
                    // The encoder is stopped only after start returns.
                    encoder.onStop();
                    //if not cancelled, then complete
                    if (cancelled) {
                        Logger.log("GifTransformationDialog", "stoped");
                        file.delete();
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    } else if (failed[0]) {
                        // No listener call here, because onDecoderError has already reported the
                        // error.
                        file.delete();
                    } else {
                        // Forces the bar to 100% in case fewer frames arrived than the duration
                        // estimate.
                        updateProgress(totalFrames, totalFrames);
                        if (listener != null) {
                            listener.onSuccess(file.getAbsoluteFile());
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are logged and reported to the listener as an error.
                    Logger.error("error for transform", e);
                    if (listener != null) {
                        listener.onError();
                    }
                }

            }
        });

    }

    public void cancelTransform() {
        // The flag is set before the player is stopped, so the worker sees it once start returns.
        cancelled = true;
        if (player != null) {
            player.stop();
        }
    }

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first path is used. A type other than 5, or a list without exactly one entry, is
     * only logged, not rejected, and an empty list throws at get(0).
     */
    public void setSource(List<String> sources, int type) {
        if (type != 5) {
            Logger.warn("cant use type " + type);
        }
        if (sources.size() != 1) {
            for (String uri : sources) {
                Logger.log("GifTransformationDialog", uri);
            }
            Logger.warn("cant use src.");
        }
        sourcePath = sources.get(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A permission trigger dismisses the dialog, which cancels the transform through the
        // dismiss listener.
        PermissionHelper.register(getContext(), "GifTransformationDialog", new PermissionHelper.PermissionCallback() {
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
        PermissionHelper.unregister(getContext(), "GifTransformationDialog");
    }

    @Override
    public void show() {
        super.show();
        // Resets the bar before starting, so a reshown dialog does not keep the last percentage.
        updateProgress(0, 100);
        startTransform();
    }

    public interface TransformListener {
        void onSuccess(File file);

        void onCancelled();

        void onError();
    }
}
