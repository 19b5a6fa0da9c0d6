/*
 * Adapter for a staggered grid of GifInfo items with an optional header row. With a header, each
 * item index is its position minus one. View type 2 is the header, 1 is an item whose isStill is
 * true (bound as an ad when it is an AdItem) and 0 is an animated GIF. GIF cells load through
 * CustomNetworkGifImageView and release their GifDrawable on detach. Ad cells load a still image
 * through Volley's ImageLoader, guarded by the URL kept in the view's tag. Clicks open
 * GifDetailActivity with a title chosen by the source.
 */
package com.duapps.giffeed.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.duapps.giffeed.GifDetailActivity;
import com.duapps.giffeed.R;
import com.duapps.giffeed.ad.AdData;
import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.log.DuLog;
import com.duapps.giffeed.log.RequestManager;
import com.duapps.giffeed.model.AdItem;
import com.duapps.giffeed.model.GifInfo;
import com.duapps.giffeed.stats.GifFeedTracker;
import com.duapps.giffeed.view.CustomNetworkGifImageView;

import java.util.List;

/**
 * 用于展示某一个tag下所有的gifView的adapter
 */
public class GifFeedAdapter extends RecyclerView.Adapter {
    private List<GifInfo> items;
    /**
     * Optional first row; when it is set, getItemCount, getItemViewType and bindHolder all shift
     * item indexes by one.
     */
    private View headerView;
    private Context context;
    /**
     * Detail title for any source other than "trending" and "related"; null until setTitle is
     * called.
     */
    private String title;
    /**
     * Must not be null, since openDetail calls equals on it. It is also sent with every show and
     * click report.
     */
    private String source;

    public GifFeedAdapter(Context context, List<GifInfo> items, String source) {
        this.context = context;
        this.items = items;
        this.source = source;
    }

