/*
 * Lets the user set playback speed with a seek bar mapped exponentially from half to double speed.
 * Each change shows the factor as a two-decimal "x" label and passes it to the activity along with
 * whether it differs from the starting position. Position 75 is both the starting position and the
 * baseline that hasChanges compares against.
 */
package com.duapps.screen.recorder.main.videos.edit.tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.videos.edit.activities.BaseEditPage;
import com.duapps.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.briromex.base.log.Logger;

import java.util.Locale;

public class SpeedTab extends BaseEditPage {
    private TextView factorText;
    private final VideoEditActivity activity;
    private SeekBar speedSeekBar;

    public SpeedTab(VideoEditActivity activity) {
        super(activity);
        this.activity = activity;
        setupViews(LayoutInflater.from(activity).inflate(getRootLayout(), this));
    }

    private void showFactor(float changeFactorValue) {
        factorText.setText(String.format(Locale.US, "%.2fx", changeFactorValue));
    }

    private void setupViews(View paramView) {
        factorText = (TextView) findViewById(R.id.du_edit_factor);
        speedSeekBar = (SeekBar) findViewById(R.id.du_edit_speed_seekbar);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float changeFactorValue = progressToSpeed(progress, seekBar.getMax());
                Logger.info("VideoSpeedChangePage", "speed changed: " + String.format(Locale.US, "%d/%d speed %.2f", progress, seekBar.getMax(), changeFactorValue) + " by user: " + fromUser);
                showFactor(changeFactorValue);
                activity.setSpeedValue(changeFactorValue, hasChanges());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reported once when the user lets go, not on every step.
                UsageReporter.reportSpeedMove();
            }
        });
        // Sets the start position that hasChanges treats as unchanged. The listener is already
        // attached, so a change here also reports the speed to the activity.
        speedSeekBar.setProgress(75);
    }

    /**
     * Maps progress linearly to an exponent from -1 to 1, then returns 2 to that power: 0 gives
     * 0.5x, half of max gives 1x and max gives 2x. With a max of 100, 75 gives an exponent of 0.5,
     * about 1.41x.
     */
    private static float progressToSpeed(int progress, int max) {
        float percent = progress * 2.0f / max - 1.0f;
        return (float) Math.pow(2.0f, percent);
    }

    private int getRootLayout() {
        return R.layout.du_fragment_video_speed_change;
    }

    @Override
    public boolean hasChanges() {
        // Any position other than the starting 75 counts as a change.
        return speedSeekBar.getProgress() != 75;
    }

    @Override
    public void onTabShown() {

    }

    @Override
    public void onTabHidden() {

    }

    @Override
    public void onTabDestroy() {

    }

    @Override
    public void onVideoLoaded() {

    }

    @Override
    public String getTabName() {
        return "speed_page";
    }
}
