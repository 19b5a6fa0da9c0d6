/*
 * Shows offer-wall ad items as an auto-scrolling ViewPager carousel with one indicator dot per
 * item. filterItems, sortItems, prependData and setNativeData take items from a caller's list into
 * the shared items list and set loadingEnabled. refresh then hands that list to the inner
 * BannerAdapter, which builds one page view per item and mimics an endless strip by reporting 2000
 * pages and mapping each page index onto items with a modulo. A Handler drives autoplay: message 1
 * arms it, and message 0 advances one page and re-arms every 5000 ms. Touches, refresh, onShow and
 * onHide start or cancel those messages.
 */
package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.ad.DuAdMediaView;
import com.duapps.ad.R;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.entity.NativeAppOffer;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.internal.utils.DensityUtils;
import com.duapps.ad.stats.ClickEvent;
import com.duapps.ad.stats.UserEventReporter;
import com.duapps.ad.tracker.AdDisplay;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TopicBannerView extends BaseOfferWallView {

    private ViewPager viewPager;
    private BannerAdapter adapter;
    private LinearLayout indicatorLayout;
    /**
     * Raw pager index, not an item index; it can reach 1999, so code that reads it reduces it
     * modulo the item count.
     */
    int currentPage = 0;
    /**
     * Message 0 re-arms its timer only while this is true and touching is false;
     * dispatchTouchEvent sets both flags.
     */
    private boolean autoPlayEnabled = true;
    private boolean touching = false;
    /**
     * Position stamped on the next consumed offer; it starts at 0 and setPosOffset resets it.
     */
    private int nextPosition = 0;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs this view and can touch viewPager directly.
     */
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops other queued copies of this message kind before rescheduling, so repeated
            // arming does not stack duplicate timers of that kind.
            removeMessages(msg.what);
            if (msg.what == 0) {
                // switch to next item
                TopicBannerView.this.viewPager.setCurrentItem(TopicBannerView.this.viewPager.getCurrentItem() + 1, true);
                // Re-arms only while autoplay is on and no finger is down, so a press that began
                // after this message was queued ends the chain here.
                if (autoPlayEnabled && !touching) {
                    sendEmptyMessageDelayed(0, 5000);
                }
            } else if (msg.what == 1) {
                // start autoplay
                if (autoPlayEnabled && !touching) {
                    // Arming does not move the pager; the first advance follows 5000 ms later, so
                    // after refresh or onShow it comes 10 s out, and after a touch release 5 s
                    // out.
                    sendEmptyMessageDelayed(0, 5000);
                }
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // The raw index is kept before reduction because notifyDataSetChanged restores the
            // pager to currentPage and onClick maps it through getItem.
            currentPage = i;
            // With 3 items, page 1000 becomes 1000 % 3 = 1, which lights the second dot.
            i = i % adapter.getItemCount();
            // With one item no dots are inflated, so c is 0 and the loop does nothing.
            int c = indicatorLayout.getChildCount();
            for (int n = 0; n < c; n++) {
                View v = indicatorLayout.getChildAt(n);
                if (n == i) {
                    v.setBackgroundResource(R.drawable.duapps_ad_offer_wall_banner_indicator_bg_selected);
                } else {
                    v.setBackgroundResource(R.drawable.duapps_ad_offer_wall_banner_indicator_bg_normal);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    public TopicBannerView(Context context) {
        super(context);
    }

    @Override
    public BaseOfferWallView createNew() {
        if (items.size() == 0) {
            throw new IllegalArgumentException("The data empty, you should call <setData> before <createView>.");
        }
        LayoutInflater.from(context).inflate(R.layout.duapps_ad_offer_wall_topic_banner, this);
        adapter = new BannerAdapter(context);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator);
        // viewPager and indicatorLayout must both be assigned before this call, because refresh
        // reaches BannerAdapter.notifyDataSetChanged, which uses both fields.
        refresh();
        return this;
    }

    @Override
    public List<AdItem> filterItems( List<AdItem> newItems) {
        // Replaces items with at most one entry taken from the front of newItems; the taken entry
        // is removed from newItems, so the returned list holds only what is left for other views.
        if (newItems != null && newItems.size() != 0) {
            loadingEnabled = true;
            items.clear();
            int count = 1;
            Iterator<AdItem> iterator = newItems.iterator();
            while (iterator.hasNext() && count > 0) {

                // move up to count items into this view
                AdItem item = iterator.next();
                // Each consumed item must be an AppOffer, or this cast throws ClassCastException.
                AppOffer offer = (AppOffer) item;
                // nextPosition rises after each take, so after setPosOffset(5) successive calls
                // stamp 5, 6 and 7.
                offer.getAdData().position = nextPosition;
                UserEventReporter.report(context, new ClickEvent(offer.getAdData()), nextPosition);
                items.add(item);
                iterator.remove();

                --count;
                ++nextPosition;
            }
        } else {
            throw new IllegalArgumentException("You should not pass empty data to this method.");
        }
        return newItems;
    }

    @Override
    public List<AdItem> sortItems(List<AdItem> newItems) {
        // Runs only when items holds no AppOffer, which makes count 0 below and the limit 1 - 0 =
        // 1, so exactly one item is taken if newItems has any.
        if (!hasMore()) {
            loadingEnabled = true;
            int count = 0;
            // count app offers already shown
            for (AdItem item : items) {
                if (item instanceof AppOffer) {
                    count++;
                }
            }
            count = 1 - count;
            Iterator<AdItem> iterator = newItems.iterator();
            while (iterator.hasNext() && count > 0) {

                // move up to count items into this view
                AdItem item = iterator.next();
                AppOffer offer = (AppOffer) item;
                offer.getAdData().position = nextPosition;
                UserEventReporter.report(context, new ClickEvent(offer.getAdData()), nextPosition);
                items.add(item);
                iterator.remove();

                --count;
                ++nextPosition;
            }
        }
        return newItems;
    }

    @Override
    public void refresh() {
        // loadingEnabled is a dirty flag: the item-changing methods set it, and clearing it here
        // makes repeated refresh calls rebuild the pages only once per change.
        if (!loadingEnabled) {
            return;
        }
        loadingEnabled = false;
        adapter.setItems(items);
        // Clears pending advance and arm messages, then re-arms, so the first automatic advance
        // comes 10 s after a refresh: 5000 ms here plus 5000 ms in message 1.
        scrollHandler.removeCallbacksAndMessages(null);
        scrollHandler.sendEmptyMessageDelayed(1, 5000);
    }

    /**
     * Inserts at most one item at index 0, with no position stamp or report, and keeps the items
     * already held. A list of 1 thus becomes 2, and the adapter then reports 2000 pages. An empty
     * list still sets loadingEnabled.
     */
    public void prependData(List<AdItem> newItems) {
        loadingEnabled = true;
        int count = 1;
        Iterator<AdItem> iterator = newItems.iterator();
        while (iterator.hasNext() && count > 0) {
            // insert up to count items at the front
            AdItem item = iterator.next();
            items.add(0, item);
            iterator.remove();
            --count;
        }
    }

    @Override
    public boolean hasMore() {
        // Counts only AppOffer entries, so items of other types never fill the one-item capacity.
        int count = 0;
        for (AdItem item : items) {
            if (item instanceof AppOffer) {
                count++;
            }
        }
        return 1 <= count ;
    }

    @Override
    public void onShow() {
        // Arms autoplay without clearing earlier messages; when the first arm message runs, it
        // removes any other queued arm messages.
        scrollHandler.sendEmptyMessageDelayed(1, 5000);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Updates the autoplay state, then passes every event on, so the pager still receives the
        // whole gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press stops autoplay and cancels any queued advance, so the pager does not jump
            // under the finger.
            autoPlayEnabled = false;
            touching = true;
            scrollHandler.removeCallbacksAndMessages(null);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Release or cancel re-enables autoplay and sends message 1 at once, so the next
            // automatic advance comes 5000 ms after the finger lifts.
            autoPlayEnabled = true;
            touching = false;
            scrollHandler.removeCallbacksAndMessages(null);
            scrollHandler.sendEmptyMessage(1);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // During a drag, touching is cleared but autoplay stays off, so no timer is armed
            // before the up or cancel event.
            autoPlayEnabled = false;
            touching = false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onHide() {
        // Cancels both message kinds, so autoplay stays stopped while hidden until onShow arms it
        // again.
        scrollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Like filterItems, it replaces items with at most one entry and removes that entry from
     * newItems, but it stamps no position, sends no report and returns nothing.
     */
    public void setNativeData(List<AdItem> newItems) {
        if (newItems != null && newItems.size() != 0) {
            loadingEnabled = true;
            items.clear();
            int count = 1;
            Iterator<AdItem> iterator = newItems.iterator();
            while (iterator.hasNext() && count > 0) {

                // insert up to count items at the front
                AdItem item = iterator.next();
                items.add(0, item);
                iterator.remove();

                --count;
            }
        } else {
            throw new IllegalArgumentException("You should not pass empty data to this method.");
        }
    }

    @Override
    public void setPosOffset(int posOffset) {
        super.setPosOffset(posOffset);
        // Offers consumed later are numbered from posOffset.
        this.nextPosition = posOffset;
    }

    /**
     * Holds one prebuilt view per item and serves it for every virtual page whose index maps to
     * that item. On data changes it reads the outer viewPager, indicatorLayout and currentPage.
     */
    class BannerAdapter extends PagerAdapter implements
            View.OnClickListener {

        /**
         * setItems stores the outer list itself, so after that call this field and the outer items
         * are the same object.
         */
        private List<AdItem> items = new ArrayList<>();
        /**
         * Entry n is the page view for item n; createPageViews fills it.
         */
        private List<View> itemViews = new ArrayList<>();
        private Context context;

        public BannerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Appends to itemViews, so it relies on setItems having cleared the old views first;
         * otherwise pages for the old list would sit in front of the new ones.
         */
        private void createPageViews() {

            for (AdItem item : items) {
                // Inflated with no parent, because instantiateItem attaches it to the pager later.
                View layout = LayoutInflater.from(context).inflate(R.layout.duapps_ad_offer_wall_topic_banner_item, null);
                TextView title = (TextView) layout.findViewById(R.id.banner_title);
                TextView desc = (TextView) layout.findViewById(R.id.banner_desc);
                TextView button = (TextView) layout.findViewById(R.id.banner_btn);
                TextView point = (TextView) layout.findViewById(R.id.banner_btn_point);
                ImageView pointUnit = (ImageView) layout.findViewById(R.id.banner_btn_point_unit);
                title.setText(item.getTitle());
                desc.setText(item.getDescription());
                AdDisplay.bindText(button, item.getButtonText());
                AdDisplay.bindAd(point, pointUnit, item);

                ImageView icon = (ImageView) layout.findViewById(R.id.banner_icon);
                ImageView image = (ImageView) layout.findViewById(R.id.banner_img);
                DuAdMediaView media = (DuAdMediaView) layout.findViewById(R.id.media_view);

                // The media view is used only when the device check passes and the item is a
                // NativeAppOffer; any other item falls back to the static image.
                boolean isNative = (DensityUtils.isNativeAdSupported() && item instanceof NativeAppOffer);

                icon.setBackgroundResource(R.drawable.ad_icon_bg);
                ImageLoader.getInstance().displayImage(item.getIconUrl(), icon);

                if (isNative) {
                    image.setVisibility(GONE);
                    media.setVisibility(VISIBLE);
                    media.setAutoPlay(true);
                    media.setNativeAd(item);
                    item.registerView(layout);
                    // The native path registers the whole page with the item and adds an
                    // AdChoicesView; getNativeAd must return a Facebook NativeAd, or this cast
                    // throws ClassCastException.
                    NativeAd nativeAd = (NativeAd) item.getNativeAd();
                    AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                    LinearLayout adchoicesContainer = (LinearLayout) layout.findViewById(R.id.banner_fb_adchoices_view);
                    adchoicesContainer.addView(adChoicesView);

                } else {
                    image.setVisibility(VISIBLE);
                    media.setVisibility(GONE);
                    image.setBackgroundResource(R.drawable.ad_image_bg);
                    ImageLoader.getInstance().displayImage(item.getImageUrl(), image);
                    LinearLayout adchoicesContainer = (LinearLayout) layout.findViewById(R.id.banner_fb_adchoices_view);
                    // The static-image path empties the AdChoices container.
                    adchoicesContainer.removeAllViews();

                    // Only static-image pages get this adapter as their click listener; native
                    // pages are passed to item.registerView instead.
                    layout.setOnClickListener(this);
                }

                itemViews.add(layout);
            }
        }

        public AdItem getItem(int position) {
            // Maps any virtual index onto an item, e.g. with 3 items, page 1001 gives item 1001 %
            // 3 = 2; it returns null when there are no items.
            return items.size() == 0 ? null : items.get(position % items.size());
        }

        @Override
        public final boolean isViewFromObject(View view, Object o) {
            return view == o ? true : false;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Reduces the virtual page to an item index, so one view serves every page that maps
            // to it.
            position = position % getItemCount();
            View item = itemViews.get(position);
            ViewParent parent = item.getParent();
            // A view can have only one parent, and the same view serves many virtual pages, so it
            // is detached before being added; otherwise addView would throw IllegalStateException.
            if (parent != null) {
                ((ViewGroup) parent).removeView(item);
            }
            container.addView(item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        public void setItems(List<AdItem> items) {
            // The order matters: store the list, rebuild all page views, then notify, so
            // notifyDataSetChanged sees the new item count.
            this.items = items;
            itemViews.clear();
            createPageViews();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With more than one item, 2000 virtual pages let the pager keep advancing; with zero
            // or one item, the real size is reported and nothing wraps. From a start near 1000,
            // about 1000 automatic advances at 5000 ms each, roughly 83 minutes without manual
            // swipes, fit before the last page.
            int size = getItemCount();
            if (size > 1) {
                size = 1000 * 2;
            }
            return size;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // The dots are rebuilt on each change, one per item, and none when there is only one
            // item.
            indicatorLayout.removeAllViews();
            int count = items.size();
            if (count > 1) {
                for (int n = 0; n < count; n++) {
                    View.inflate(context, R.layout.duapps_ad_offer_wall_topic_banner_indicator, indicatorLayout);
                }
            }
            // On first load it picks a middle page that is a multiple of count, so item 0 shows
            // with room to swipe both ways; e.g. with 3 items, 1000 - 1000 % 3 = 999, and 999 % 3
            // = 0. Otherwise the pager returns to the last selected raw page.
            if (currentPage == 0 && count > 0) {
                viewPager.setCurrentItem(1000 - 1000 % count);
            } else {
                viewPager.setCurrentItem(currentPage);
            }
        }

        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onClick(View v) {
            // currentPage is the raw pager index; getItem reduces it to the item on screen before
            // reporting.
            AdItem info = getItem(currentPage);
            reportItem(info);
        }
    }
}
