/*
 * Supplies one list row per media group for a directory dropdown. Each row shows a cover image
 * loaded through Glide, the group's path as its label, and an item count formatted with either a
 * singular or a plural string resource. Rows are recycled through a ViewHolder kept in the view's
 * tag. setDirectories swaps the backing list and triggers a redraw.
 */
package com.duapps.gifmaker.mediapicker.c;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaGroup;
import com.duapps.gifmaker.mediapicker.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker adapter of directory.
 */
public class DirectoryAdapter extends BaseAdapter {
    /**
     * The constructor and setDirectories replace this reference without copying, so callers share
     * the list. getCount, getItemId and getView read it directly, so it must not be null.
     */
    private List<MediaGroup<MediaItem>> directories = new ArrayList<>();
    private RequestManager requestManager;
    /**
     * String resource ids used as format strings, each taking the item count as its single
     * argument.
     */
    private int singularFormat;
    private int pluralFormat;
    private int noCoverDrawable;

    public DirectoryAdapter(Context context, List<MediaGroup<MediaItem>> mediaGroups, int singularFormat, int pluralFormat, int noCoverDrawable) {
        this.directories = mediaGroups;
        // Glide request manager tied to the given context, reused by every row's bind call.
        this.requestManager = Glide.with(context);
        this.singularFormat = singularFormat;
        this.pluralFormat = pluralFormat;
        this.noCoverDrawable = noCoverDrawable;
    }

    public MediaGroup getDirectory(int position) {
        return directories.get(position);
    }

    public void setDirectories(List<MediaGroup<MediaItem>> directories) {
        this.directories = directories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return directories.size();
    }

    @Override
    public Object getItem(int position) {
        return getDirectory(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only as stable as MediaGroup.hashCode, so two groups with the same hash get the
        // same id.
        return directories.get(position).hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null view means there is no recycled row. The row is inflated once and its child views
        // are cached in the tag, so later calls skip findViewById.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.__picker_item_directory, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.bind(directories.get(position));
        return view;
    }

    private class ViewHolder {
        public ImageView coverView;
        public TextView nameView;
        public TextView countView;

        public ViewHolder(View view) {
            this.coverView = (ImageView) view.findViewById(R.id.iv_dir_cover);
            this.nameView = (TextView) view.findViewById(R.id.tv_dir_name);
            this.countView = (TextView) view.findViewById(R.id.tv_dir_count);
        }

        public void bind(MediaGroup mediaGroup) {
            // The cover is loaded from the group's getName value as a bitmap. A 10% size thumbnail
            // is requested first, and noCoverDrawable is shown when loading fails.
            requestManager.load(mediaGroup.getName())
                    .asBitmap()
                    .dontAnimate()
                    .error(noCoverDrawable)
                    .thumbnail(0.1f)
                    .into(coverView);

            nameView.setText(mediaGroup.getPath());

            // A null item list counts as zero items.
            int count = 0;
            if (mediaGroup.getItems() != null) {
                count = mediaGroup.getItems().size();
            }

            // Zero and one both use the singular format. For example, 0 items gives singularFormat
            // with 0, 1 gives singularFormat with 1, and 3 gives pluralFormat with 3.
            if (count <= 1) {
                countView.setText(countView.getContext().getString(singularFormat, count));
            } else {
                countView.setText(countView.getContext().getString(pluralFormat, count));
            }
        }
    }
}