    /**
     * The view's tag holds the URL it should show now. A response for another URL, as when the
     * view has been reused, is ignored; a null response clears the image instead.
     */
    private void loadImage(final ImageView view, final String url) {
        DuLog.error("GifFeedListAdapter","load image url = " + url);
        RequestManager.getImageLoader(context).get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean fromCache) {
                DuLog.error("GifFeedListAdapter", "onResponse url = " + url);
                // Read inside try so a tag that is not a String is logged and treated as null.
                String urlFromView = null;
                try {
                    urlFromView = (String) view.getTag();
                } catch (Exception e) {
                    DuLog.error("GifFeedListAdapter", e.getMessage());
                }

                // Example: a view rebound from URL A to URL B gets A's late response. urlFromView
                // is B, so neither branch runs and B's image stays. Volley's first immediate call
                // for an uncached image carries a null bitmap, so the view is empty until the
                // image arrives.
                if (url.equals(urlFromView) && response != null) {
                    view.setImageBitmap(response.getBitmap());
                } else if (urlFromView == null || url.equals(urlFromView)) {
                    view.setImageBitmap(null);
                }

            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DuLog.error("GifFeedListAdapter", "onErrorResponse:" + volleyError.getMessage());
            }
        });
    }

    private void bindAdHolder(AdViewHolder holder, AdItem item) {
        AdData adData = item.getAd();
        if (adData != null) {
            // Two columns sharing the screen width less 8 px. For example, 1080 px gives
            // (1080-8)/2 = 536 wide and 536/1.9 = 282 high.
            int adWidth = (CommonUtil.getScreenWidth(context) - 8) / 2;
            int adHeight = (int) (adWidth / 1.9);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(adWidth, adHeight);
            holder.adView.setLayoutParams(layout);
            holder.adView.setBackgroundColor(context.getResources().getColor(R.color.default_image_color));
            String imageUrl = adData.getImageUrl();
            // The tag must be set before loadImage so its callback can match the URL.
            holder.adView.setTag(imageUrl);
            loadImage(holder.adView, imageUrl);
            adData.registerView(holder.adView);
        }
    }

    /**
     * Stops and recycles an attached GifDrawable, then clears the view so recycled frames are
     * never drawn. Other drawables are left untouched.
     */
    private void releaseGif(final GifViewHolder holder) {
        if (holder.gifView != null) {
            Drawable drawable = holder.gifView.getDrawable();
            if (drawable != null && drawable instanceof pl.droidsonroids.gif.GifDrawable) {
                ((pl.droidsonroids.gif.GifDrawable)drawable).stop();
                ((pl.droidsonroids.gif.GifDrawable)drawable).recycle();
                holder.gifView.setImageDrawable(null);
            }
        }
    }

    private void bindGifHolder(final GifViewHolder holder, final GifInfo gif, final int position) {
        // Height is the item's dp height in pixels; width is half the screen less 8 px, the same
        // as ad cells.
        int gifHeight = CommonUtil.dpToPx(context, gif.getHeight());
        int gifWidth = (CommonUtil.getScreenWidth(context) - 8) / 2;
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(gifWidth, gifHeight);
        holder.gifView.setLayoutParams(layout);
        holder.gifView.setBackgroundColor(context.getResources().getColor(R.color.default_image_color));
        DuLog.info("Test", "onBindGifViewHolder loadGifPicFile position:" + position);
        loadGif(holder.gifView, gif);

        // Replaced on each bind, so a reused holder opens the GIF it now shows.
        holder.gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(gif);
                GifFeedTracker.reportGifClick(context, source, gif.joinTagNames(), gif.getId());
            }
        });
    }

    /**
     * The title depends on the source: "trending" gives the localized trending string, "related"
     * gives the GIF's first tag name, and anything else gives title.
     */
    private void openDetail(GifInfo info) {
        String from = null;
        if (source.equals("trending")) {
            String trendingString = context.getResources().getString(R.string.trending);
            from = trendingString;
        } else if (source.equals("related")) {
            from = info.getFirstTagName();
        } else {
            from = title;
        }

        Intent intent = new Intent(context, GifDetailActivity.class);
        intent.putExtra("pic_id", info.getId());
        intent.putExtra("image_width", info.getWidth());
        intent.putExtra("image_height", info.getHeight());
        intent.putExtra("title", from);
        context.startActivity(intent);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Announces one insert at 0, matching getItemCount growing by one when the header goes from
     * null to set.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyItemInserted(0);
    }

    public void clearHeader() {

    }

    @Override
    public int getItemCount() {
        // For example, 10 items give 10 rows, or 11 with a header.
        if (headerView == null) {
            return items != null ? items.size() : 0;
        } else {
            return 1 + (items != null ? items.size() : 0);
        }
    }

    /**
     * Example with a header and 3 items: position 0 gives 2, and positions 1 to 3 map to items 0
     * to 2, giving 1 if isStill and 0 otherwise. A position past the list falls back to the
     * superclass, which returns 0.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        int index = position;
        if (headerView != null) {
            if (position == 0) {
                return 2;// header view type
            } else {
                index = position - 1;
            }
        }
        if (items != null && index < items.size()) {
            GifInfo item = items.get(index);
            if (item.isStill()) {
                DuLog.info("GifFeedListAdapter", "getItemViewType position" + index + "is ad" );
                viewType = 1;
            }
        } else {
            return super.getItemViewType(position);
        }
        return viewType;
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The observer reports a show only when the bytes arrive, so a load that fails is not counted.
     * The image is fetched through the cached loader.
     */
    public void loadGif(CustomNetworkGifImageView imageView, final GifInfo info) {
        imageView.setResponseObserver(new CustomNetworkGifImageView.ResponseObserver() {
            @Override
            public void onError() {

            }

            @Override
            public void onResponse(byte[] bytes) {
                GifFeedTracker.reportGifShow(context, source, info.joinTagNames(), info.getId());
            }
        });
        imageView.setImageUrl(info.getPath(), RequestManager.getCachedImageLoader(context));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only returns BaseViewHolder or its subclasses.
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((BaseViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((BaseViewHolder) holder);
    }

    /**
     * With a header in a staggered grid, the row at layout position 0 spans every column and all
     * other rows are set back to one span, since holders are reused.
     */
    public void attachHolder(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (headerView != null && lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(holder.getLayoutPosition() == 0);
        }
    }

    /**
     * Frees the decoded GIF of a row leaving the window; ad and header holders keep their content.
     */
    public void detachHolder(BaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        DuLog.info("GifFeedListAdapter", "onViewDetachedFromWindow position:" + holder.getAdapterPosition() + "stop" );
        if (holder != null && holder instanceof GifViewHolder) {
            releaseGif((GifViewHolder)holder);
        }
    }

    /**
     * Converts a layout position to an item index, for example 5 to 4 when a header is set.
     */
    public int getHolderPosition(BaseViewHolder holder) {
        int position = holder.getLayoutPosition();
        if (headerView != null) {
            position = position - 1;
        }
        return position;
    }

    /**
     * Header rows are not bound. A GifViewHolder gets a non-still item and an AdViewHolder gets an
     * AdItem; any other pairing is left unbound.
     */
    public void bindHolder(BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 2) {
            return;
        }
        int adjustPosition = headerView != null ? position - 1 : position;
        GifInfo item = items.get(adjustPosition);
        if (holder instanceof GifViewHolder && !item.isStill()) {
            DuLog.info("Test", "onBindViewHolder onBindGifViewHolder position:" + adjustPosition);
            bindGifHolder((GifViewHolder) holder, item, adjustPosition);
        } else if (holder instanceof AdViewHolder && item instanceof  AdItem) {
            DuLog.info("Test", "onBindViewHolder onBindAdViewHolder position:" + adjustPosition);
            bindAdHolder((AdViewHolder) holder, (AdItem) item);
        }
    }

    /**
     * Type 2 wraps the header View itself rather than inflating one, type 0 inflates a GIF cell,
     * and every other type inflates an ad cell.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        if (viewType == 2) {
            holder = new BaseViewHolder(headerView);
        } else if (viewType == 0) {
            DuLog.info("GifFeedListAdapter", "onCreateViewHolder GifViewHolder");
            View itemView = LayoutInflater.from(context).inflate(R.layout.feed_list_item_layout, parent, false);
            holder = new GifViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.feed_list_ad_item_layout, parent, false);
            DuLog.info("GifFeedListAdapter", "onCreateViewHolder AdViewHolder");
            holder = new AdViewHolder(itemView);
        }
        return holder;
    }

    public static class GifViewHolder extends BaseViewHolder {
        public CustomNetworkGifImageView gifView;
        public GifViewHolder(View itemView) {
            super(itemView);
            gifView = (CustomNetworkGifImageView) itemView.findViewById(R.id.gif_view);
        }
    }

    public static class AdViewHolder extends BaseViewHolder {
        public ImageView adView;
        public AdViewHolder(View itemView) {
            super(itemView);
            adView = (ImageView) itemView.findViewById(R.id.ad_view);
        }
    }
}
