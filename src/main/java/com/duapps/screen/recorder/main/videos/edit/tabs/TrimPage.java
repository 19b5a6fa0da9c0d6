/*
 * Editor tab for trimming a video: the RangeSeekBar's left and right cursors set the start and end
 * of the trim, and each change is written to the VideoEditPlayerInfo kept by
 * VideoEditPlayerInfoManager and mirrored to the player as range marks and a seek. onVideoLoaded
 * sets the bar's max to the video duration and a default range, and the first range given to
 * setRange becomes the baseline that hasChanges compares against. One tip view, inflated on first
 * use, serves both a first-run guide and a one-time tip after the first slider touch, and each
 * showing hides after five seconds.
 */
package com.duapps.screen.recorder.main.videos.edit.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.videos.edit.activities.BaseEditPage;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfoManager;
import com.duapps.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.duapps.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.duapps.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;

import java.util.List;

public class TrimPage extends BaseEditPage {

    private RangeSeekBar rangeSeekBar;

    //初始化游标开始位置
    private int initialStart = -1;
    /**
     * Both stay -1 until the first setRange call stores the starting cursors; -1 means no
     * baseline, and hasChanges then ignores that end.
     */
    private int initialEnd = -1;

    private TextView tipText;

    //进入编辑页面提示
    private View tipView;
    //精细剪切提示
    private boolean isEnterTipShown = true;
    /**
     * Its bottom edge sets where the tip shown after the first touch appears.
     */
    private View cutInfoBar;
    /**
     * Receives every cursor change as a range mark and as a seek target.
     */
    private final VideoEditPlayer player;

    public TrimPage(Context context, VideoEditPlayer player) {
        super(context);
        this.player = player;
        // Inflated into this view, so initViews can find the children with findViewById.
        View v = LayoutInflater.from(context).inflate(getRootLayout(), this);
        initViews(v);
    }

