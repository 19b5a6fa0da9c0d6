/*
 * Binds offer items to list rows and reports one exposure per row the first time that row is
 * requested. getView reports only when the requested position equals the number of positions
 * already reported, so reports go out in order from row 0 as the list scrolls down. bindView then
 * fills a recycled or newly inflated row. Reported indexes are shifted by positionOffset, which
 * the caller sets, and the same shifted value is written into each AppOffer's ad data.
 */
package com.duapps.ad.offerwall.ui;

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
import com.duapps.ad.tracker.AdDisplay;

import java.util.List;

/**
 * Offerwall列表适配器
 * */
public class OfferListAdapter extends BaseAdapter {

    private List<AdItem> offers;

    private Context context;

    /**
     * Positions whose exposure was already handled. Only its size is read, as the next position to
     * report. clear() empties it so a refilled list reports again from 0.
     */
    private SparseBooleanArray reported = new SparseBooleanArray();

    private int pid;

    private int positionOffset = 0;

    public OfferListAdapter(Context context, List<AdItem> offers, int pid) {
        this.offers = offers;
        this.context = context;
        this.pid = pid;
    }

    /**
     * Reuses the holder tagged on a recycled row, so the child views are looked up only when a row
     * is inflated.
     */
    private View bindView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.duapps_ad_offer_wall_topic_list_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.button = (TextView) convertView.findViewById(R.id.btn);
            holder.buttonPoint = (TextView) convertView.findViewById(R.id.btn_point);
            holder.buttonPointUnit = (ImageView) convertView.findViewById(R.id.btn_point_unit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AdItem offer = offers.get(position);

        // Stamps the shifted index on the ad data. With an offset of 11, row 0 carries position
        // 11.
        if (offer instanceof AppOffer) {
            ((AppOffer) offer).getAdData().position = positionOffset + position;
        }
        // 图标
        holder.icon.setBackgroundResource(R.drawable.ad_icon_bg);
        ImageLoader.getInstance().displayImage(offer.getIconUrl(), holder.icon);

        // 名称
        holder.title.setText(offer.getTitle());

        // 描述
        holder.desc.setText(offer.getDescription());

        // 按钮文本
        AdDisplay.bindText(holder.button, offer.getButtonText());

        // 积分
        AdDisplay.bindAd(holder.buttonPoint, holder.buttonPointUnit, offer);

        return convertView;
    }

    public void clear() {
        reported.clear();
        // Empties the list object the constructor received, so the caller's list is cleared as
        // well.
        offers.clear();
        notifyDataSetChanged();
    }

    public void setPositionOffset(int positionOffset) {
        this.positionOffset = positionOffset;
    }

    public void addOffers(List<AdItem> offers) {
        this.offers.addAll(offers);
        notifyDataSetChanged();
    }

    public AdItem getOffer(int position) {
        return offers.get(position);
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
        // The id is just the position, so ids shift when items are added or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int count = reported.size();
        final AdItem offer = offers.get(position);
        // Example: after rows 0 to 4 are reported the size is 5, so only a request for position 5
        // reports. Showing row 2 again does not report, and row 8 waits until rows 5 to 7 have
        // been requested.
        if (count == position) {
            if (offer instanceof AppOffer) {
                // 上报曝光
                UserEventReporter.report(context, new ClickEvent(((AppOffer) offer).getAdData()), positionOffset + position);

                ToolboxLog.logDebug("OfferWallAdapter2",
                        "Has reported at position: " + (positionOffset + position) + " ,title: " + ((AppOffer) offer).getAdData().title);
            }
            // Appended even for items that are not AppOffer, so the size keeps matching the next
            // position to report.
            reported.append(position, true);
        }
        return bindView(position, convertView, parent);
    }

    static class ViewHolder {
        ImageView icon;

        TextView title;

        TextView desc;

        TextView button;

        TextView buttonPoint;

        ImageView buttonPointUnit;

    }
}
