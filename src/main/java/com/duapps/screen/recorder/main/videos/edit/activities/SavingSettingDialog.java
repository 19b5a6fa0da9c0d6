/*
 * A settings dialog that lets the user pick frame rate, output size and one of three quality
 * levels, then hands all four values to a listener when Save is pressed. The caller must first set
 * the input size and the requested fps; each setter moves its seek bar, and the seek-bar callbacks
 * compute the values that are finally sent. A resolution bar at 0..100 maps to 10%..100% of the
 * adjusted input size, and an fps bar at 0..19 maps to 1..20 fps.
 */
package com.duapps.screen.recorder.main.videos.edit.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.utils.Size;
import com.duapps.screen.recorder.utils.SizeAdjuster;
import com.briromex.base.log.Logger;

import java.util.Locale;

/**
 * Dialog of gif setting, including fps and resolution.
 * Provide saving listener so initiator can know when to save and what settings is
 * applied. Also provides fps initialize.
 */
class SavingSettingDialog extends BaseDialog {
    //fixed values. fps reasonable from 1 to 20.0. resolution range is from 10 to 100; default fps
    // is 10; max length is 480
    interface SaveSettingsListener {
        /**
         * The quality value is an index into the high, medium and low views, so 0 means high and 2
         * means low.
         */
        void onSave(int fps, int width, int height, int quality);
    }

    /**
     * Equals the fps seek bar's max of 19 plus the offset of 1 added in applyFpsProgress.
     */
    private static final int MAX_FPS = 20;
    private static final float MIN_RESOL = .1f;
    private static final float MAX_RESOL = 1.0f;

    //raw args
    private int inputWidth, inputHeight;
    private int requestedFps;

    //video width and height to be used as denominator. all other width and height computed are
    // just this value times specific percentage
    private int videoWidth, videoHeight;

    //arranged w/h and fps to pass to save callback
    private int width, height;
    private int fps;
    private int qualityIndex;

    private int defaultFps = 10;
    /**
     * When the shorter side of the adjusted size is larger than this, the starting resolution is
     * lowered so that side comes out near this length.
     */
    private int maxSideLength = 480;

    //views
    private SeekBar fpsSeekBar;
    private final SeekBar resolutionSeekBar;
    private SaveSettingsListener saveListener;
    private final View contentView;