    private void initViews(View rootView) {
        Logger.debug("VideoTimeRangeSelectPage", "view init");

        RangeSeekBarContainer container = (RangeSeekBarContainer) findViewById(R.id
                .trim_range_seek_bar_container);
        // This listener only reports usage events; it does not change the trim.
        container.setRangeSeekBarContainerListener(new RangeSeekBarContainer
                .ContainerListener() {
            @Override
            public void onTimePickerOpen(boolean left) {
                UsageReporter.reportSliderClick();
            }

            @Override
            public void onTimeSelected(boolean left, int time) {
                UsageReporter.reportAdjustTimeOk();
            }
        });
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.trim_range_seek_bar);
        rangeSeekBar.setMaskMode(1);
        rangeSeekBar.addCursorListener(new RangeSeekBar.OnCursorChangeListener() {
            @Override
            public void onLeftCursorChanged(RangeSeekBar seekBar, long value, boolean byUser) {
                Logger.info("VideoTimeRangeSelectPage", "left cursor changed = " + value
                        + " by " + "fromUser: " + byUser);
                VideoEditPlayerInfo.TrimInfo trimInfo;
                VideoEditPlayerInfo old = VideoEditPlayerInfoManager.getCopy();
                trimInfo = old.trimInfo;
                // A negative value leaves the trim untouched, but the info is still stored and the
                // player still follows the value.
                if (value >= 0) {
                    // Without an existing trim, the end defaults to the bar's max, so only the
                    // start is restricted.
                    if (trimInfo == null) {
                        old.trimInfo = new VideoEditPlayerInfo.TrimInfo();
                        old.trimInfo.endTime = seekBar.getMax();
                    }
                    old.trimInfo.startTime = value;
                }
                VideoEditPlayerInfoManager.update(old);
                player.setLeftCursor((int) value);
                player.seekTo((int) value);
            }

            @Override
            public void onRightCursorChanged(RangeSeekBar seekBar, long value,
                                             boolean byUser) {
                Logger.info("VideoTimeRangeSelectPage", "right cursor changed = " + value
                        + " by " + "fromUser: " + byUser);
                VideoEditPlayerInfo.TrimInfo trimInfo;
                VideoEditPlayerInfo old = VideoEditPlayerInfoManager.getCopy();
                trimInfo = old.trimInfo;
                if (value >= 0) {
                    // Without an existing trim, the start defaults to 0, so only the end is
                    // restricted.
                    if (trimInfo == null) {
                        old.trimInfo = new VideoEditPlayerInfo.TrimInfo();
                        old.trimInfo.startTime = 0;
                    }
                    old.trimInfo.endTime = value;
                }
                VideoEditPlayerInfoManager.update(old);
                player.setRightCursor((int) value);
                player.seekTo((int) value);
            }
        });
        // Each touch end reports usage, while onFirstInteraction acts only on the first.
        rangeSeekBar.setInteraction(new RangeSeekBar.InteractionListener() {
            @Override
            public void onTouchEnd() {
                onFirstInteraction();
                UsageReporter.reportSliderMove();
            }
        });
        cutInfoBar = findViewById(R.id.cut_seekbar_infobar);
    }

    //使用"精细剪切"后的提示
    private void onFirstInteraction() {
        // isEnterTipShown turns false on the first touch end, so the stored-setting check runs
        // once per page; the tip shows only if the setting was not already marked done.
        if (isEnterTipShown) {
            isEnterTipShown = false;
            if (!AppSettings.isTpcDone()) {
                AppSettings.markTpcDone();
                showCutTip();
            }
        }
    }

    private int getRootLayout() {
        return R.layout.durec_edit_video_trim_layout;
    }

    private void showCutTip() {
        // A ViewStub leaves the hierarchy once inflated, so the tip is inflated once and then
        // reused through tipView.
        if (tipView == null) {
            ViewStub stub = (ViewStub) findViewById(R.id
                    .trim_view_tip);
            tipView = stub.inflate();
            tipText = (TextView) tipView.findViewById(R.id.durec_guidance_cut_text);
        }
        tipText.setText(R.string.dugif_precise_cut_tip);
        // Posted so the margin is computed on a later UI pass, once cutInfoBar has a laid-out
        // bottom edge.
        tipText.post(new Runnable() {
            @Override
            public void run() {
                MarginLayoutParams lp = (MarginLayoutParams) tipView.getLayoutParams();
                lp.topMargin = cutInfoBar.getBottom();
                ((ViewGroup) tipView.getParent()).updateViewLayout(tipView, lp);
                scheduleTipHide();
            }
        });
    }

    private void scheduleTipHide() {
        // Removing any pending hide first gives each newly shown tip its full five seconds.
        tipView.removeCallbacks(hideTipTask);
        tipView.setVisibility(View.VISIBLE);
        tipView.postDelayed(hideTipTask, 5000L);
    }

    private Runnable hideTipTask = new Runnable() {
        @Override
        public void run() {
            tipView.setVisibility(View.GONE);
        }
    };
    //数据发生变化时返回 true

    @Override
    public boolean hasChanges() {
        // The live cursor values are compared with the baseline from the first setRange; an end
        // without a baseline never counts as changed.
        if (initialEnd != -1 && rangeSeekBar.getRightCursorValue() != initialEnd) {
            return true;
        }
        if (initialStart != -1 && rangeSeekBar.getLeftCursorValue() != initialStart) {
            return true;
        }
        return false;
    }

    @Override
    public void onTabShown() {

    }

    @Override
    public void onTabHidden() {

    }

    @Override
    public void release() {
        if (rangeSeekBar != null) {
            // Clears the thumbnails given to the bar through setThumbs.
            rangeSeekBar.clearThumbnails();
        }
    }

    @Override
    public void onVideoLoaded() {
        // The bar uses the player's duration as its max, the same units as the cursor values
        // written to TrimInfo.
        rangeSeekBar.setMax(player.getDuration());
        //默认裁剪前60s
        long rightCursor = Math.min(player.getDuration(), 60 * 1000);
        // If no baseline exists yet, this call also sets the one used by hasChanges.
        setRange(new Pair<Long, Long>(0L, rightCursor));

        showGuideTip();
    }

    //第一次进去裁剪界面提示
    public void showGuideTip() {
        if (AppSettings.consumeTrimViewFirstRun()) {
            // Run on the UI thread; unlike the touch tip, this one is placed just below
            // rangeSeekBar.
            BackgroundExecutor.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tipView == null) {
                        ViewStub stub = (ViewStub) findViewById(R.id
                                .trim_view_tip);
                        tipView = stub.inflate();
                        tipText = (TextView) tipView.findViewById(R.id
                                .durec_guidance_cut_text);
                    }
                    tipText.setText(R.string.dugif_guide_cut_video_slider);
                    MarginLayoutParams lp = (MarginLayoutParams) tipView
                            .getLayoutParams();
                    lp.topMargin = rangeSeekBar.getBottom();
                    ((ViewGroup) tipView.getParent()).updateViewLayout(tipView, lp);
                    scheduleTipHide();
                }
            });
        }
    }

    @Override
    public String getTabName() {
        return "duration_page";
    }

    public void setRange(Pair<Long, Long> range) {
        if (rangeSeekBar == null) {
            return;
        }
        Long left = range.first;
        Long right = range.second;
        // Only the first call sets the baseline; later calls change the trim but not what
        // hasChanges compares with.
        if (initialStart == -1) {
            initialStart = range.first.intValue();
        }
        if (initialEnd == -1) {
            initialEnd = range.second.intValue();
        }
        VideoEditPlayerInfo.TrimInfo trimInfo;
        VideoEditPlayerInfo old = VideoEditPlayerInfoManager.getCopy();
        trimInfo = old.trimInfo;
        // Both ends are overwritten below, so a fresh TrimInfo needs no defaults, unlike in the
        // cursor listeners.
        if (trimInfo == null) {
            old.trimInfo = new VideoEditPlayerInfo.TrimInfo();
        }
        old.trimInfo.startTime = left;
        old.trimInfo.endTime = right;
        VideoEditPlayerInfoManager.update(old);
        // The bar takes the values as pending values and is redrawn through postInvalidate, which
        // may also be called off the UI thread.
        rangeSeekBar.setPendingValues(left.intValue(), right.intValue());
        rangeSeekBar.postInvalidate();
    }

    public void setThumbs(List<Bitmap> bitmapList) {
        rangeSeekBar.setThumbnails(bitmapList);
    }
}
