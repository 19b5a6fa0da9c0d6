/*
 * Shows the selected media paths as a horizontal strip of thumbnails under a count title, and lets
 * the user remove them. As a selection listener it receives new path lists through
 * onSelectionChanged, which updates the count, hands the list to the adapter and scrolls to the
 * end. A delete tap removes the path from the adapter's list, refreshes the count and reports the
 * removed path and the remaining list to the OnItemDeleteListener. The adapter keeps the caller's
 * list object, not a copy, so deletions also change the list that was passed in.
 */
package com.duapps.gifmaker.mediapicker.selected;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaSelectionHolder;

import java.io.File;
import java.util.ArrayList;

/**
 * 显示选择的媒体列表
 *
 */
public class SelectedMediaView extends FrameLayout implements MediaSelectionHolder.SelectionListener {
    private TextView countText;
    private RecyclerView recycler;
    private OnItemDeleteListener itemDeleteListener;
    private SelectedMediaAdapter adapter;

    public SelectedMediaView(Context context) {
        this(context, null, 0);
    }

    public SelectedMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.picker_layout_selected_media_list, this);
        countText = (TextView) findViewById(R.id.title);
        // Shows a count of 0 until the first list arrives.
        countText.setText(getResources().getString(R.string.dugif_image_selected_count, 0));
        recycler = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recycler.setLayoutManager(layoutManager);
        adapter = new SelectedMediaAdapter();
        recycler.setAdapter(adapter);
        // Being clickable, the view consumes touches on the empty parts of the strip, so they do
        // not fall through to views behind it.
        setClickable(true);
    }

    private void setSelectedItemCount(int count) {
        countText.setText(getResources().getString(R.string.dugif_image_selected_count, count));
    }

    @Override
    public void onSelectionChanged(ArrayList<String> mediaPathList) {
        setSelectedMedia(mediaPathList);
    }

    public void setItemDeleteListener(OnItemDeleteListener listener) {
        itemDeleteListener = listener;
    }

    public void setSelectedMedia(ArrayList<String> mediaPathList) {
        // mediaPathList must not be null; with an empty list the scroll target below is -1.
        setSelectedItemCount(mediaPathList.size());
        adapter.setItems(mediaPathList);
        // Scrolls to the last item, the one just added.
        recycler.scrollToPosition(mediaPathList.size() - 1);
    }

    private class SelectedMediaAdapter extends RecyclerView.Adapter {

        ArrayList<String> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            // Returns 0 if a null list was set through setItems.
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SelectedMediaViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.__picker_item_selected_media, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SelectedMediaViewHolder viewHolder = (SelectedMediaViewHolder) holder;
            String absolutePath = items.get(position);
            // A null path becomes "", so the File and the later indexOf and remove get a non-null
            // value; the error drawable covers the failed load.
            final String fAbsolutePath = absolutePath == null ? "" : absolutePath;
            // Loads a still bitmap, center-cropped into a square of __picker_video_item_width
            // pixels per side, with a half-size thumbnail shown first.
            Glide.with(getContext())
                    .load(new File(fAbsolutePath))
                    .asBitmap()
                    .centerCrop()
                    .dontAnimate()
                    .thumbnail(0.5f)
                    .override(getContext().getResources().
                            getDimensionPixelOffset(R.dimen.__picker_video_item_width), getContext().getResources().
                            getDimensionPixelOffset(R.dimen.__picker_video_item_width))
                    .placeholder(R.drawable.__picker_ic_photo_black_48dp)
                    .error(R.drawable.__picker_ic_photo_black_48dp)
                    .into(viewHolder.imageView);
            // The listener is set again on every bind, so it always holds the path bound last to
            // this recycled holder.
            viewHolder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is found by value at click time because earlier deletions shift
                    // positions; with duplicate paths, indexOf and remove both hit the first
                    // occurrence.
                    int indexOfDeletedItem = items.indexOf(fAbsolutePath);
                    items.remove(fAbsolutePath);
                    // Animates only the removed row instead of rebinding the whole list.
                    notifyItemRemoved(indexOfDeletedItem);
                    setSelectedItemCount(items.size());
                    if (itemDeleteListener != null) {
                        // restItemPaths is the adapter's own list, the same object given to
                        // setSelectedMedia.
                        itemDeleteListener.onItemDeleted(fAbsolutePath, items);
                    }
                }
            });
        }

        public void setItems(ArrayList<String> mediaPathList) {
            // Keeps the given list itself, not a copy, and redraws every row.
            items = mediaPathList;
            notifyDataSetChanged();
        }

        class SelectedMediaViewHolder extends RecyclerView.ViewHolder {
            final View deleteButton;
            final ImageView imageView;

            SelectedMediaViewHolder(View itemView) {
                super(itemView);
                deleteButton = itemView.findViewById(R.id.delete);
                imageView = (ImageView) itemView.findViewById(R.id.image);
            }
        }
    }

    public interface OnItemDeleteListener {
        void onItemDeleted(String deletedItemPath, ArrayList<String> restItemPaths);
    }
}
