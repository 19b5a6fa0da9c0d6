/*
 * Shows up to four offer-wall ad items in fixed grid slots, each with a square icon, a title,
 * button text and a point display. filterItems fills items with up to four offers taken from the
 * caller's list, stamping and reporting each one, and sortItems tops the grid up to four; each
 * sets loadingEnabled so that the next refresh binds items to the slots. createNew inflates the
 * layout and calls refresh, and throws if items is still empty. A tap maps the slot's id to its
 * index in items and passes that item to reportItem.
 */
package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.ad.R;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.internal.utils.DensityUtils;
import com.duapps.ad.stats.ClickEvent;
import com.duapps.ad.stats.UserEventReporter;
import com.duapps.ad.tracker.AdDisplay;

import java.util.Iterator;
import java.util.List;

public class TopicGridView extends BaseOfferWallView implements View.OnClickListener {

    /**
     * Position stamped on the next consumed offer; it starts at 1 until setPosOffset replaces it.
     */
    private int nextPosition = 1;

    public TopicGridView(Context context) {
        super(context);
    }

    private void setImageViewSize(ImageView imgView) {
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();

        if (dm != null) {
            int marginIcon = DensityUtils.dipToPx(this.context, 2.0f);
            // Width = (screen width - 2 paddings - 8 icon margins - 8 × 2 dp - 3 item margins) /
            // 4, using integer division. E.g. 1080 px, padding 24, icon margin 8, 2 dp = 6 px and
            // item margin 12 give (1080 - 48 - 64 - 48 - 36) / 4 = 221 px, used for both sides.
            int w = (dm.widthPixels -
                    getResources().getDimensionPixelSize(R.dimen.duapps_ad_offer_wall2_topic_4_padding) * 2 -
                    getResources().getDimensionPixelSize(R.dimen.duapps_ad_offer_wall2_topic_4_item_icon_margin) * 8 -
                    marginIcon * 8 -
                    getResources().getDimensionPixelSize(R.dimen.duapps_ad_offer_wall2_topic_4_item_margin) * 3) / 4;

            // The cast requires the icon's parent to be a LinearLayout; the existing params are
            // changed in place and set again so the new size takes effect.
            LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams) imgView.getLayoutParams();
            lLayoutParams.width = w;
            lLayoutParams.height = w;
            imgView.setLayoutParams(lLayoutParams);
        }
    }

    @Override
    public BaseOfferWallView createNew() {
        if (items.size() == 0) {
            throw new IllegalArgumentException("The data empty, you should call <setData> before <createView>.");
        }
        // Inflates into this view itself, so refresh finds the slot ids with findViewById on this.
        LayoutInflater.from(context).inflate(R.layout.duapps_ad_offer_wall_topic_4, this);
        refresh();
        return this;
    }

    @Override
    public List<AdItem> filterItems( List<AdItem> newItems) {
        if (newItems == null || newItems.size() == 0) {
            throw new IllegalArgumentException("You should not pass empty data to this method.");
        }
        // Replaces items with up to four entries taken from the front of newItems; taken entries
        // are removed, so the caller gets back what is left for other views.
        loadingEnabled = true;
        items.clear();
        int count = 4;
        Iterator<AdItem> iterator = newItems.iterator();
        while (iterator.hasNext() && count > 0) {
            // move up to count items into this view
            AdItem item = iterator.next();
            // Each consumed item must be an AppOffer, or this cast throws ClassCastException.
            AppOffer offer = (AppOffer) item;
            // nextPosition keeps rising across calls; with the initial 1, a first batch of four is
            // stamped 1, 2, 3 and 4.
            offer.getAdData().position = nextPosition;
            UserEventReporter.report(context, new ClickEvent(offer.getAdData()), nextPosition);
            items.add(item);
            iterator.remove();
            --count;
            nextPosition++;
        }
        return newItems;
    }

    @Override
    public List<AdItem> sortItems(List<AdItem> newItems) {
        // Tops up only a grid with fewer than four items; hasMore here counts items of every type,
        // not only AppOffers.
        if (!hasMore()) {
            loadingEnabled = true;
            int count = 4 - items.size();
            Iterator<AdItem> iterator = newItems.iterator();
            // Numbering restarts right after the items already present: with posOffset 10 and one
            // item held, the three added offers get 11, 12 and 13.
            nextPosition = posOffset + items.size();
            while (iterator.hasNext() && count > 0) {
                // move up to count items into this view
                AdItem item = iterator.next();
                AppOffer offer = (AppOffer) item;
                offer.getAdData().position = nextPosition;
                UserEventReporter.report(context, new ClickEvent(offer.getAdData()), nextPosition);
                items.add(item);
                iterator.remove();
                --count;
                nextPosition++;
            }
        }
        return newItems;
    }

    @Override
    public void refresh() {
        // Rebinds only after a method has changed items; clearing the flag makes later refresh
        // calls do nothing until the next change.
        if (!loadingEnabled) {
            return;
        }
        loadingEnabled = false;
        View item1 = findViewById(R.id.item1);
        ImageView item1Icon = (ImageView) findViewById(R.id.item1_iv);
        TextView item1Title = (TextView) findViewById(R.id.item1_tv);
        TextView item1Button = (TextView) findViewById(R.id.item1_btn);
        TextView point1 = (TextView) findViewById(R.id.item1_btn_point);
        ImageView point1Unit = (ImageView) findViewById(R.id.item1_btn_point_unit);

        View item2 = findViewById(R.id.item2);
        ImageView item2Icon = (ImageView) findViewById(R.id.item2_iv);
        TextView item2Title = (TextView) findViewById(R.id.item2_tv);
        TextView item2Button = (TextView) findViewById(R.id.item2_btn);
        TextView point2 = (TextView) findViewById(R.id.item2_btn_point);
        ImageView point2Unit = (ImageView) findViewById(R.id.item2_btn_point_unit);


        View item3 = findViewById(R.id.item3);
        ImageView item3Icon = (ImageView) findViewById(R.id.item3_iv);
        TextView item3Title = (TextView) findViewById(R.id.item3_tv);
        TextView item3Button = (TextView) findViewById(R.id.item3_btn);
        TextView point3 = (TextView) findViewById(R.id.item3_btn_point);
        ImageView point3Unit = (ImageView) findViewById(R.id.item3_btn_point_unit);

        View item4 = findViewById(R.id.item4);
        ImageView item4Icon = (ImageView) findViewById(R.id.item4_iv);
        TextView item4Title = (TextView) findViewById(R.id.item4_tv);
        TextView item4Button = (TextView) findViewById(R.id.item4_btn);
        TextView point4 = (TextView) findViewById(R.id.item4_btn_point);
        ImageView point4Unit = (ImageView) findViewById(R.id.item4_btn_point_unit);

        // Only slots with an item get content and a click listener; the other slots are hidden
        // and lose their listener.
        if (items.size() >= 1) {
            item1.setVisibility(VISIBLE);
            item1.setOnClickListener(this);
            setImageViewSize(item1Icon);
            ImageLoader.getInstance().displayImage(items.get(0).getIconUrl(), item1Icon);
            item1Title.setText(items.get(0).getTitle());
            AdDisplay.bindText(item1Button, items.get(0).getButtonText());
            AdDisplay.bindAd(point1, point1Unit, items.get(0));
        }
        if (items.size() >= 2) {
            item2.setVisibility(VISIBLE);
            item2.setOnClickListener(this);
            setImageViewSize(item2Icon);
            ImageLoader.getInstance().displayImage(items.get(1).getIconUrl(), item2Icon);
            item2Title.setText(items.get(1).getTitle());
            AdDisplay.bindText(item2Button, items.get(1).getButtonText());
            AdDisplay.bindAd(point2, point2Unit, items.get(1));
        } else {
            // INVISIBLE, unlike GONE, keeps the empty slot's space, so the filled slots stay at
            // their grid positions.
            item2.setVisibility(INVISIBLE);
            item2.setOnClickListener(null);
        }
        if (items.size() >= 3) {
            item3.setVisibility(VISIBLE);
            item3.setOnClickListener(this);
            setImageViewSize(item3Icon);
            ImageLoader.getInstance().displayImage(items.get(2).getIconUrl(), item3Icon);
            item3Title.setText(items.get(2).getTitle());
            AdDisplay.bindText(item3Button, items.get(2).getButtonText());
            AdDisplay.bindAd(point3, point3Unit, items.get(2));
        } else {
            item3.setVisibility(INVISIBLE);
            item3.setOnClickListener(null);
        }
        if (items.size() >= 4) {
            item4.setVisibility(VISIBLE);
            item4.setOnClickListener(this);
            setImageViewSize(item4Icon);
            ImageLoader.getInstance().displayImage(items.get(3).getIconUrl(), item4Icon);
            item4Title.setText(items.get(3).getTitle());
            AdDisplay.bindText(item4Button, items.get(3).getButtonText());
            AdDisplay.bindAd(point4, point4Unit, items.get(3));
        } else {
            item4.setVisibility(INVISIBLE);
            item4.setOnClickListener(null);
        }
    }

    @Override
    public boolean hasMore() {
        // Counts every item, so the grid counts as full at four whatever the item types.
        return 4 <= items.size();
    }

    @Override
    public void onClick(View v) {
        // Listeners are set only on slots that the last refresh filled, so the clicked slot's
        // index exists in items as of that refresh.
        if (v.getId() == R.id.item1) {
            reportItem(items.get(0));
        } else if (v.getId() == R.id.item2) {
            reportItem(items.get(1));
        } else if (v.getId() == R.id.item3) {
            reportItem(items.get(2));
        } else if (v.getId() == R.id.item4) {
            reportItem(items.get(3));
        }
    }

    @Override
    public void setPosOffset(int posOffset) {
        super.setPosOffset(posOffset);
        // Later offers are numbered from posOffset instead of the initial 1; sortItems also
        // recomputes its numbering from posOffset.
        this.nextPosition = posOffset;
    }
}
