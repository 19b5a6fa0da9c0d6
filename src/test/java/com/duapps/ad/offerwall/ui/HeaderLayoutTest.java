package com.duapps.ad.offerwall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.duapps.ad.R;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.entity.strategy.AdItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeaderLayoutTest {
    private static List<AdItem> offers(int count) throws Exception {
        List<AdItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new AppOffer(new AdData(new JSONObject().put("pkg", "com.example.app" + i).put("title", "App " + i))));
        }
        return items;
    }

    @Test
    public void headerTakesOneBannerAndFourGridOffersAcrossPagesAndLeavesTheRest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeaderLayout header = new HeaderLayout(activity);

        List<AdItem> left = header.fillItems(0, offers(3));
        assertTrue(left.isEmpty());
        assertFalse(header.isFull());

        left = header.appendItems(offers(5));
        assertEquals(3, left.size());
        assertTrue(header.isFull());
        assertEquals(2, header.getChildCount());
    }

    @Test
    public void gridRefilledWithFewerOffersHidesTheEmptySlots() throws Exception {
        TopicGridView grid = new TopicGridView(Robolectric.buildActivity(Activity.class).setup().get());
        grid.filterItems(offers(4));
        grid.createNew();
        grid.filterItems(offers(2));
        grid.refresh();

        View third = grid.findViewById(R.id.item3);
        assertEquals(View.INVISIBLE, third.getVisibility());
        third.performClick();
    }
}
