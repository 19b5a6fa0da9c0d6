/*
 * Full-screen pager that previews a list of media file paths inside an ImagePreviewFragment. In
 * mode 0 it adds a share/delete/edit bar; in mode 1 it adds a badge for picking paths, which are
 * returned to the caller. onCreate resolves the paths, first from a viewed-image Intent off the UI
 * thread, else from a cache keyed by the "mediaItems" extra. showPreview then builds the toolbar,
 * option bar and fragment and wires page callbacks that keep the title, badge and currentPath in
 * step. Tapping the image slides the bars in or out. When entered from "guide", a delayed hint is
 * shown and finish() is redirected to the main screen.
 */
package com.duapps.gifmaker.mediapicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.mediapicker.preview.ImagePreviewFragment;
import com.duapps.gifmaker.ui.activity.BaseActivity;
import com.duapps.gifmaker.ui.view.GeneralPopUpHint;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.gifmaker.util.UserGuideHelper;
import com.duapps.screen.recorder.main.rate.RateGuideManager;
import com.duapps.screen.recorder.main.share.DialogShareController;
import com.duapps.screen.recorder.main.share.ShareController;
import com.duapps.screen.recorder.main.videos.ImageDeleter;
import com.duapps.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.duapps.screen.recorder.codec.MediaUtil;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.ui.FontTextView;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.BitmapUtils;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.duapps.screen.recorder.utils.MediaDeleteUtils;
import com.duapps.screen.recorder.utils.Size;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaPreviewActivity extends BaseActivity {
    private static final String TAG = "MediaPreviewActivity";
    /**
     * Static, so all instances share it; each onCreate reassigns it from the toolbar dimension
     * before the slide animations use it as their distance.
     */
    private static float toolbarHeight;
    private Toolbar toolbar;
    private LinearLayout optionLayout;
    private TextView titleView;
    /**
     * Read from the "mode" extra. 0 shows the info button and the share/delete/edit bar; 1 shows
     * the selection badge and returns selectedPaths on finish.
     */
    private int mode;
    private ImagePreviewFragment previewFragment;
    private TextView selectedCountView;
    private int maxCount;
    /**
     * In mode 1 this is the list from the "paths" extra. The badge adds and removes currentPath in
     * place, and finish() returns the list as "pathList".
     */
    private ArrayList<String> selectedPaths;
    /**
     * Set only by the page-selected callback and used by the badge. Share, delete, edit and info
     * read getCurrentPath() from the fragment instead.
     */
    private String currentPath;
    private DialogShareController editTask;
    private String from;
    /**
     * True only when launched from "guide" and UserGuideHelper accepts the routine. It makes
     * finish() open the main activity and adds guide usage reports.
     */
    private boolean guideMode;
    /**
     * Set by the share listener once a channel is picked; onResume consumes it when the user
     * returns from the share target.
     */
    private boolean pendingShare;
    private GeneralPopUpHint hintView;

    public MediaPreviewActivity() {
        this.guideMode = false;
        this.pendingShare = false;
    }

    /**
     * Animates translationY over 300 ms; hideChrome and showChrome use it for each bar.
     */
    private ObjectAnimator createSlideAnimator(View view, float from, float to) {
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, from, to);
        oa.setDuration(300);
        return oa;
    }

    @Override
    protected void onPreInit() {
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void onPostInit() {
    }

    @Override
    public String getActivityAlias() {
        return "媒体预览页面";
    }

    @Override
    public void onBackPressed() {
        // The fragment sees back first, but the activity finishes whatever the fragment does.
        if (this.previewFragment != null) {
            this.previewFragment.handleBackPressed();
        }
        if (this.guideMode) {
            UsageReporter.reportGuideBack("preview", "back");
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void finish() {
        // In guide mode the activity hands off to openMainActivity instead of calling
        // super.finish.
        if (this.guideMode) {
            openMainActivity();
        } else {
            // Mode 1 returns the selection with RESULT_OK (-1). Mode 0 leaves any result already
            // set, such as the delete code, untouched.
            if (this.mode == 1 && this.selectedPaths != null) {
                Intent data = new Intent();
                data.putStringArrayListExtra("pathList", this.selectedPaths);
                setResult(-1, data);
            }
            super.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning after a completed share ends the guide by going to the main screen; outside
        // guide mode the flag is only cleared.
        if (this.guideMode && this.pendingShare) {
            UsageReporter.reportGuideBack("preview", "share");
            openMainActivity();
        } else if (this.pendingShare) {
            this.pendingShare = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(1024);
        super.onCreate(savedInstanceState);
        toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.durec_main_tool_bar_height);
        setContentView(R.layout.durec_picture_preview);
        final int currentItem = getIntent().getIntExtra("current_item", 0);
        // getIntentPaths may resolve a content Uri, so it runs off the UI thread. The result comes
        // back to the UI thread, where the activity may already be closing, hence the
        // isFinishing/isDestroyed check.
        BackgroundExecutor.runInBackground(new Runnable() {
            public void run() {
                final List<String> items = MediaPreviewActivity.this.getIntentPaths();
                BackgroundExecutor.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!MediaPreviewActivity.this.isFinishing() && !MediaPreviewActivity.this.isDestroyed()) {
                            List<String> paths = items;
                            // When the Intent has no viewable image, this falls back to the cached
                            // list. Its key comes from the "mediaItems" extra or, after
                            // recreation, from the state saved in onSaveInstanceState.
                            if (paths == null) {
                                String key = MediaPreviewActivity.this.getIntent().getStringExtra("mediaItems");
                                if (key == null && savedInstanceState != null) {
                                    key = savedInstanceState.getString("mediaItems");
                                }
                                paths = MediaPreviewLauncher.getCachedPaths(key);
                            }
                            // An empty or missing list closes the activity at once. mode is read
                            // here although it is assigned at the end of onCreate; the callback is
                            // queued to the UI thread from a background thread, so it runs after
                            // onCreate returns.
                            if (paths != null && !paths.isEmpty()) {
                                if (MediaPreviewActivity.this.mode == 1) {
                                    MediaPreviewActivity.this.selectedPaths = MediaPreviewActivity.this.getIntent().getStringArrayListExtra("paths");
                                    MediaPreviewActivity.this.maxCount = MediaPreviewActivity.this.getIntent().getIntExtra("maxCount", 0);
                                }
                                MediaPreviewActivity.this.showPreview(paths, currentItem);
                            } else {
                                MediaPreviewActivity.this.finish();
                            }
                        }
                    }
                });
            }
        });
        this.from = getIntent().getStringExtra("from");
        this.mode = getIntent().getIntExtra("mode", 0);
    }

    @Override
    protected void onDestroy() {
        // Drops the fragment's click listener and dismisses any open share dialog. When opened
        // from "screen", it then asks RateGuideManager to maybe show a rating prompt using the
        // application context.
        if (this.previewFragment != null) {
            this.previewFragment.setOnImageClickListener(null);
        }
        if (this.editTask != null) {
            this.editTask.dismiss();
        }
        super.onDestroy();
        if (TextUtils.equals(this.from, "screen")) {
            RateGuideManager.tryShowRateGuide(GIFMakerApp.getInstance());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Removing the support fragment state stops the old ImagePreviewFragment from being
            // restored. The "mediaItems" key is kept so onCreate can find the cached paths again.
            outState.remove("android:support:fragments");
            outState.putString("mediaItems", getIntent().getStringExtra("mediaItems"));
        }
    }

    private void showPreview(List<String> items, int index) {
        final List<String> list = items;
        initToolbar();
        initOptionLayout();
        // The hint view starts hidden; the guide branch below may show it later through
        // GeneralPopUpHint.show.
        findViewById(R.id.hint).setVisibility(View.GONE);
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ImagePreviewFragment");
        // Reuses a fragment already attached under the tag; otherwise creates one starting at
        // index.
        this.previewFragment = prev == null ? ImagePreviewFragment.newInstance(this, items, index) : (ImagePreviewFragment) prev;
        this.previewFragment.setOnImageClickListener(new OnClickListener() {
            public void onClick(View v) {
                MediaPreviewActivity.this.toggleChrome();
            }
        });
        this.previewFragment.setOnPageSelectedListener(new ImagePreviewFragment.OnPageSelectedListener() {
            public void onPageSelected(int position) {
                // Looks up the path in the list given to showPreview, then refreshes the option
                // bar, badge and title for it.
                MediaPreviewActivity.this.currentPath = list.get(position);
                MediaPreviewActivity.this.updateOptions(MediaPreviewActivity.this.currentPath);
                MediaPreviewActivity.this.updateSelectedIndex(MediaPreviewActivity.this.currentPath);
                MediaPreviewActivity.this.updateTitle();
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.container, this.previewFragment, "ImagePreviewFragment").commitAllowingStateLoss();
        // Runs the transaction now so the fragment is attached before getCurrentPath reads its
        // index in the guide branch.
        getSupportFragmentManager().executePendingTransactions();
        this.guideMode = false;
        this.pendingShare = false;
        if (TextUtils.equals(this.from, "guide") && UserGuideHelper.handleRoutineTouch("captureResultPagePreview", "camera_guide_routine")) {
            this.guideMode = true;
            // The hint waits for the media's duration, capped at 3000 ms, then stays for 5000 ms.
            // A 1200 ms clip gives a 1200 ms delay; a 10 s clip gives 3000 ms.
            long showHint = Math.min(3000L, ExifHelper.getDuration(getCurrentPath()));
            this.hintView = (GeneralPopUpHint) findViewById(R.id.hint);
            final Runnable hintRunnable = new Runnable() {
                public void run() {
                    // dismissHint nulls hintView on any touch, so a touch before the delay ends
                    // keeps the hint from showing.
                    if (MediaPreviewActivity.this.hintView != null) {
                        Logger.debug(MediaPreviewActivity.TAG, "display hint");
                        MediaPreviewActivity.this.hintView.show(R.string.guidance_tap_to_view_features, 5000L);
                    }
                }
            };
            this.hintView.postDelayed(hintRunnable, showHint);
        }
    }

    private void updateOptions(String path) {
        // Both the GIF and non-GIF branches request all three options visible; setOptionVisibility
        // ignores the request outside mode 0.
        if (TextUtils.isEmpty(path) || path.lastIndexOf(".gif") <= 0) {
            setOptionVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        } else {
            setOptionVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        }
    }

    private void setOptionVisibility(int showShare, int showDelete, int showEdit) {
        // optionLayout is only looked up in mode 0, so this guard also keeps other modes away from
        // a null field.
        if (this.mode == 0) {
            this.optionLayout.findViewById(R.id.durec_picture_share).setVisibility(showShare);
            this.optionLayout.findViewById(R.id.durec_picture_delete).setVisibility(showDelete);
            this.optionLayout.findViewById(R.id.durec_picture_edit).setVisibility(showEdit);
        }
    }

    private void updateSelectedIndex(String path) {
        if (this.mode == 1 && this.selectedPaths != null && this.selectedCountView != null) {
            boolean selected = false;
            int index = -1;
            // index is the path's position in pick order, which the badge shows 1-based. It stays
            // -1 when the path is not picked.
            for (String p : this.selectedPaths) {
                if (TextUtils.equals(p, path)) {
                    index = this.selectedPaths.indexOf(path);
                    selected = true;
                    break;
                }
            }
            updateSelectedCount(selected, index);
        }
    }

    private void updateSelectedCount(boolean selected, int index) {
        if (this.selectedCountView != null) {
            // Converts to the 1-based number shown: index 2 displays "3". An unpicked path shows
            // blank.
            index++;
            if (selected) {
                this.selectedCountView.setText(String.valueOf(index));
            } else {
                this.selectedCountView.setText("");
            }
            this.selectedCountView.setSelected(selected);
            float textSize = (float) this.selectedCountView.getResources().getDimensionPixelSize(R.dimen.dugif_picker_selected_count_text_size);
            float smallTextSize = (float) this.selectedCountView.getResources().getDimensionPixelSize(R.dimen.dugif_picker_selected_count_text_size_small);
            // Three-digit numbers switch to the smaller text size, starting with the 100th pick
            // (index 99). Unit 0 is pixels, matching getDimensionPixelSize.
            if (index >= 100) {
                this.selectedCountView.setTextSize(0, smallTextSize);
            } else {
                this.selectedCountView.setTextSize(0, textSize);
            }
        }
    }

    private void initToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.durec_preview_toolbar);
        this.toolbar.setBackgroundResource(R.color.durec_preview_toolbar_bg);
        this.titleView = (TextView) this.toolbar.findViewById(R.id.__picker_title);
        this.titleView.setTypeface(Typeface.DEFAULT);
        this.toolbar.findViewById(R.id.__picker_back).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (MediaPreviewActivity.this.guideMode) {
                    UsageReporter.reportGuideBack("preview", "back");
                }
                MediaPreviewActivity.this.finish();
            }
        });
        View info;
        // Mode 0 gets the file info button and mode 1 gets the selection badge; any other mode
        // gets neither.
        if (this.mode == 0) {
            info = this.toolbar.findViewById(R.id.__picker_info);
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    MediaPreviewActivity.this.showFileInfo(MediaPreviewActivity.this.getCurrentPath());
                    UsageReporter.reportGifInfo(MediaPreviewActivity.this.from);
                }
            });
        } else if (this.mode == 1) {
            this.selectedCountView = (TextView) this.toolbar.findViewById(R.id.__picker_selected);
            this.selectedCountView.setVisibility(View.VISIBLE);
            this.selectedCountView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The badge's selected state decides whether a tap removes or adds
                    // currentPath.
                    boolean selected = MediaPreviewActivity.this.selectedCountView.isSelected();
                    if (selected) {
                        MediaPreviewActivity.this.updateSelectedCount(false, -1);
                    } else if (MediaPreviewActivity.this.selectedPaths.size() + 1 > MediaPreviewActivity.this.maxCount) {
                        ToastHelper.showLongToast(MediaPreviewActivity.this.getApplicationContext(), MediaPreviewActivity.this.getString(R.string.picker_over_max_count_tips, new Object[]{Integer.valueOf(MediaPreviewActivity.this.maxCount)}));
                        return;
                    } else {
                        // The new pick goes at the end, so its 1-based number is the old size plus
                        // one.
                        MediaPreviewActivity.this.updateSelectedCount(true, MediaPreviewActivity.this.selectedPaths.size());
                    }
                    if (selected) {
                        // Later picks move down one place in the list; the badge shows their new
                        // numbers once their page is selected.
                        MediaPreviewActivity.this.selectedPaths.remove(MediaPreviewActivity.this.currentPath);
                    } else {
                        MediaPreviewActivity.this.selectedPaths.add(MediaPreviewActivity.this.currentPath);
                    }
                    if (!selected) {
                        UsageReporter.reportImageSelectPreview();
                    } else {
                        UsageReporter.reportImageSelectCancelPreview();
                    }
                }
            });
        }
    }

    private OnClickListener shareClick = new OnClickListener() {
        public void onClick(View v) {
            UsageReporter.reportGifShareClick(MediaPreviewActivity.this.from);
            String path = MediaPreviewActivity.this.getCurrentPath();
            if (ExifHelper.isValidFile(path)) {
                MediaPreviewActivity.this.editTask = new DialogShareController(MediaPreviewActivity.this);
                DialogShareController dialogShareController = MediaPreviewActivity.this.editTask;
                // isGif uses indexOf, so ".gif" anywhere after the first character counts. Share
                // type is 4 for a GIF, 5 for a path ending in ".mp4" and -1 otherwise: "/x/a.gif"
                // gives 4 and "/x/a.png" gives -1.
                boolean isGif = (TextUtils.isEmpty(path) || path.indexOf(".gif") <= 0) ? false : true;
                // Cleared before the dialog opens, so only a share made from this dialog triggers
                // the onResume handling.
                MediaPreviewActivity.this.pendingShare = false;
                dialogShareController.setData(isGif ? 4 : !path.endsWith(".mp4") ? -1 : 5, path, new ShareController.ShareListener() {
                    public void onShared(String channel) {
                        UsageReporter.reportGifShare(MediaPreviewActivity.this.from, "preview", channel);
                        MediaPreviewActivity.this.pendingShare = true;
                    }

                    public void onCancel() {
                    }
                });
                MediaPreviewActivity.this.editTask.show();
                return;
            }
            // Reached only when ExifHelper rejects the file.
            ToastHelper.showLongToast(MediaPreviewActivity.this, R.string.dugif_fail_open_gif);
        }
    };

    private void initOptionLayout() {
        if (this.mode == 0) {
            this.optionLayout = (LinearLayout) findViewById(R.id.durec_option_layout);
            this.optionLayout.setVisibility(View.VISIBLE);
            this.optionLayout.findViewById(R.id.durec_picture_share).setOnClickListener(this.shareClick);
            this.optionLayout.findViewById(R.id.durec_picture_delete).setOnClickListener(this.deleteClick);
            this.optionLayout.findViewById(R.id.durec_picture_edit).setOnClickListener(this.editClick);
        }
    }

    private OnClickListener deleteClick = new OnClickListener() {
        public void onClick(View v) {
            UsageReporter.reportGifDelete(MediaPreviewActivity.this.from, "preview");
            MediaDeleteUtils.delete(MediaPreviewActivity.this, MediaPreviewActivity.this.getCurrentPath(), new ImageDeleter.DeleteCallback() {
                public void onDeleteSuccess() {
                    UsageReporter.reportGifDeleteResult(MediaPreviewActivity.this.from, "preview", "result_success");
                    // Deleting the last remaining item closes the preview with result code 3423.
                    // Otherwise only the fragment's current page is removed.
                    if (MediaPreviewActivity.this.previewFragment.getPaths().size() <= 1) {
                        MediaPreviewActivity.this.setResult(3423);
                        if (MediaPreviewActivity.this.guideMode) {
                            UsageReporter.reportGuideBack("preview", "delete");
                        }
                        MediaPreviewActivity.this.finish();
                        return;
                    }
                    MediaPreviewActivity.this.previewFragment.removeItem(MediaPreviewActivity.this.previewFragment.getCurrentIndex());
                }

                public void onDeleteFailed() {
                    UsageReporter.reportGifDeleteResult(MediaPreviewActivity.this.from, "preview", "result_failed");
                }
            });
        }
    };
    private OnClickListener editClick = new OnClickListener() {
        public void onClick(View v) {
            UsageReporter.reportGifEdit(MediaPreviewActivity.this.from, "preview");
            String path = MediaPreviewActivity.this.getCurrentPath();
            // Editable means a path ending in ".mp4" or a GIF that ExifHelper accepts.
            if (TextUtils.isEmpty(path) || !(path.endsWith(".mp4") || ExifHelper.isValidGif(path))) {
                ToastHelper.showToast(MediaPreviewActivity.this, R.string.dugif_fail_open_gif);
            } else {
                String type = "gifeditor";
                if (path.endsWith(".mp4")) {
                    type = "video2gif";
                }
                Intent intent;
                // In guide mode the editor is started with "back_to_home" and this activity stays
                // open, because finish() here would go to the main screen.
                if (MediaPreviewActivity.this.guideMode) {
                    intent = VideoEditActivity.createIntent(MediaPreviewActivity.this, new String[]{MediaPreviewActivity.this.getCurrentPath()}, type);
                    intent.putExtra("back_to_home", true);
                    MediaPreviewActivity.this.startActivity(intent);
                    return;
                } else {
                    VideoEditActivity.launch(MediaPreviewActivity.this, new String[]{MediaPreviewActivity.this.getCurrentPath()}, type);
                }
            }
            // Reached both after launching the editor and after the failure toast, so an
            // unopenable file also closes the preview.
            MediaPreviewActivity.this.finish();
        }
    };

    // Bytes to megabytes with two decimals.
    public static String formatSize(long byteLen) {
        // For example, 1572864 bytes gives "1.50"; buildFileInfo appends "M".
        return new DecimalFormat("0.00").format(byteLen / 1048576.0);
    }

    private String getCurrentPath() {
        // Only valid after showPreview has set previewFragment. Returns "" rather than failing
        // when the fragment has no paths or its index is past the end.
        int index = this.previewFragment.getCurrentIndex();
        if (this.previewFragment.getPaths() == null || this.previewFragment.getPaths().size() <= index) {
            return "";
        }
        return this.previewFragment.getPaths().get(index);
    }

    public void updateTitle() {
        String path = getCurrentPath();
        if (!TextUtils.isEmpty(path)) {
            try {
                // Shows the file name without folder or extension: "/sdcard/a/cat.gif" gives
                // "cat". A name with no dot, or a dot only in a folder name, puts the end before
                // the start; the exception is caught and the title is left as it was.
                this.titleView.setText(path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    public void toggleChrome() {
        // The toolbar's visibility sets the direction for both bars. hideChrome sets it GONE only
        // when its animation ends, so a tap during a hide hides again.
        if (this.toolbar.getVisibility() == View.VISIBLE) {
            hideChrome();
        } else {
            showChrome();
        }
    }

    private void hideChrome() {
        AnimatorSet animatorSet = new AnimatorSet();
        // The toolbar slides up by its height, and in mode 0 the option bar slides down by the
        // same toolbar height. Each bar is set GONE once it is off screen.
        Animator a = createSlideAnimator(this.toolbar, 0.0f, -toolbarHeight);
        a.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                MediaPreviewActivity.this.toolbar.setVisibility(View.GONE);
            }
        });
        if (this.mode == 0) {
            Animator b = createSlideAnimator(this.optionLayout, 0.0f, toolbarHeight);
            b.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    MediaPreviewActivity.this.optionLayout.setVisibility(View.GONE);
                }
            });
            animatorSet.playTogether(new Animator[]{a, b});
        } else {
            animatorSet.playTogether(new Animator[]{a});
        }
        animatorSet.start();
    }

    private void showChrome() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Each bar is made visible as its slide begins, so it animates in from the offset
        // hideChrome left it at.
        Animator a = createSlideAnimator(this.toolbar, -toolbarHeight, 0.0f);
        a.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                MediaPreviewActivity.this.toolbar.setVisibility(View.VISIBLE);
            }
        });
        if (this.mode == 0) {
            Animator b = createSlideAnimator(this.optionLayout, toolbarHeight, 0.0f);
            b.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animation) {
                    MediaPreviewActivity.this.optionLayout.setVisibility(View.VISIBLE);
                }
            });
            animatorSet.playTogether(new Animator[]{a, b});
        } else {
            animatorSet.playTogether(new Animator[]{a});
        }
        animatorSet.start();
    }

    private void showFileInfo(String path) {
        // Rejects a null or missing file and a ".gif" that ExifHelper does not accept; other types
        // skip that check.
        if (path == null || !new File(path).exists() || (path.endsWith(".gif") && !ExifHelper.isValidGif(path))) {
            ToastHelper.showLongToast(this, R.string.dugif_fail_open_gif);
            return;
        }
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder(this);
        if (path.endsWith(".gif")) {
            builder.setTitle(R.string.dugif_gif_info);
        } else {
            builder.setTitle(R.string.dugif_image_info);
        }
        TextView contentView = new FontTextView(this);
        contentView.setTextSize(13.0f);
        contentView.setText(buildFileInfo(path));
        // Gravity 3 is Gravity.LEFT.
        contentView.setGravity(3);
        builder.setView(contentView);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);
        builder.show();
    }

    private String buildFileInfo(String path) {
        // LinkedHashMap keeps insertion order, so lines appear as location, then resolution, fps
        // and duration when known, then size.
        Map<String, String> maps = new LinkedHashMap();
        File file = new File(path);
        maps.put(getString(R.string.dugif_location), file.getAbsolutePath());
        if (path.endsWith(".gif")) {
            Size gifSize = BitmapUtils.getFileBounds(path);
            maps.put(getString(R.string.dugif_resolution), gifSize.getWidth() + "x" + gifSize.getHeight());
            try {
                pl.droidsonroids.gif.GifDecoder gifDrawable = new pl.droidsonroids.gif.GifDecoder(new pl.droidsonroids.gif.InputSource.FileSource(path));
                int duration = gifDrawable.getDuration();
                // The +1 in the divisor avoids dividing by zero when the duration is 0. For
                // example, 20 frames over 2000 ms gives round(20000 / 2001) = 10.
                int fps = Math.round(gifDrawable.getNumberOfFrames() * 1000 / (duration + 1.0f));
                maps.put(getString(R.string.dugif_fps), getString(R.string.dugif_nfps_fmt, new Object[]{Integer.valueOf(fps)}));
                // Rounded to whole seconds, so 2500 ms shows "3s".
                maps.put(getString(R.string.dugif_common_duration), Math.round(duration / 1000.0) + "s");
            } catch (IOException e) {
                Logger.error(TAG, e);
                // A GIF the decoder cannot read yields null, so the dialog gets no info text.
                return null;
            }
        } else if (path.endsWith(".mp4")) {
            MediaUtil.VideoMetaData metaData = MediaUtil.getVideoMetaData(path, false);
            // Without metadata the video gets only the location and size lines.
            if (metaData != null) {
                maps.put(getString(R.string.dugif_resolution), metaData.width + "x" + metaData.height);
                maps.put(getString(R.string.dugif_common_duration), (int) Math.ceil(metaData.duration / 1000) + "s");
            }
        }
        maps.put(getString(R.string.dugif_size), formatSize(file.length()) + "M");
        StringBuilder builder = new StringBuilder();
        for (String key : maps.keySet()) {
            // Each entry ends in two newlines, so entries are separated by a blank line.
            builder.append(key).append(": ").append(maps.get(key)).append("\n").append("\n");
        }
        // Drop the trailing blank line.
        if (builder.length() > 2) {
            builder.replace(builder.length() - 2, builder.length(), "");
        }
        return builder.toString();
    }

    private void dismissHint() {
        if (this.hintView != null) {
            Logger.debug(TAG, "dismiss hint");
            this.hintView.hide();
            this.hintView = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch in the window dismisses the guide hint before normal dispatch.
        dismissHint();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs on a background thread from onCreate. Returns a one-element list when the MIME type
     * contains "image" and the data Uri is a file Uri or a content Uri that ExifHelper maps to a
     * path. Otherwise it returns null, and onCreate falls back to the cached list.
     */
    private List<String> getIntentPaths() {
        final String type;
        final Uri uri;
        String path = null;
        final Intent intent = getIntent();
        if (intent != null) {
            type = intent.getType();
            uri = intent.getData();
            if (!TextUtils.isEmpty(type) && type.contains("image") && uri != null) {
                if (TextUtils.equals(uri.getScheme(), "file")) {
                    path = uri.getPath();
                } else if (TextUtils.equals(uri.getScheme(), "content")) {
                    path = ExifHelper.getPath(this, uri);
                }
                if (path != null) {
                    List<String> arrayList = new ArrayList();
                    arrayList.add(path);
                    return arrayList;
                }
            }
        }
        return null;
    }
}
