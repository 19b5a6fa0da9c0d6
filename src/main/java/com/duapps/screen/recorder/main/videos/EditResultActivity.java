/*
 * Result screen for a single GIF or video file: it shows a preview, lists the apps that accept
 * ACTION_SEND for the file's type, and passes the file to the app the user picks. onPreInit reads
 * the path, type and source from the launch intent, and initViews builds the preview and the share
 * grid. Click handlers in ShareViewHolder start the share, compressing oversized GIFs first. Flags
 * set by clicks are read later in onResume and onDestroy to choose between a rate guide and a rate
 * broadcast. While the first-use hint has been shown, finish is redirected to openMainActivity.
 */
package com.duapps.screen.recorder.main.videos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.mediapicker.MediaPreviewLauncher;
import com.duapps.gifmaker.ui.activity.BaseActivity;
import com.duapps.gifmaker.ui.dialog.GifCompressDialog;
import com.duapps.gifmaker.ui.view.DuActionBar;
import com.duapps.gifmaker.ui.view.GeneralPopUpHint;
import com.duapps.gifmaker.util.GifCompressTool;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.gifmaker.util.UserGuideHelper;
import com.duapps.gifmaker.util.ViewUtils;
import com.duapps.screen.recorder.main.rate.RateGuideManager;
import com.duapps.screen.recorder.main.share.ShareIntents;
import com.duapps.screen.recorder.main.share.ShareTarget;
import com.duapps.screen.recorder.main.share.ShareTimeStore;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.duapps.screen.recorder.utils.DeviceUtils;
import com.duapps.screen.recorder.utils.TimeFormatter;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class EditResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 0 is handled as a video and 4 as a GIF; onPreInit defaults it to 4 when the intent has no
     * value.
     */
    private int sourceType;
    private String videoPath;
    private GifImageView gifThumbView;
    private TextView durationView;
    private BaseDialog shareDialog;
    /**
     * Set when a share intent has been started; onResume clears it and, if the guide hint was
     * shown, leaves through openMainActivity.
     */
    private boolean pendingShare;
    /**
     * Created on the first oversized GIF share and reused for later ones.
     */
    private GifCompressDialog gifEditDialog;
    /**
     * Non-null only while the guide hint may still be on screen; dismissHint nulls it, so the hint
     * is hidden only once.
     */
    private GeneralPopUpHint hintView;
    private String fromSource;
    /**
     * Becomes true only after the guide hint is actually shown, and that changes finish, back
     * handling and rating.
     */
    private boolean guideShown;
    /**
     * Set by opening the GIF preview and consumed by rateIfNeeded on the next resume.
     */
    private boolean rateRequested = false;
    /**
     * Set by any share item click and read once by sendRateTrigger when the activity is destroyed.
     */
    private boolean shareClicked = false;
    /**
     * Allows at most one of the rate guide or the rate broadcast per activity instance.
     */
    private boolean rateDone = false;

    /**
     * Wraps one share cell, used both for the fixed rows on the page and for the overflow dialog's
     * grid; bind wires the click that performs the share.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {
        View shareItemLayout;
        ImageView shareIcon;
        TextView shareLabel;

        public ShareViewHolder(View itemView) {
            super(itemView);
            shareItemLayout = itemView.findViewById(R.id.durec_share_item_layout);
            shareIcon = (ImageView) itemView
                    .findViewById(R.id.durec_share_icon);
            shareLabel = (TextView) itemView.findViewById(R.id.durec_share_label);
        }

        public void bind(final ShareTarget target) {
            shareLabel.setText(target.label);
            shareIcon.setImageDrawable(target.icon);
            shareItemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Set before branching, so sendRateTrigger sees every share attempt, including
                    // one later cancelled in the compress dialog.
                    shareClicked = true;
                    if (sourceType == 4) {
                        UsageReporter.reportGifShare(fromSource, "edit", target.packageName);
                        final File gifFile = new File(videoPath);
                        // The file is too large for this target, so it is compressed first and
                        // only the compressed file is shared, from the success callback.
                        if (GifCompressTool.exceedsSizeLimit(gifFile, target.packageName)) {
                            if (gifEditDialog == null) {
                                gifEditDialog = new GifCompressDialog(EditResultActivity.this);
                            }
                            gifEditDialog.setFile(gifFile);
                            gifEditDialog.setSizeLimit(GifCompressTool.getSizeLimit(target.packageName));
                            gifEditDialog.setAppName(target.summary);
                            // Captured before the dialog is shown, so both reports measure from
                            // dialog setup to the callback.
                            final long time = System.currentTimeMillis();
                            gifEditDialog.setListener(new GifCompressDialog.CompressListener() {
                                @Override
                                public void onSuccess(File dstFile) {
                                    long spend = System.currentTimeMillis() - time;
                                    UsageReporter.reportShareLimitSuccess(target.packageName, gifFile.length(),
                                            dstFile.length(), spend);
                                    ShareIntents.shareImage(EditResultActivity.this, target, dstFile.getPath());
                                    ShareTimeStore.setLastUseTime(target.activityName, sourceType,
                                            System.currentTimeMillis());
                                    // The activity stays open on this path; onResume, on return
                                    // from the target app, clears this flag or leaves through
                                    // openMainActivity.
                                    pendingShare = true;
                                }

                                @Override
                                public void onFailed() {
                                    long spend = System.currentTimeMillis() - time;
                                    UsageReporter.reportShareLimitCancel(spend);
                                }
                            });
                            gifEditDialog.show();
                            UsageReporter.reportShareLimitShow();
                        } else {
                            // Set before the share starts so that onResume can act on it when the
                            // user returns.
                            pendingShare = true;
                            ShareTimeStore.setLastUseTime(target.activityName, sourceType,
                                    System.currentTimeMillis());
                            ShareIntents.shareImage(EditResultActivity.this, target, videoPath);

                            // Without the guide the page closes right after handing off the file;
                            // with the guide, closing is left to onResume.
                            if (!guideShown) {
                                finish();
                            }
                        }
                    } else {
                        // Any other source type is only logged and no share is started.
                        Logger.e("could not be type" + sourceType);
                    }
                }

            });
        }
    }

    /**
     * Adapter for the overflow dialog; it indexes into the full sorted list with an offset of 8.
     */
    private class ShareAdapter extends RecyclerView.Adapter<ShareViewHolder> {
        private List<ShareTarget> targets;

        public ShareAdapter(List<ShareTarget> targets) {
            this.targets = targets;
        }

        // The first 8 targets are already shown on the page itself.
        @Override
        public int getItemCount() {
            // The count is positive only with more than 8 targets, which setupShareList checks
            // before the dialog can open; for example, 11 targets give 3 items.
            return targets.size() - 8;
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(ShareViewHolder shareViewHolder, int i) {
            bindItem(shareViewHolder, i);
        }

        public void bindItem(ShareViewHolder holder, int position) {
            // Position 0 maps to target 8, the first target not shown on the page.
            ShareTarget target = targets.get(position + 8);
            holder.bind(target);
        }

        public ShareViewHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.durec_share_item_layout, parent, false);
            return new ShareViewHolder(itemView);
        }
    }

    /**
     * Reads the duration first, then the first frame; the map holds only the entries read before
     * any failure.
     */
    private Map<String, Object> extractVideoInfo(String videoPath) {
        Map<String, Object> videoInfo = new HashMap<>(2);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // A missing duration makes parseInt throw, and the catch below leaves neither key set;
            // the value is boxed as a Long, which loadVideoInfo relies on when it casts.
            long durationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoInfo.put("durationMs", durationMs);
            Bitmap thumb = retriever.getFrameAtTime(0);
            videoInfo.put("thumb", thumb);
        } catch (RuntimeException e) {
            // Return whatever could be read so far.
        } finally {
            try {
                // Release is always attempted and its own failures are ignored, so the partial
                // result is still returned.
                retriever.release();
            } catch (Exception e) {
            }
        }
        return videoInfo;
    }

    /**
     * The extras written here are the ones onPreInit reads back; srcType selects video or GIF
     * handling.
     */
    public static void launch(Context ctx, String gifPath, int srcType, String from) {
        Intent intent = new Intent(ctx, EditResultActivity.class);
        intent.putExtra("extra_video_path", gifPath);
        intent.putExtra("type", srcType);
        intent.putExtra("mFrom", from);
        // The screen recorder launches it from its floating window, outside any activity.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /**
     * Appends four cells and hides them; INVISIBLE keeps their space, so unused cells still take
     * up room in the row. The row must be empty beforehand, because children 0 to 3 must be the
     * new cells.
     */
    private void addShareItems(LinearLayout line) {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < 4; i++) {
            inflater.inflate(
                    R.layout.durec_video_edit_result_share_item_layout,
                    line, true);
        }
        for (int i = 0; i < 4; i++) {
            View view = line.getChildAt(i);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The dialog and its adapter are built on the first call and reused, so later calls show the
     * list captured the first time.
     */
    private void showShareDialog(List<ShareTarget> list) {
        if (shareDialog == null) {
            View root = LayoutInflater.from(this).inflate(
                    R.layout.durec_share_layout, null);

            RecyclerView otherRecyclerView = (RecyclerView) root
                    .findViewById(R.id.durec_share_list_recycle_view);
            int columns = getResources().getInteger(R.integer.dugif_share_pop_window_column_count);
            otherRecyclerView.setLayoutManager(new GridLayoutManager(this, columns));
            otherRecyclerView.setAdapter(new ShareAdapter(list));

            shareDialog = new BaseDialog.DialogBuilder(this).setView(root)
                    .setCancelable(true).build();
        }
        shareDialog.show();
    }

    private void dismissHint() {
        if (hintView != null) {
            hintView.hide();
            hintView = null;
        }
    }

    /**
     * Metadata is read on a background thread and applied on the UI thread; a missing thumbnail
     * falls back to a placeholder and a missing duration is shown as 0.
     */
    private void loadVideoInfo() {
        BackgroundExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> videoInfo = extractVideoInfo(videoPath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Object thumbObj = videoInfo.get("thumb");
                        final Bitmap thumb = thumbObj != null ? (Bitmap) thumbObj : null;
                        Object durationObj = videoInfo.get("durationMs");
                        final long durationMs = durationObj != null ? (Long) durationObj : 0L;

                        if (thumb != null) {
                            gifThumbView.setImageBitmap(thumb);
                        } else {
                            gifThumbView.setImageResource(R.drawable.durec_local_video_placeholder);
                        }

                        durationView.setText(TimeFormatter.format(durationMs));
                        // Clearing the map drops its reference to the bitmap once the view holds
                        // it.
                        videoInfo.clear();
                    }
                });
            }
        });
    }

    private void showGifThumb() {
        // For GIFs the file itself is set as the image URI instead of a decoded frame.
        gifThumbView.setImageURI(Uri.fromFile(new File(videoPath)));
    }

    /**
     * Places the first 8 sorted targets in two rows of 4 and puts the rest behind a More button.
     * For example, 6 targets fill row 1 with targets 0 to 3 and row 2 with targets 4 and 5 plus
     * two invisible cells, and no More button appears.
     */
    private void setupShareList() {
        final List<ShareTarget> candidateList = queryShareTargets();
        final int dataCount = candidateList.size();
        LinearLayout shareListView0 = (LinearLayout) findViewById(R.id.share_content_line_1);
        if (dataCount > 0) {
            addShareItems(shareListView0);

            // Binds at most 4 cells in the first row, and fewer when fewer targets exist.
            int last = Math.min(4, dataCount);
            for (int i = 0; i < last; i++) {
                View view = shareListView0.getChildAt(i);
                view.setVisibility(View.VISIBLE);
                ShareViewHolder holder = new ShareViewHolder(view);
                holder.bind(candidateList.get(i));
            }
        }
        LinearLayout shareListView1 = (LinearLayout) findViewById(R.id.share_content_line_2);
        if (dataCount > 4) {
            addShareItems(shareListView1);

            int last = Math.min(8, dataCount);
            for (int i = 4; i < last; i++) {
                // Row 2 children are indexed from 0, so target i sits in child i - 4.
                View view = shareListView1.getChildAt(i - 4);
                view.setVisibility(View.VISIBLE);
                ShareViewHolder holder = new ShareViewHolder(view);
                holder.bind(candidateList.get(i));
            }
        }

        View moreView = findViewById(R.id.more_apps);
        // More appears only with at least 9 targets, which keeps ShareAdapter's count positive.
        if (dataCount > 8) {
            moreView.setVisibility(View.VISIBLE);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissHint();
                    UsageReporter.reportMoreApps();
                    showShareDialog(candidateList);
                }
            });
        }
    }

    /**
     * Finds the activities that handle ACTION_SEND for the file's MIME type, drops this app's own
     * package, and gives a few known packages fixed ranks before sorting.
     */
    private List<ShareTarget> queryShareTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Source types other than 0 and 4 set no MIME type on the query intent.
        if (sourceType == 0) {
            intent.setType("video/*");
        } else if (sourceType == 4) {
            intent.setType("image/gif");
        }
        PackageManager pm = getApplicationContext().getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        List<ShareTarget> list = new ArrayList<ShareTarget>();
        for (ResolveInfo app : apps) {
            String appName = app.activityInfo.name;
            ShareTarget target = new ShareTarget();
            if (!TextUtils.equals(app.activityInfo.packageName, "com.duapps.gif.emoji.gifmaker")) {
                target.packageName = app.activityInfo.packageName;
                target.activityName = app.activityInfo.name;
                target.label = app.loadLabel(pm).toString();
                target.summary = AppInstallUtils.getAppName(this, app.activityInfo.packageName);
                target.icon = app.loadIcon(pm);
                // Looked up by activity name, the same key the share click stores with
                // setLastUseTime.
                target.lastUsed = ShareTimeStore.getLastUseTime(appName, sourceType);
                list.add(target);
                // The rank is assigned after the add; the list holds the same object, so the sort
                // below sees it. Every unlisted package gets rank 8.
                switch (target.packageName) {
                    case "com.google.android.youtube":
                        target.rank = 0;
                        break;
                    case "com.whatsapp":
                        target.rank = 1;
                        break;
                    case "com.facebook.katana":
                        target.rank = 2;
                        break;
                    case "com.facebook.orca":
                        target.rank = 3;
                        break;
                    case "com.instagram.android":
                        target.rank = 4;
                        break;
                    case "jp.naver.line.android":
                        target.rank = 5;
                        break;
                    case "com.twitter.android":
                        target.rank = 6;
                        break;
                    case "com.android.email":
                        target.rank = 7;
                        break;
                    default:
                        target.rank = 8;
                        break;
                }
            }
        }
        // Uses ShareTarget's natural ordering, so ShareTarget must implement Comparable.
        Collections.sort(list);
        return list;
    }

    /**
     * Runs on each resume. It shows the rate guide once after the user has opened the preview, but
     * not while the guide hint has been shown and not after rating is already done.
     */
    private void rateIfNeeded() {
        if (!guideShown && !rateDone) {
            if (rateRequested) {
                rateRequested = false;
                RateGuideManager.tryShowRateGuide(GIFMakerApp.getInstance());
                rateDone = true;
            }
        }
    }

    /**
     * Called from onDestroy. Unless the guide hint was shown, it broadcasts a rate trigger with
     * the source type as the reason when a share was clicked, and it marks rating done either way.
     */
    private void sendRateTrigger() {
        if (!guideShown && !rateDone) {
            if (shareClicked) {
                shareClicked = false;
                Intent intent = new Intent("trigger_rate");
                intent.putExtra("reason", sourceType);
                LocalBroadcastManager.getInstance(EditResultActivity.this).sendBroadcast(intent);
            }

            rateDone = true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        dismissHint();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        if (guideShown) {
            openMainActivity();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onPreInit() {
        Intent intent = getIntent();
        String videoPath = intent.getStringExtra("extra_video_path");
        // A missing or empty path only shows a toast, and setup continues with that path.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            ToastHelper.showLongToast(this, R.string.durec_video_not_found);
        }
        this.videoPath = videoPath;
        // Defaults to 4, the GIF branch, when the extra is absent.
        sourceType = intent.getIntExtra("type", 4);
        fromSource = intent.getStringExtra("mFrom");
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.durec_video_edit_result);

        DuActionBar actionBar = (DuActionBar) findViewById(R.id.actionbar);
        actionBar.setShowTitle(true);
        actionBar.setShowBack(true);
        actionBar.setTitle(R.string.dugif_share);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guideShown) {
                    UsageReporter.reportGuideBack("resultpage", "back");
                }
                finish();
            }
        });

        int mScreenWidth = DeviceUtils.getScreenWidth(GIFMakerApp.getInstance());
        int videoHeight = (int) (mScreenWidth * 0.5625F);

        gifThumbView = (GifImageView) findViewById(R.id.gif_thumb_view);
        durationView = (TextView) findViewById(R.id.video_duration);
        ImageView playButton = (ImageView) findViewById(R.id.play_btn);

        // A video gets a play button and loads its metadata in the background; a GIF hides the
        // play button and duration, and tapping its thumbnail opens the preview.
        if (sourceType == 0) {
            playButton.setOnClickListener(this);
            loadVideoInfo();
        } else if (sourceType == 4) {
            playButton.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);
            gifThumbView.setOnClickListener(this);
            showGifThumb();
        }

        // The hint starts hidden and is shown only by the guide branch below.
        findViewById(R.id.hint).setVisibility(View.GONE);
        setupShareList();

        // Reset before the guide check; it becomes true only inside the posted runnable.
        guideShown = false;
        if (UserGuideHelper.handleRoutineTouch("captureResultPage", "camera_guide_routine")) {
            hintView = (GeneralPopUpHint) findViewById(R.id.hint);
            // Posted so it runs after layout, when the thumbnail height is known; for example, a
            // 600 px thumbnail and a 144 px action bar put the hint's top margin at 724 px.
            gifThumbView.post(new Runnable() {
                @Override
                public void run() {
                    // hintView may already be null if a touch dismissed it before this runs.
                    if (hintView != null) {
                        ViewUtils.setTopMargin(hintView, gifThumbView.getHeight()
                                + getResources().getDimensionPixelOffset(R.dimen.du_action_bar_height) - 20);
                        // The hint stays up for 5000 ms unless a touch hides it first.
                        hintView.show(R.string.guidance_tap_to_view_gif, 5000L);
                        guideShown = true;
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onPostInit() {
        // Each instance starts with no pending share.
        pendingShare = false;
    }

    @Override
    public String getActivityAlias() {
        return "GIF 编辑结果页";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this page when the preview started from onClick returns with this result code.
        if (requestCode == 5324
                && resultCode == 3423) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a guide exit only while the guide hint has been shown; finish then
        // redirects.
        if (guideShown) {
            UsageReporter.reportGuideBack("resultpage", "back");
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gif_thumb_view:
                ArrayList<String> paths = new ArrayList<>();
                paths.add(videoPath);
                String from = fromSource;
                // A preview opened while the guide is active is reported with the source guide
                // instead of the launch source.
                if (guideShown) {
                    from = "guide";
                }
                UsageReporter.reportGifClick(from, -1);
                MediaPreviewLauncher.newBuilder().setPaths(paths).setCurrentItem(0).setFrom(from)
                        .start(EditResultActivity.this, 5324);
                // The rate guide is then attempted in onResume when the preview returns.
                rateRequested = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected void onDestroy() {
        // Dismissed so the dialog window does not stay attached to the destroyed activity.
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        // The rate broadcast is decided here, after any share, so it runs at most once per
        // instance.
        sendRateTrigger();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The rate check runs before the share check, so returning from the preview can show the
        // rate guide.
        rateIfNeeded();

        // Returning from a share while the guide is up leaves through openMainActivity and clears
        // both flags; without the guide only the share flag is cleared.
        if (pendingShare && guideShown) {
            UsageReporter.reportGuideBack("resultpage", "share");
            openMainActivity();
            guideShown = false;
            pendingShare = false;
        } else if (pendingShare) {
            pendingShare = false;
        }
    }
}
