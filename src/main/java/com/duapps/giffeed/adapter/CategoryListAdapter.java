/*
 * RecyclerView adapter for one category page. Each row is a GifItem tag showing its upper-cased
 * name over a LoopPlayGridGifView of its GIFs. Rows with four or more GIFs show a "see all" label,
 * and their header opens GifTagListActivity for that tag and reports the click.
 */
package com.duapps.giffeed.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duapps.giffeed.GifTagListActivity;
import com.duapps.giffeed.R;
import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.log.DuLog;
import com.duapps.giffeed.model.GifItem;
import com.duapps.giffeed.stats.GifFeedTracker;
import com.duapps.giffeed.view.LoopPlayGridGifView;

import java.util.List;

/**
 * 一个category的数据
 */
public class CategoryListAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied; a null list gives zero rows.
     */
    private List<GifItem> tags;
    private Context context;
    private String categoryName;

    public CategoryListAdapter(Context context, List<GifItem> tags, String categoryName) {
        this.context = context;
        this.tags = tags;
        this.categoryName = categoryName;
    }

    /**
     * Passes the tag's id and name under the keys GifTagListActivity reads, with "tab" as the
     * source.
     */
    private void openTagList(GifItem item) {
        Intent intent = new Intent(context, GifTagListActivity.class);
        intent.putExtra("tag_id", item.getId());
        intent.putExtra("tag_name", item.getName());
        intent.putExtra("from", "tab");
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return tags != null ? tags.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CategoryViewHolder.
        bindCategoryHolder((CategoryViewHolder) holder, position);
    }

    public void bindCategoryHolder(CategoryViewHolder holder, final int position) {
        DuLog.info("GifCatagoryListAdapter", "onBindViewHolder position:" + position);
        final GifItem item = tags.get(position);
        String name = item.getName();
        // A null or empty name clears the title text.
        if (!TextUtils.isEmpty(name)) {
            holder.titleView.setText(CommonUtil.toUpper(name));
        } else {
            holder.titleView.setText("");
        }
        // Set on every bind because holders are reused across rows with different tags.
        holder.gifView.setTagName(name);
        holder.gifView.setCategoryName(categoryName);
        holder.gifView.setUpData(item.getGifList());
        // set seeAll visibility and action
        if (item.getGifList().size() < 4) {
            holder.seeAllView.setVisibility(View.GONE);
            holder.headerLayout.setOnClickListener(null);
        } else {
            holder.seeAllView.setVisibility(View.VISIBLE);
            holder.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is started before the click is reported with the tag's id and
                    // name.
                    openTagList(item);
                    GifFeedTracker.reportTagClick(context, item.getId(), item.getName());
                }
            });
        }
    }

    public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType) {
        DuLog.info("GifCatagoryListAdapter", "onCreateViewHolder");
        // attachToRoot is false so RecyclerView adds the view itself, while parent still supplies
        // the layout params.
        View itemView = LayoutInflater.from(context).inflate(R.layout.category_list_iem_layout, parent, false);
        return new CategoryViewHolder(itemView);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public LoopPlayGridGifView gifView;
        public TextView seeAllView;
        public View headerLayout;


        /**
         * Looks up the four child views once so binding does not search the layout each time.
         */
        public CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_tag);
            gifView = (LoopPlayGridGifView) itemView.findViewById(R.id.loop_gif_view);
            seeAllView = (TextView) itemView.findViewById(R.id.tv_see_all);
            headerLayout = itemView.findViewById(R.id.tag_header_layout);
        }
    }
}