    public SavingSettingDialog(Context context) {
        super(context);
        this.setTitle(R.string.dugif_save_setting_dialog_title);
        setShowTitle(true);
        int diagWidth = context.getResources().getDimensionPixelOffset(R.dimen.dugif_saving_dialog_width);
        setDialogWidth(diagWidth);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.info("SavingSettingDialog", "cancel click");
            }
        });

        setPositiveButton(R.string.dugif_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.info("SavingSettingDialog", "positive click");
                dismiss();
                if (saveListener != null) {
                    // Sends whatever the latest seek-bar callbacks left in fps, width and height;
                    // with no listener set, Save just closes the dialog.
                    saveListener.onSave(fps, width, height, qualityIndex);
                }
            }
        });


        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.du_dialog_saving_settings, new FrameLayout(context), false);
        final View [] qualities = new View[] {
                contentView.findViewById(R.id.quality_high),
                contentView.findViewById(R.id.quality_medium),
                contentView.findViewById(R.id.quality_low)
        };

        //default value of qualities
        qualityIndex = 0;

        qualities[0].setSelected(true);

        View.OnClickListener linsterner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (View tmp : qualities) {
                    tmp.setSelected(false);
                }

                v.setSelected(true);
                // The selected view is found by identity, so its position in the array (0 high, 1
                // medium, 2 low) becomes qualityIndex.
                for (int i = 0; i < qualities.length; ++i) {
                    if (qualities[i] == v) {
                        qualityIndex = i;
                    }
                }
            }
        };

        for (View v : qualities) {
            v.setOnClickListener(linsterner);
        }

        resolutionSeekBar = (SeekBar) contentView.findViewById(R.id.resolution_seekbar);
        // Starts at full size; setInputSize later moves the bar to its computed starting point.
        resolutionSeekBar.setMax(100);
        resolutionSeekBar.setProgress(100);
        resolutionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyResolutionProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                UsageReporter.reportResolutionMove();
            }
        });

        fpsSeekBar = (SeekBar) contentView.findViewById(R.id.fps_seekbar);
        // A range of 0..19, which applyFpsProgress turns into 1..20 fps.
        fpsSeekBar.setMax(19);
        fpsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyFpsProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                UsageReporter.reportFpsMove();
            }
        });

        setView(contentView);
    }

    private void updateFpsLabel(View view, int fps) {
        String fmt = view.getResources().getString(R.string.dugif_nfps_fmt);
        String nfps = String.format(Locale.ENGLISH, fmt, fps);
        final TextView fpsValue = (TextView) view.findViewById(R.id.fps_value);
        fpsValue.setText(nfps);
    }

    private void updateResolutionLabel(View view, int width, int height) {
        String resol = width + "x" + height;
        final TextView fpsValue = (TextView) view.findViewById(R.id.resolution_value);
        fpsValue.setText(resol);
    }


    private void applyResolutionProgress(int progress) {
        // Example: progress 50 gives ratio 0.5*0.9+0.1 = 0.55, so a 720-pixel side becomes
        // ceil(396.0) = 396; progress 0 still keeps 10%.
        float ratio = progress / 100.0f * (MAX_RESOL - MIN_RESOL) + MIN_RESOL;
        height = (int) Math.ceil(videoHeight * ratio);
        width = (int) Math.ceil(videoWidth * ratio);

        updateResolutionLabel(contentView, width, height);
    }

    private void applyFpsProgress(int progress) {
        // Progress 0 gives 1 fps and progress 19 gives 20 fps.
        fps = progress + 1;
        updateFpsLabel(contentView, fps);
    }

    /**
     * Seekbar will read max value and calculate proper fps.
     */
    public void setRequestedFps(int requestedFps) {
        this.requestedFps = requestedFps;

        // min between max and requested
        int returnedFpsMax = Math.min(MAX_FPS, this.requestedFps);
        // Example: a request of 30 gives fps 20 and progress 19, while a request of 12 gives
        // progress 11.
        fps = returnedFpsMax;

        int progress = fps - 1;

        // SeekBar only fires its callback when the progress actually changes, so an unchanged
        // value is applied directly to still refresh fps and the label.
        if (progress == fpsSeekBar.getProgress()) {
            applyFpsProgress(progress);
        } else {
            fpsSeekBar.setProgress(progress);
        }
    }

    /**
     * Apply width and height. Provide default seekbar progress. setProgress will notify to
     * calculate desired width and height.
     */
    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;


        // All resolution math uses the adjusted size, not the raw input size.
        Size videoSize = SizeAdjuster.adjust(new Size(width, height));
        videoWidth = videoSize.getWidth();
        videoHeight = videoSize.getHeight();

        int maxProgress = resolutionSeekBar.getMax();
        if (Math.min(videoHeight, videoWidth) > maxSideLength) {
            float scale = Math.min(videoHeight, videoWidth) / (float) maxSideLength;
            // progress = (newLen / maxLenOfInput - MIN_RESOL) / (MAX_RESOL - MIN_RESOL) * maxProgress
            maxProgress = (int) (maxProgress * (1.0F / scale - 0.1) / 0.9);
            this.width = (int) (videoWidth / scale);
            this.height = (int) (videoHeight / scale);
        } else {
            this.width = videoWidth;
            this.height = videoHeight;
        }

        // Either branch ends in applyResolutionProgress, so the width and height that are finally
        // kept come from the progress value, not from the division above.
        if (resolutionSeekBar.getProgress() == maxProgress) {
            applyResolutionProgress(maxProgress);
        } else {
            resolutionSeekBar.setProgress(maxProgress);
        }
    }

    public void setSaveListener(SaveSettingsListener listener) {
        this.saveListener = listener;
    }
}
