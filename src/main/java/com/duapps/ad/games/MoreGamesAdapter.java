/*
 * Adapts a caller-owned list of offers to rows of the more-games list. getView reports each row's
 * offer once, strictly in row order, through UserEventReporter, then calls bindView. bindView
 * fills a new or recycled row with the icon, title, description and a rank badge. positionOffset
 * shifts the positions used in those reports and stored on AppOffer ad data, but not the rank
 * shown on screen.
 */
package com.duapps.ad.games;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.R;
import com.duapps.ad.base.ToolboxLog;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.stats.ClickEvent;
import com.duapps.ad.stats.UserEventReporter;

import java.util.List;

/**
 * more games list display adapter
 */
public class MoreGamesAdapter extends BaseAdapter {

    private List<AdItem> offers = null;
    private Context context;

    /**
     * Keys are exactly 0 to size - 1, because a position is added only when it equals the current
     * size.
     */
    private SparseBooleanArray reportedPositions = new SparseBooleanArray();

    private int positionOffset = 0;

    public MoreGamesAdapter(Context context, List<AdItem> offers) {
        this.offers = offers;
        this.context = context;
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public Object getItem(int position) {
        return getOffer(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reports a row only if its position equals the number of rows reported so far. For
        // example, with rows 0 to 4 reported, showing row 7 first reports nothing; row 5 and then
        // row 6 must appear before row 7 can be reported on a later redraw.
        int key = reportedPositions.size();
        AdItem offer = offers.get(position);
        if (key == position) {
            if (offer instanceof AppOffer) {
                // Only AppOffer items are sent. Other item types are still marked as reported
                // below, so the sequence keeps advancing past them.
                UserEventReporter.report(context, new ClickEvent(((AppOffer) offer).getAdData()), position + positionOffset);
                ToolboxLog.logDebug("MoreGamesAdapter", "Has reported at position: " + (position + positionOffset) + " ,title: " + ((AppOffer) offer).getAdData().title);
            }
            // append is valid here because the new key is always larger than every key already
            // stored.
            reportedPositions.append(position, true);
        }
        return bindView(position, view, parent);
    }

    /**
     * Remove all data
     */
    public void clear() {
        // Resetting the reported set lets a refilled list report again from position 0.
        reportedPositions.clear();
        offers.clear();
        notifyDataSetChanged();
    }

    /**
     * set the position offset
     *
     * @param offset position offset
     */
    public void setPositionOffset(int offset) {
        this.positionOffset = offset;
    }

    /**
     * Add offers to this adapter
     *
     * @param offers offers list
     */
    public void addOffers(List<AdItem> offers) {
        // Adds to the list passed to the constructor, so the caller's list grows too.
        this.offers.addAll(offers);
        notifyDataSetChanged();
    }

    /**
     * @param position position in data
     * @return the offer at position
     */
    public AdItem getOffer(int position) {
        return offers.get(position);
    }

    private View bindView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        // A new row inflates the layout and stores its child views in a ViewHolder tag; a recycled
        // row reuses that holder.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.duapps_ad_more_games_list_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.desc = (TextView) view.findViewById(R.id.desc);
            holder.button = (TextView) view.findViewById(R.id.btn);
            holder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
            holder.rankText = (TextView) view.findViewById(R.id.tv_rank);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        AdItem offer = offers.get(position);

        // The offset position is written to the ad data before registerView, so the registered
        // view carries the shifted position.
        if (offer instanceof AppOffer) {
            ((AppOffer) offer).getAdData().position = position + positionOffset;
        }
        // Called on every bind, including recycled views that now show a different offer.
        offer.registerView(view);

        holder.icon.setBackgroundResource(R.drawable.ad_icon_bg);
        ImageLoader.getInstance().displayImage(offer.getIconUrl(), holder.icon);
        holder.title.setText(offer.getTitle());
        holder.desc.setText(offer.getDescription());

        // 排名
        if (position <= 2) {
            // Rows 0 to 2 show a top-three image and hide the number. From row 3 on, the text rank
            // is shown, using the raw position without the offset.
            holder.rankIcon.setVisibility(View.VISIBLE);
            holder.rankText.setVisibility(View.GONE);
            switch (position) {
                case 0:
                    holder.rankIcon.setImageResource(R.drawable.more_games_rank_top_one);
                    break;

                case 1:
                    holder.rankIcon.setImageResource(R.drawable.more_games_rank_top_two);
                    break;

                case 2:
                    holder.rankIcon.setImageResource(R.drawable.more_games_rank_top_three);
                    break;

                default:
                    break;
            }
        } else {
            holder.rankIcon.setVisibility(View.GONE);
            holder.rankText.setVisibility(View.VISIBLE);
            // Evaluated left to right as a number and then a string: row 3 gives 3 + 1 = 4, which
            // becomes "4".
            holder.rankText.setText(position + 1 + "");
        }
        return view;
    }

    /**
     * Cached in each row's tag so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
        TextView button;
        TextView rankText;
        ImageView rankIcon;
    }

}
