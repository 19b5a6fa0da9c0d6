package com.duapps.gifmaker.mediapicker.viewholder;

import android.view.View;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;
import com.duapps.gifmaker.mediapicker.loader.VideoItem;

import java.util.Locale;

/**
 * Grid cell for a video: the photo cell plus the video's duration.
 */
public class VideoViewHolder extends PhotoViewHolder {
    private TextView duration;

    public VideoViewHolder(View itemView, MediaGridAdapter adapter, boolean selectMode, boolean previewMode,
                           MediaGridAdapter.ItemClickListener previewListener,
                           MediaGridAdapter.DirectoryListener itemValidator,
                           MediaGridAdapter.ItemCheckListener selectListener) {
        super(itemView, adapter, selectMode, previewMode, previewListener, itemValidator, selectListener);
        duration = (TextView) itemView.findViewById(R.id.picker_duration);
    }

    @Override
    public void bind(MediaItem item, int position) {
        super.bind(item, position);
        long millis = item instanceof VideoItem ? ((VideoItem) item).getDuration() : 0;
        long seconds = millis / 1000;
        // Shown as minutes:seconds, e.g. 75000 ms as "01:15".
        duration.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }
}
