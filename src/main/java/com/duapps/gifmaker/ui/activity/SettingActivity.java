/*
 * Settings screen that fills summary text views from AppSettings when the layout is built and
 * writes the user's choices back from radio dialogs, switches and the shake dialog. Row taps
 * arrive in onSettingsItemClick, which opens a dialog through showOptionDialog with one of the
 * OnItemClickListener fields as its callback; each callback saves the picked value and rewrites
 * its own summary view. The shake dialog registers a ShakeDetector listener under a fixed tag and
 * removes it when the dialog is dismissed, so shakes wobble the dialog's icon while it is open.
 * The cache is cleared on a background thread, and onStart adds or removes a notification-access
 * banner at the top of the root layout.
 */
package com.duapps.gifmaker.ui.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.cache.DiskCache;
import com.duapps.gifmaker.ui.view.DuActionBar;
import com.duapps.gifmaker.ui.view.NotificationPermissionView;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.brush.ColorfulSeekBar;
import com.duapps.screen.recorder.main.dialog.FeedbackDialog;
import com.duapps.screen.recorder.main.dialog.OptionItem;
import com.duapps.screen.recorder.main.dialog.OptionListDialog;
import com.duapps.screen.recorder.main.dialog.RadioDialog;
import com.duapps.screen.recorder.main.recorder.floatwindow.PermissionGuideWindow;
import com.duapps.screen.recorder.main.recorder.shake.ShakeDetector;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.ui.DuSwitchButton;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.duapps.screen.recorder.utils.DeviceUtils;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.duapps.screen.recorder.utils.RecorderException;
import com.duapps.screen.recorder.utils.StorageUtils;
import com.briromex.base.AppLanguages;
import com.briromex.base.AppSettings;
import com.briromex.base.DuNotificationListenerService;
import com.briromex.base.log.Logger;
import com.briromex.base.storage.StorageHelper;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SettingActivity extends BaseActivity {
    private TextView locationView;
    private TextView locationSummaryView;

    /**
     * Filled by initLocationNames; index 0 is internal storage and 1 the SD card, the same indices
     * stored through AppSettings.setArl.
     */
    private String[] locationNames = null;
    private TextView languageSummaryView;
    private TextView clearCacheSummaryView;
    private TextView shakeToStopSummaryView;
    /**
     * Created on the first detected shake and reused afterwards; it rotates whatever view
     * shakeIcon holds, which is the icon of the most recently built shake dialog.
     */
    private ValueAnimator rotateAnimator;
    private ImageView shakeIcon;
    private TextView timeLimitSummaryView;
    private TextView resolutionSummaryView;
    private TextView fpsSummaryView;
    private DuSwitchButton hideFloatingItemSwitch;
    private DuSwitchButton closeFloatingOnFinishedSwitch;
    /**
     * Set while a background cache clear is running; clearCache returns early while it is true, so
     * repeated taps don't start overlapping clears. It is set on the click and reset through
     * runOnMainThread, so it is only touched on the main thread.
     */
    private boolean cacheClearing;

    /**
     * Opens this screen from the given activity with an explicit intent.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    @Override
    protected void initViews() {

        // The layout must be set before the init helpers run, because each of them looks up its
        // views by id.
        setContentView(R.layout.activity_settings);
        initLocation();
        initLanguage();
        initShakeToStop();
        //初始化录屏时长
        timeLimitSummaryView = findViewById(R.id.screen_rec_time_limit_summary);
        // The limit is stored in milliseconds and shown in whole seconds with an "s" suffix, e.g.
        // 30000 ms shows as "30s", which is also the form showTimeLimitDialog uses to pre-select
        // an entry.
        long timeLimit = TimeUnit.MILLISECONDS.toSeconds(AppSettings.getScreenRecTimeLimit());
        timeLimitSummaryView.setText(timeLimit + "s");

        //初始化录屏分辨率
        resolutionSummaryView = findViewById(R.id.screen_rec_resolution_summary);
        // Shown as the stored height plus "p", e.g. 720 becomes "720p", the same text
        // showResolutionDialog compares with the resolution array.
        int resolution = AppSettings.getScreenRecResolution();
        resolutionSummaryView.setText(resolution + "p");

        //录屏fps
        fpsSummaryView = findViewById(R.id.screen_rec_fps_summary);
        int fps = AppSettings.getScreenRecFps();
        fpsSummaryView.setText(getString(R.string.dugif_nfps_fmt, fps));

        //低于 API 21 时隐藏录屏设置
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.screen_rec_setting).setVisibility(View.GONE);
        } else {
            findViewById(R.id.screen_rec_setting).setVisibility(View.VISIBLE);
        }

        //录屏悬浮窗设置
        hideFloatingItemSwitch = findViewById(R.id.screen_rec_hide_floating_item_switch);
        closeFloatingOnFinishedSwitch = findViewById(R.id.screen_rec_close_floating_window_on_finished_switch);
        hideFloatingItemSwitch.setChecked(AppSettings.isHideFloatingWindowWhenScreenRec());
        closeFloatingOnFinishedSwitch.setChecked(AppSettings.isCloseFloatWindowOnScreenRecFinish());
        // Each switch stores its new state and reports it; the matching rows in
        // onSettingsItemClick forward taps to these switches with performClick.
        hideFloatingItemSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                AppSettings.setHideFloatingWindowWhenScreenRec(isChecked);
                UsageReporter.reportHideWindowToggle(isChecked);
            }
        });
        closeFloatingOnFinishedSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                AppSettings.setCloseFloatWindowOnScreenRecFinish(isChecked);
                UsageReporter.reportExitWindowToggle(isChecked);
            }
        });


        //清除缓存
        clearCacheSummaryView = findViewById(R.id.clear_cache_summary);
        // The cache directory size in bytes is shown in whole megabytes by integer division, e.g.
        // 5,767,168 bytes / 1024 / 1024 = 5, shown as "5M".
        long cache = ExifHelper.getDirSize(new File(FileUtil.getCacheDir()));
        int M = (int) Math.floor(cache / 1024 / 1024);
        clearCacheSummaryView.setText(M + "M");
        DuActionBar actionbar = (DuActionBar) findViewById(R.id.actionbar);
        actionbar.setTitle(R.string.dugif_settings);
        actionbar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    protected void onPostInit() {
    }

    @Override
    protected void onStart() {
        // Re-checks notification access each time the screen becomes visible, so coming back from
        // the system access settings updates the banner.
        super.onStart();
        refreshNotificationPermission();
    }

    /**
     * Builds and shows the shake-to-stop dialog with a sensitivity seek bar, an on/off switch and
     * an icon that wobbles when a shake is detected. The seek bar works in pixel sizes between
     * minSize and maxSize, while the stored sensitivity is a fraction from 0 to 1, so opening and
     * dragging convert in opposite directions. shakeIcon is reassigned on every call, so the
     * shared animator always rotates the latest dialog's icon.
     */
    private void showShakeDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.durec_shake_sensitivity_dialog, null);
        View reduceView = contentView.findViewById(R.id.shake_sensitivity_reduce);
        ((TextView) reduceView).setText("- " + getString(R.string.durec_common_sensitivity));
        View increaseView = contentView.findViewById(R.id.shake_sensitivity_increase);
        ((TextView) increaseView).setText("+ " + getString(R.string.durec_common_sensitivity));
        shakeIcon = (ImageView) contentView.findViewById(R.id.shake_sensitivity_icon);
        TextView shakePromptView = (TextView) contentView.findViewById(R.id.shake_prompt);
        final ColorfulSeekBar seekBar = (ColorfulSeekBar) contentView.findViewById(R.id.shake_seekbar);
        seekBar.setColor(getResources().getColor(R.color.dugif_colorPrimary_normal));
        final int minSize = getResources().getDimensionPixelSize(R.dimen.durec_shake_sensitivity_seekbar_min_size);
        final int maxSize = getResources().getDimensionPixelSize(R.dimen.durec_shake_sensitivity_seekbar_max_size);
        // Applied 100 ms later on the seek bar's handler. The stored fraction is mapped to a pixel
        // size: with minSize 20 and maxSize 60, sensitivity 0.5 gives 0.5 × 40 + 20 = 40, and
        // setSize receives twice that, 80.
        seekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                seekBar.setInsets(minSize, maxSize);
                float level = AppSettings.getShakeToStopSensitivity();
                level = level * (maxSize - minSize) + minSize;
                seekBar.setSize(level * 2);
            }
        }, 100L);

        seekBar.setOnSeekBarChangeListener(new ColorfulSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onSeekBarChanged(ColorfulSeekBar seekBar, int value) {
                UsageReporter.reportShakeAdjust();
                // Reverses the mapping used when the dialog opened: the value is halved and scaled
                // into 0–1, e.g. value 80 with minSize 20 and maxSize 60 gives (40 − 20) / 40 =
                // 0.5. value / 2 is integer division, so an odd value loses its half. The result
                // goes to ShakeDetector at once and is also stored.
                float size = (value / 2 - minSize) / ((float) (maxSize - minSize));//转为0-1
                ShakeDetector.setSensitivity(size);
                AppSettings.setShakeToStopSensitivity(size);
                Logger.debug("SettingActivity", "Shake sensitive:" + size);
            }
        });
        final DuSwitchButton shakeSwitch = (DuSwitchButton) contentView.findViewById(R.id.shake_switch);
        // Tapping anywhere on the switch row toggles the switch as if it had been tapped itself.
        contentView.findViewById(R.id.shake_switch_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shakeSwitch.performClick();
            }
        });
        // Controls start enabled only when the feature is on, and in that case the detector
        // listener is added at once so the icon reacts to shakes as soon as the dialog opens.
        boolean isShakeOpen = AppSettings.isOpenShakeFunction();
        shakeSwitch.setChecked(isShakeOpen);
        seekBar.setEnabled(isShakeOpen);
        shakeIcon.setEnabled(isShakeOpen);
        shakePromptView.setEnabled(isShakeOpen);
        if (isShakeOpen) {
            registerShakeSensor();
        }

        shakeSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final boolean isChecked) {
                UsageReporter.reportShakeToggle(isChecked);
                // The setting and the screen's summary are only rewritten when the stored state
                // differs from the new one; the controls and the sensor registration follow
                // isChecked in either case.
                if (AppSettings.isOpenShakeFunction() != isChecked) {
                    AppSettings.setOpenShakeFunction(isChecked);
                    shakeToStopSummaryView.setText(AppSettings.isOpenShakeFunction() ? R.string.dugif_enable :
                            R.string.dugif_disable);
                }
                seekBar.setEnabled(isChecked);
                shakeIcon.setEnabled(isChecked);
                shakePromptView.setEnabled(isChecked);
                if (isChecked) {
                    registerShakeSensor();
                } else {
                    unregisterShakeSensor();
                }
            }
        });

        int width = getResources().getDimensionPixelSize(R.dimen.dugif_dialog_width);
        BaseDialog shakeDialog = new BaseDialog.DialogBuilder(this)
                .setWidth(width)
                .setTitle(R.string.dugif_shake_to_stop)
                .setView(contentView)
                .setCloseButtonVisible(true)
                .setCancelable(true)
                .build();
        // Touches outside the dialog don't close it, but it stays cancelable; however it is
        // dismissed, the dismiss listener removes the shake listener so shakes stop animating a
        // closed dialog.
        shakeDialog.setCanceledOnTouchOutside(false);
        shakeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterShakeSensor();
            }
        });
        shakeDialog.show();
    }

    /**
     * Adds a callback tagged "sensor_key_setting" that reports itself as always active and plays
     * the wobble on each shake; unregisterShakeSensor removes by that same tag, so the two strings
     * must stay equal.
     */
    private void registerShakeSensor() {
        ShakeDetector.addListener(new ShakeDetector.ShakeCallback() {
            @Override
            public String getTag() {
                return "sensor_key_setting";
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onShake() {
                playShakeAnimation();
            }
        });
    }

    /**
     * Vibrates on every shake but starts the rotation only when none is running, so rapid shakes
     * don't restart it midway. CycleInterpolator(4) drives the 0–15 range through a sine, swinging
     * the icon between about −15 and +15 degrees four times in 500 ms and ending at 0.
     */
    private void playShakeAnimation() {
        DeviceUtils.vibrate();
        if (rotateAnimator == null) {
            rotateAnimator = new ValueAnimator();
            rotateAnimator.setDuration(500);
            rotateAnimator.setInterpolator(new CycleInterpolator(4));
            rotateAnimator.setFloatValues(0, 15);
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    shakeIcon.setRotation(value);
                }
            });
        }
        if (!rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    private void unregisterShakeSensor() {
        ShakeDetector.removeListener("sensor_key_setting");
    }

    private void initShakeToStop() {
        // Shows whether shake-to-stop is on; the shake dialog's switch rewrites this same view
        // when the state changes.
        shakeToStopSummaryView = ((TextView) findViewById(R.id.shake_to_stop_summary));
        shakeToStopSummaryView.setText(AppSettings.isOpenShakeFunction() ?
                R.string.dugif_enable : R.string.dugif_disable);
    }

    private void initLanguage() {
        // Shows the current language name, the same value the language dialog pre-selects and
        // languageCallback compares against.
        languageSummaryView = ((TextView) findViewById(R.id.language_summary));
        String defaultLang = AppLanguages.getCurrentLanguageName(GIFMakerApp.getInstance());
        languageSummaryView.setText(defaultLang);
    }

    private void initLocation() {
        // Both views must be assigned before refreshSummaries, which writes to them.
        locationView = (TextView) findViewById(R.id.video_location);
        locationSummaryView = (TextView) findViewById(R.id.video_location_summary);
        refreshSummaries();
    }

    private void initLocationNames() {
        // Rebuilt from string resources on each call from getLocationName.
        locationNames = new String[2];
        locationNames[0] = getString(R.string.dugif_choose_sdcard_internal_storage);
        locationNames[1] = getString(R.string.dugif_choose_sdcard_sd_card);
    }

    /**
     * Maps a stored location index to its display name; an index outside 0–1 is logged and falls
     * back to internal storage, so -1 and 2 both return the internal-storage name.
     */
    private String getLocationName(int which) {
        initLocationNames();
        if (which < 0 || which >= locationNames.length) {
            Logger.warn("SettingActivity", "invalidate location index");
            which = 0;
        }
        return locationNames[which];
    }

    private void showFeedbackDialog() {
        // Opens the feedback dialog with "settings" passed as its contact value.
        FeedbackDialog dialog = new FeedbackDialog(this);
        dialog.setContact("settings");
        dialog.show();
    }

    /**
     * Shows the root directory path from FileUtil and the name for the stored location index;
     * called at init and after every location change.
     */
    private void refreshSummaries() {
        String locationStr = FileUtil.getRootDir(getBaseContext());
        locationView.setText(locationStr);
        locationSummaryView.setText(getLocationName(AppSettings.getArl()));
    }

    /**
     * Picking position 0 (internal storage), or any entry when SD card access is already granted,
     * applies it at once; any other pick first shows a confirmation dialog. pos indexes the list
     * from buildLocationOptions, where 0 is internal and 1 the SD card, and is stored unchanged.
     */
    private OptionListDialog.OnItemClickListener locationCallback = new OptionListDialog.OnItemClickListener<OptionItem>() {
        @Override
        public void onItemClick(View view, int pos, OptionItem item) {
            if (pos == 0 || StorageHelper.hasSdCardAccess(SettingActivity.this)) {
                AppSettings.setUserExperienceProgramDisabled(false);
                applyLocation(pos, item.name);
                UsageReporter.reportSettingsEvent("location_internal");
            } else {
                showSdCardAttention(pos, item.name);
                UsageReporter.reportSettingsEvent("location_sdcard");
            }
        }

        // Explains the SD card storage caveat; only the positive button applies the choice, while
        // the negative button just closes the dialog and leaves the stored location as it was.
        private void showSdCardAttention(final int index, final String name) {
            View attention = LayoutInflater.from(SettingActivity.this).inflate(R.layout
                    .durec_sdcard_choose_attention_layout, null);
            TextView contentView = (TextView) attention.findViewById(R.id.attention);
            contentView.setText(getString(R.string.dugif_external_priviate_storage_attention));
            new BaseDialog.DialogBuilder(SettingActivity.this).setView(attention).setCancelable
                    (true)
                    .setPositiveButton(R.string.dugif_choose_sdcard_dialog_ok, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            AppSettings.setUserExperienceProgramDisabled(true);
                            applyLocation(index, name);
                            dialog.dismiss();
                            UsageReporter.reportSdcardOk();
                        }
                    }).setNegativeButton(R.string.dugif_choose_sdcard_dialog_refuse, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            UsageReporter.reportSdcardNo();
                        }
                    }).show();
        }

        // Stores pos as the location index and refreshes both location views.
        private void applyLocation(int pos, String name) {
            int index = pos;
            AppSettings.setArl(index);
            refreshSummaries();
        }
    };
    /**
     * pos indexes AppSettings.getDelayOptions, the same array showFpsDialog formats into the
     * entries, so the picked row and the stored fps line up.
     */
    private OptionListDialog.OnItemClickListener fpsCallback = new OptionListDialog.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int pos, Object item) {
            int[] options = AppSettings.getDelayOptions();
            int fps = options[pos];
            UsageReporter.reportGifFps(String.valueOf(fps));
            AppSettings.setScreenRecFps(fps);
            fpsSummaryView.setText(getResources().getString(R.string.dugif_nfps_fmt,
                    fps));
        }
    };
    /**
     * Takes the picked label from the screen_rec_resolution array and stores it without its last
     * character, e.g. "720p" is stored as 720; each entry must be digits followed by one suffix
     * character, or parseInt throws.
     */
    private OptionListDialog.OnItemClickListener resolutionCallback = new OptionListDialog.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int pos, Object item) {
            String[] resolutions = getResources().getStringArray(R.array.screen_rec_resolution);
            String resolution = resolutions[pos];
            UsageReporter.reportGifResolution(resolution);
            AppSettings.setScreenRecResolution(Integer.parseInt(resolution.substring(0,
                    resolution.length() - 1)));
            resolutionSummaryView.setText(resolution);
        }
    };
    /**
     * Same parsing for the time limit: an entry such as "30s" loses its last character and is
     * stored as 30 seconds converted to milliseconds, 30000.
     */
    private OptionListDialog.OnItemClickListener timeLimitCallback = new OptionListDialog.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int pos, Object item) {
            String[] limits = getResources().getStringArray(R.array.screen_rec_time_limit);
            String limit = limits[pos];
            UsageReporter.reportTimeLimitClick(limit);
            AppSettings.setScreenRecTimeLimit(TimeUnit.SECONDS.toMillis(Long.parseLong(limit.substring(0, limit
                    .length() - 1))));
            timeLimitSummaryView.setText(limit);
        }
    };
    /**
     * Only a different language changes anything: the name is saved, the app locale is set,
     * MainActivity is brought forward with CLEAR_TOP, and restartSelf is called to rebuild this
     * screen.
     */
    private OptionListDialog.OnItemClickListener languageCallback = new OptionListDialog.OnItemClickListener<OptionItem>() {
        @Override
        public void onItemClick(View view, int pos, OptionItem item) {
            String curLang = AppLanguages.getCurrentLanguageName(GIFMakerApp.getInstance());
            if (!TextUtils.equals(curLang, item.name)) {
                AppSettings.setAppLanguage(item.name);
                AppLanguages.setAppLocale(GIFMakerApp.getInstance(), item.name);

                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                restartSelf();
            }
        }
    };

    @Override
    public String getActivityAlias() {
        return "设置页面";
    }

    /**
     * Dispatches a row tap by its view id to the dialog or action for that row; ids not listed
     * fall through and do nothing.
     */
    public void onSettingsItemClick(View view) {
        switch (view.getId()) {
            case R.id.item_video_location:
                showLocationDialog();
                break;
            case R.id.item_language:
                showOptionDialog(getLanguageNames(), R.string
                        .dugif_language_dialog_title, AppLanguages
                        .getCurrentLanguageName(this), null, languageCallback, null);
                break;
            case R.id.item_shake_to_stop:
                showShakeDialog();
                break;
            case R.id.item_screen_rec_time_limit:
                showTimeLimitDialog();
                break;
            case R.id.item_screen_rec_resolution:
                showResolutionDialog();
                break;
            case R.id.item_screen_rec_fps:
                showFpsDialog();
                break;
            case R.id.item_screen_rec_hide_floating_item:
                hideFloatingItemSwitch.performClick();
                break;
            case R.id.item_screen_rec_close_floating_window_on_finished:
                closeFloatingOnFinishedSwitch.performClick();
                break;
            case R.id.item_feedback:
                showFeedbackDialog();
                break;
            case R.id.item_rate_us:
                UsageReporter.reportRateCommon();
                try {
                    // Opens the app's store page through a market URI; if that fails with
                    // RecorderException, a toast names Google Play instead.
                    AppInstallUtils.openUrl(this, "market://details?id=" + getPackageName());
                } catch (RecorderException e) {
                    ToastHelper.showToast(getString(R.string.durec_no_browser_app, "Google Play"));
                }
                break;
            case R.id.item_clear_cache:
                clearCache();
                break;
            case R.id.item_about:
                AboutActivity.start(this);
                break;
        }
    }

    /**
     * Clears the disk cache on a background thread and updates the summary back on the main
     * thread; the flag blocks a second start until the first finishes. Afterwards the summary
     * shows a fixed "0M" without measuring the directory again.
     */
    private void clearCache() {
        if (cacheClearing) {
            return;
        }

        clearCacheSummaryView.setText(R.string.dugif_setting_cache_clearing);
        cacheClearing = true;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DiskCache.getInstance().clear((Set) null);
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        clearCacheSummaryView.setText("0M");
                        cacheClearing = false;
                    }
                });
            }
        });
    }

    /**
     * Each entry is formatted with the same fps string as the summary, so the current value's text
     * equals its entry and that entry is pre-selected.
     */
    private void showFpsDialog() {
        int fps = AppSettings.getScreenRecFps();
        int[] delayOptions = AppSettings.getDelayOptions();
        String[] values = new String[delayOptions.length];
        for (int i = 0; i < delayOptions.length; i++) {
            values[i] = getResources().getString(R.string.dugif_nfps_fmt, delayOptions[i]);
        }
        showOptionDialog(values, R.string.dugif_screen_rec_fps_dialog_title, getResources().getString(R.string.dugif_nfps_fmt, fps), null, fpsCallback, null);
    }

    private void showResolutionDialog() {
        // The current value is passed as the height plus "p" so it equals the matching label; a
        // stored value missing from the array leaves no entry selected.
        showOptionDialogFromRes(R.array.screen_rec_resolution, R.string
                .dugif_screen_rec_resolution_dialog_title, AppSettings.getScreenRecResolution() + "p", null, resolutionCallback, null);
    }

    private void showTimeLimitDialog() {
        long time = AppSettings.getScreenRecTimeLimit();
        showOptionDialogFromRes(R.array.screen_rec_time_limit, R.string.dugif_screen_rec_time_limit_dialog_title, TimeUnit.MILLISECONDS.toSeconds(time) + "s", null, timeLimitCallback, null);
    }

    private void showLocationDialog() {
        // Entries from buildSdCardOptions are shown disabled, so the SD card entry is greyed out
        // when storage isn't available.
        showOptionDialog(buildLocationOptions(), R.string.dugif_storage_location,
                getLocationName(AppSettings.getArl()), buildSdCardOptions(), locationCallback, null);
    }

    /**
     * Returns the SD card name as the only disabled entry when storage is unavailable, otherwise
     * null so showOptionDialog disables nothing.
     */
    private String[] buildSdCardOptions() {
        if (!StorageUtils.isStorageAvailable(this)) {
            return new String[]{getLocationName(1)};
        }
        return null;
    }

    /**
     * Internal storage is always listed first; the SD card entry is added only when external
     * storage is writable, so the list has one or two entries and each position equals its
     * location index.
     */
    private String[] buildLocationOptions() {
        List<String> options = new ArrayList<>(2);
        options.add(getLocationName(0));
        if (StorageUtils.isExternalWritable(this)) {
            options.add(getLocationName(1));
        }
        return options.toArray(new String[options.size()]);
    }

    /**
     * Builds the RadioDialog items from values: the entry equal to currentValue is selected,
     * entries found in asSelectedItems are disabled, and the others are set unselected when
     * asSelectedItems is null or keep OptionItem's initial state when it isn't. A null values
     * array gives an empty list.
     */
    private void showOptionDialog(String[] values, int dlgTitleId, String
            currentValue, String[] asSelectedItems, OptionListDialog.OnItemClickListener callback, DialogInterface.OnCancelListener cl) {
        RadioDialog dialog = new RadioDialog(this);
        dialog.setOnItemClickListener(callback);
        dialog.setOnCancelListener(cl);
        List<OptionItem> langls = new ArrayList<OptionItem>();
        if (values != null) {
            for (String startMaxCount : values) {
                OptionItem optionItem = new OptionItem();
                optionItem.name = startMaxCount;
                if (TextUtils.equals(startMaxCount, currentValue)) {
                    optionItem.state = OptionItem.State.STATE_SELECTED;
                } else if (asSelectedItems != null) {
                    List<String> selectedValues = Arrays.asList(asSelectedItems);
                    if (selectedValues
                            .contains(startMaxCount)) {
                        optionItem.state = OptionItem.State.STATE_DISABLED;
                    }
                } else {
                    optionItem.state = OptionItem.State.STATE_UNSELECTED;
                }
                langls.add(optionItem);
            }
        }
        dialog.addItems(R.layout.durec_settings_radiobtn, langls);
        dialog.setDialogTitle(getString(dlgTitleId));
        dialog.show();
    }

    /**
     * Reads values from a string-array resource and hands them to showOptionDialog.
     */
    private void showOptionDialogFromRes(int valuesId, int dlgTitleId,
                                         String currentValue, String[] asSelectedItems,
                                         OptionListDialog.OnItemClickListener callback, DialogInterface.OnCancelListener cl) {
        String[] values = getResources().getStringArray(valuesId);
        showOptionDialog(values, dlgTitleId, currentValue, asSelectedItems, callback, cl);
    }

    /**
     * Takes the first column of each row of AppLanguages.languages; these names are what the
     * language dialog lists and what languageCallback compares with the current language.
     */
    public String[] getLanguageNames() {
        String[] res = new String[AppLanguages.languages.length];
        for (int i = 0; i < res.length; ++i) {
            res[i] = AppLanguages.languages[i][0];
        }
        return res;
    }

    /**
     * Acts only when the device can open notification settings: while access is off it inserts a
     * tagged banner at the top of the root layout, and once access is on it removes it. The tag
     * lookup stops repeated onStart calls from adding a second banner. In both cases the
     * permission guide window is then dismissed and released.
     */
    private void refreshNotificationPermission() {
        boolean canOpen = DuNotificationListenerService.NotificationAccess.canOpenNotificationSettings(SettingActivity.this);
        if (canOpen) {
            boolean enabled = DuNotificationListenerService.NotificationAccess.isNotificationAccessEnabled(this);
            if (!enabled) {
                LinearLayout root = (LinearLayout) findViewById(R.id.root);
                View child = root.findViewWithTag("notification_permission");
                if (child == null) {
                    View view = createNotificationPermissionView();
                    view.setTag("notification_permission");
                    root.addView(view, 0);
                }
            } else {
                LinearLayout root = (LinearLayout) findViewById(R.id.root);
                View child = root.findViewWithTag("notification_permission");
                if (child != null) {
                    root.removeView(child);
                }
            }
            PermissionGuideWindow.getInstance(SettingActivity.this).dismiss();
            PermissionGuideWindow.getInstance(SettingActivity.this).releaseInstance();
        }
    }

    /**
     * Tapping the banner requests notification access from the system and, 500 ms later through
     * BackgroundExecutor, shows the permission guide window in its USAGE_ACCESS state.
     */
    private View createNotificationPermissionView() {
        NotificationPermissionView view = new NotificationPermissionView(this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsageReporter.reportNotiAccessClick();
                DuNotificationListenerService.NotificationAccess.requestNotificationAccess(SettingActivity.this);
                BackgroundExecutor.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PermissionGuideWindow.getInstance(getBaseContext()).showState(PermissionGuideWindow.PermissionType.USAGE_ACCESS);
                        PermissionGuideWindow.getInstance(getBaseContext()).show();
                    }
                }, 500);
            }
        });
        return view;
    }
}
