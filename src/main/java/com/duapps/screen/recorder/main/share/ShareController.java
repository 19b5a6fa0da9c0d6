/*
 * Builds and runs a share chooser: it asks PackageManager which activities accept an ACTION_SEND
 * for the current share type, ranks and sorts them, shows them as a four-column grid in a dialog,
 * and on a tap sends the file or text to that activity through ShareIntents. setData or
 * setDataList must come before show, because show does nothing while paths is null or empty and
 * the target list is loaded from shareType during show. shareType, paths and targets are shared
 * state, and handleTarget may change shareType and refill paths, for example after a video is
 * turned into a GIF. Last-use times are written to ShareTimeStore after a share and read back to
 * order the targets.
 */
package com.duapps.screen.recorder.main.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.ui.dialog.GifCompressDialog;
import com.duapps.gifmaker.ui.dialog.GifTransformDialog;
import com.duapps.gifmaker.util.GifCompressTool;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.ui.CommonDialog;
import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareController {
    protected Context context;
    protected ShareListener listener;
    /**
     * Files or text to share; only type 1 may send more than the first entry. This is the caller's
     * own list object from setDataList, so when handleTarget clears and refills it the caller's
     * list changes too.
     */
    protected List<String> paths;
    // 0 video, 1 images, 2 and 3 text, 4 gif, 5 video to be converted to gif
    private int shareType;

    /**
     * Built by show; DialogShareController never sets it and uses its own dialog instead.
     */
    private CommonDialog dialog;
    /**
     * Both helper dialogs are created on first need and reused for later taps; dismiss closes them
     * if they exist.
     */
    private GifCompressDialog compressDialog;
    private GifTransformDialog transformDialog;
    /**
     * Targets for the current shareType, replaced by loadTargets during initList and read by the
     * adapter by position.
     */
    private List<ShareTarget> targets;


    public ShareController(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new CommonDialog and replaces the reference held in dialog.
     */
    public void show() {
        if (paths != null && paths.size() > 0) {
            dialog = new CommonDialog(context);
            dialog.setTitle(null);
            dialog.setCanceledOnTouchOutside(true);
            View view = LayoutInflater.from(context).inflate(R.layout.durec_share_layout, null);
            // initList loads the targets for the current shareType before the view is handed to
            // the dialog.
            initList(view);
            dialog.setMaxHeight(context.getResources().getDimensionPixelOffset(R.dimen.dugif_dialog_max_height));
            dialog.setView(view);
            // Only cancelling the dialog reaches listener.onCancel; a tap on a target reports
            // onShared from handleTarget instead.
            dialog.setOnCancelListener(new CommonDialog.OnCancelListener() {
                @Override
                public void onCancel(CommonDialog dialog) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
            dialog.show();

            reportShown();
        }
    }

    /**
     * Overridable hook called after either dialog variant is shown; it sends one screen-view event
     * to UsageReporter.
     */
    protected void reportShown() {
        UsageReporter.reportScreenView("分享弹框");
    }

    /**
     * Wraps the single path in a new one-element list and passes it on; the listener is stored as
     * given, and null is allowed because every use checks it.
     */
    public void setData(int type, String path, ShareListener listener) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        setDataList(type, paths, listener);

    }

    /**
     * Only stores the values; targets are not loaded until show calls initList, so changing the
     * type afterwards does not change a grid already on screen.
     */
    public void setDataList(int type, ArrayList<String> paths, ShareListener listener) {
        this.shareType = type;
        this.paths = paths;
        this.listener = listener;
    }

    protected void initList(View v) {
        RecyclerView list = (RecyclerView) v.findViewById(R.id.durec_share_list_recycle_view);
        // Four targets per row.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        list.setLayoutManager(layoutManager);
        // targets must be filled before the adapter is attached, because getItemCount reads
        // targets.size().
        loadTargets();
        ShareAdapter adapter = new ShareAdapter();
        list.setAdapter(adapter);
    }

    /**
     * Turns each activity that can handle shareIntent into a ShareTarget with label, app name,
     * icon and the stored last-use time, and lets ranker set its rank. The returned list is in
     * PackageManager order; the callers sort it.
     */
    private List<ShareTarget> queryTargets(Intent shareIntent, ShareRanker ranker) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(shareIntent, 0);
        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo info : infos) {
            // Activities from the com.duapps.gif.emoji.gifmaker package are left out of the list.
            if (TextUtils.equals(info.activityInfo.packageName, "com.duapps.gif.emoji.gifmaker"))
                continue;
            ShareTarget t = new ShareTarget();
            targets.add(t);
            t.packageName = info.activityInfo.packageName;
            t.activityName = info.activityInfo.name;
            t.label = info.loadLabel(pm).toString();
            t.summary = AppInstallUtils.getAppName(context, info.activityInfo.packageName);
            t.icon = info.loadIcon(pm);
            // Keyed by activity name plus shareType, so one app can have different times for video
            // and images. An activity never used for this type reads 0 and sorts after any used
            // target of the same rank.
            t.lastUsed = ShareTimeStore.getLastUseTime(info.activityInfo.name, shareType);
            if (ranker != null) {
                int rank = ranker.rank(t);
                // Integer.MIN_VALUE means no rank and leaves the field at its default 0, which is
                // the top rank.
                if (rank != Integer.MIN_VALUE) {
                    t.rank = rank;
                }
            }
        }
        return targets;
    }

    /**
     * Sends the content to the tapped target according to shareType. Type 5 first converts the
     * video to a GIF and re-enters this method as type 4, and type 4 may stop to compress a GIF
     * that is too large for the target. Both of those paths return early and finish inside dialog
     * callbacks; every other path reports onShared and dismisses all dialogs at the end.
     */
    private void handleTarget(final ShareTarget target) {
        if (shareType == 5) {
            // Every target except the package named by this string resource gets the video
            // converted to a GIF first.
            if (!target.packageName.equals(context.getString(R.string.whatsapp_package_name))) {
                if (transformDialog == null) {
                    transformDialog = new GifTransformDialog(context);
                }
                // The transform dialog is reused, so its source and listener are reset on every
                // tap to point at this target.
                transformDialog.setSource(paths, shareType);
                transformDialog.setListener(new GifTransformDialog.TransformListener() {
                    @Override
                    public void onCancelled() {
                        Logger.log("ShareWindow", "transform canceled");
                        UsageReporter.reportVideoTransCancel();
                    }

                    @Override
                    public void onSuccess(File file) {
                        // Switching to type 4 with the GIF as the only path makes the re-entered
                        // call take the GIF branch, which may still ask for compression. Because
                        // paths is cleared, a later tap shares this GIF and not the video.
                        shareType = 4;
                        paths.clear();
                        paths.add(file.getAbsolutePath());
                        // The follow-up runs as a posted task that closes the transform dialog and
                        // calls handleTarget again with the same target.
                        BackgroundExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                UsageReporter.reportVideoTransSuccess();
                                transformDialog.dismiss();
                                handleTarget(target);
                            }
                        });

                    }

                    @Override
                    public void onError() {
                        Logger.log("ShareWindow", "error happened");
                        BackgroundExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                transformDialog.dismiss();
                            }
                        });
                    }
                });
                transformDialog.show();
                UsageReporter.reportVideoTransShow();
                // Returns before onShared and dismiss; the re-entered call reports those after a
                // successful transform.
                return;
            } else {
                // WhatsApp gets the video itself
                shareType = 0;
            }
        }

        // Type 1 passes every path; ShareIntents decides between a single and a multiple send.
        if (shareType == 1) {
            ShareIntents.shareImages(context, target, paths);
            ShareTimeStore.setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == 4) {
            // Only the first path is used for a GIF.
            final File source = new File(paths.get(0));
            // The size check depends on the target package, so the same file can go straight to
            // one app and need compression for another.
            boolean needCompress = GifCompressTool.exceedsSizeLimit(source, target.packageName);
            if (needCompress) {
                if (compressDialog == null) {
                    compressDialog = new GifCompressDialog(context);
                }

                compressDialog.setFile(source);
                compressDialog.setSizeLimit(GifCompressTool.getSizeLimit(target.packageName));
                compressDialog.setAppName(target.summary);
                // Start time in milliseconds, used to report how long compression took on success
                // or failure.
                final long start = System.currentTimeMillis();
                compressDialog.setListener(new GifCompressDialog.CompressListener() {
                    @Override
                    public void onSuccess(File file) {
                        long cost = System.currentTimeMillis() - start;
                        UsageReporter.reportShareLimitSuccess(target.packageName, source.length(), file.length(), cost);
                        // The image is sent only while the compress dialog is still showing. If it
                        // was closed first, the last-use time is still saved, but nothing is sent
                        // and onShared is skipped.
                        if (compressDialog.isShowing()) {
                            ShareIntents.shareImage(context, target, file.getPath());
                            if (listener != null) {
                                listener.onShared(target.packageName);
                            }
                        }
                        ShareTimeStore.setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
                        compressDialog.dismiss();
                    }

                    @Override
                    public void onFailed() {
                        long cost = System.currentTimeMillis() - start;
                        // Failure only reports the elapsed time and logs; nothing is dismissed
                        // here.
                        UsageReporter.reportShareLimitCancel(cost);
                        Logger.log("ShareWindow", "compress canceled");
                    }
                });
                compressDialog.show();
                UsageReporter.reportShareLimitShow();
                // As with type 5, this early return skips onShared and dismiss; the success
                // callback reports the share instead.
                return;
            } else {
                ShareIntents.shareImage(context, target, paths.get(0));
                ShareTimeStore.setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
            }
        } else if (shareType == 0) {
            ShareIntents.shareVideo(context, target, paths.get(0));
            ShareTimeStore.setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == 2) {
            // Type 2 sends the same text as type 3 but saves no last-use time.
            ShareIntents.shareText(context, target, paths.get(0));
        } else if (shareType == 3) {
            ShareIntents.shareText(context, target, paths.get(0));
            ShareTimeStore.setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        }
        // Reached when no dialog step is pending; a shareType outside 0 to 4 sends nothing here
        // but still reports onShared and dismisses.
        if (listener != null) {
            listener.onShared(target.packageName);
        }
        dismiss();
    }

    /**
     * Types 4 and 5 use the same GIF list because type 5 targets mostly end up receiving a GIF.
     * Types 2 and 3 use the same text list.
     */
    private void loadTargets() {
        if (shareType == 1) {
            loadImageTargets();
        } else if (shareType == 0) {
            loadVideoTargets();
        } else if (shareType == 2 || shareType == 3) {
            loadTextTargets();
        }else if(shareType == 4){
            loadGifTargets();
        }else if(shareType == 5){
            loadGifTargets();
        }
    }

    private void loadVideoTargets() {
        //noinspection all
        Intent videoIntent = new Intent(Intent.ACTION_SEND);
        videoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        videoIntent.setType("video/*");
        targets = queryTargets(videoIntent, new ShareRanker() {
            @Override
            public int rank(ShareTarget target) {
                switch (target.packageName) {
                    case "com.google.android.youtube":
                        return 0;
                    case "com.whatsapp":
                        return 1;
                    case "com.facebook.katana":
                        return 2;
                    case "com.twitter.android":
                        return 3;
                    default:
                        return 4;
                }
            }
        });
        // Collections.sort uses ShareTarget.compareTo, so rank decides first and the most recent
        // use breaks ties.
        Collections.sort(targets);
    }


    private void loadImageTargets() {
        //noinspection all
        Intent imageIntent = new Intent(Intent.ACTION_SEND);
        imageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        imageIntent.setType("image/*");
        targets = queryTargets(imageIntent, new ShareRanker() {
            @Override
            public int rank(ShareTarget target) {
                switch (target.packageName) {
                    case "com.whatsapp":
                        return 0;
                    case "com.instagram.android":
                        return 1;
                    case "com.facebook.katana":
                        return 2;
                    case "com.facebook.orca":
                        return 3;
                    default:
                        return 4;
                }
            }
        });
        Collections.sort(targets);
    }

    /**
     * Same scheme for text/plain, used by both types 2 and 3.
     */
    private void loadTextTargets() {
        //noinspection all
        Intent imageIntent = new Intent(Intent.ACTION_SEND);
        imageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        imageIntent.setType("text/plain");
        targets = queryTargets(imageIntent, new ShareRanker() {
            @Override
            public int rank(ShareTarget target) {
                switch (target.packageName) {
                    case "com.whatsapp":
                        return 0;
                    case "com.facebook.katana":
                        return 1;
                    case "com.twitter.android":
                        return 2;
                    case "jp.naver.line.android":
                        return 3;
                    default:
                        return 4;
                }
            }
        });
        Collections.sort(targets);
    }

    /**
     * Same scheme for image/gif, with its own four preferred packages.
     */
    private void loadGifTargets() {
        Intent imageIntent = new Intent(Intent.ACTION_SEND);
        imageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        imageIntent.setType("image/gif");
        targets = queryTargets(imageIntent, new ShareRanker() {
            @Override
            public int rank(ShareTarget target) {
                switch (target.packageName) {
                    case "com.whatsapp":
                        return 0;
                    case "com.facebook.orca":
                        return 1;
                    case "com.twitter.android":
                        return 2;
                    case "com.facebook.katana":
                        return 3;
                    default:
                        return 4;
                }
            }
        });
        Collections.sort(targets);
    }



    /**
     * Closes each of the three dialogs that has been created and skips the null fields, so it may
     * be called before show.
     */
    public void dismiss() {
        if(dialog != null){
            dialog.dismiss();
        }
        if (compressDialog != null) {
            compressDialog.dismiss();
        }
        if (transformDialog != null) {
            transformDialog.dismiss();
        }
    }

    /**
     * onShared receives the chosen package name once a send has been started; onCancel fires only
     * when the chooser dialog is cancelled.
     */
    public interface ShareListener {
        void onShared(String packageName);

        void onCancel();
    }

    /**
     * Returns a sort rank for a target, lower first; Integer.MIN_VALUE leaves the target's rank
     * unset.
     */
    private interface ShareRanker {
        int rank(ShareTarget target);
    }

    /**
     * Reads targets when counting and binding, so it shows whatever list loadTargets stored last.
     */
    private class ShareAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder item = (ItemHolder) holder;
            bindItem(item, position);
        }

        @Override
        public int getItemCount() {
            return targets.size();
        }

        public void bindItem(ItemHolder item, int position) {
            final ShareTarget target = targets.get(position);
            item.label.setText(target.label);
            item.icon.setImageDrawable(target.icon);
            // Each row captures its own target, so a tap shares to that target even if targets is
            // replaced later.
            item.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTarget(target);
                }
            });
        }

        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_share_item_layout, parent, false);
            return new ItemHolder(v);
        }

    }


    /**
     * Looks up the row's clickable layout, icon and label once, so binding does not search the
     * view tree again.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        ImageView icon;
        TextView label;

        ItemHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.durec_share_item_layout);
            icon = (ImageView) itemView.findViewById(R.id.durec_share_icon);
            label = (TextView) itemView.findViewById(R.id.durec_share_label);
        }
    }

}
