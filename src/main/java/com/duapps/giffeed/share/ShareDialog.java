/*
 * Shows a dialog with a grid of apps that can receive GIF files, and sends the chosen files to the
 * app the user taps. Callers set targets, paths and listener through init or showForPath, then
 * call show. show builds an AlertDialog around a four-column RecyclerView whose adapter reads the
 * shared targets field. Tapping a cell shares the paths, records that activity's last-use time,
 * notifies the listener and dismisses the dialog. Cancelling only notifies onCancel.
 */
package com.duapps.giffeed.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.giffeed.R;
import com.duapps.giffeed.stats.FeedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

    protected Context context;
    protected List<String> paths;
    protected ShareListener listener;
    /**
     * Null until init sets it or setUpRecyclerView loads it. The adapter reads this field on every
     * count and bind.
     */
    private List<ShareTarget> targets;
    /**
     * Null until the first successful show, and dismiss dereferences it, so dismiss must come
     * after show.
     */
    private Dialog dialog;

    public ShareDialog(Context context) {
        this.context = context;
    }

    /**
     * The time stored under the activity name is read back as lastUsed on the next query. That
     * lifts this app above others of the same priority next time.
     */
    private void shareTo(ShareTarget target) {
        ShareUtils.shareToTarget(context, target, paths);
        FeedPreferences.setLastUseTime(target.activityName, System.currentTimeMillis());
        if (listener != null) {
            listener.onShare(target.packageName);
        }
        dismiss();
    }

    /**
     * Queries installed apps only when init supplied no list, so a caller's list is used as is,
     * with its order and any filtering.
     */
    private void loadTargets() {
        if (targets == null) {
            targets = ShareUtils.queryShareTargets(context);
        }
    }

    /**
     * Does nothing without at least one path, or while this instance's dialog is still showing, so
     * repeated calls do not stack dialogs.
     */
    public void show() {
        if (paths != null && paths.size() > 0 && (dialog == null || !dialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);

            View view = LayoutInflater.from(context).inflate(R.layout.share_more_layout, null);
            setUpRecyclerView(view);

            builder.setView(view);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });

            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The id and layout resources must exist in share_more_layout, or findViewById returns null
     * and the cast view fails.
     */
    protected void setUpRecyclerView(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.durec_share_list_recycle_view);

        GridLayoutManager manager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(manager);

        loadTargets();

        ShareAdapter adapter = new ShareAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Wraps the single path in a list and hands it to init; nothing is displayed until show is
     * called.
     */
    public void showForPath(List<ShareTarget> targets, String path, ShareListener listener) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        init(targets, paths, listener);
    }

    public void init(List<ShareTarget> targets, ArrayList<String> paths, ShareListener listener) {
        this.targets = targets;
        this.paths = paths;
        this.listener = listener;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * onShare receives the package name of the target that was started, not its activity name.
     */
    public interface ShareListener {

        void onShare(String packageName);

        void onCancel();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        View itemLayout;
        ImageView icon;
        TextView label;

        ViewHolder(View v) {
            super(v);
            itemLayout = v.findViewById(R.id.durec_share_item_layout);
            icon = (ImageView) v.findViewById(R.id.durec_share_icon);
            label = (TextView) v.findViewById(R.id.durec_share_label);
        }
    }

    private class ShareAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return targets.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * target is final so the click listener keeps the item bound at this position, even after
         * the holder is later rebound elsewhere.
         */
        public void bindItem(ViewHolder holder, int position) {
            final ShareTarget target = targets.get(position);
            holder.label.setText(target.label);
            holder.icon.setImageDrawable(target.icon);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    shareTo(target);
                }

            });

        }

        public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_more_item_layout, parent, false);
            return new ViewHolder(view);
        }

    }
}
