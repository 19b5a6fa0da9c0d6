package com.duapps.ad.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.duapps.ad.AdDataCallback;
import com.duapps.ad.AdErrorCodes;
import com.duapps.ad.AdTestSupport;
import com.duapps.ad.entity.strategy.AdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FbInterstitialLoaderTest {
    @Test
    public void refreshAsksEveryPlacementReportsNoFillAndCanRefreshAgain() throws Exception {
        FbInterstitialLoader loader = new FbInterstitialLoader(RuntimeEnvironment.getApplication(), 11, 0L, 2,
                Arrays.asList("placement_a", "placement_b"), "template");
        List<AdErrorCodes> errors = new CopyOnWriteArrayList<>();
        loader.setAdListener(new AdDataCallback() {
            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdLoaded(AdItem ad) {
            }

            @Override
            public void onAdError(AdErrorCodes error) {
                errors.add(error);
            }
        });

        loader.refresh(true);
        AdTestSupport.await(() -> errors.size() == 2);
        assertEquals(1001, errors.get(0).getErrorCode());
        assertNull(loader.getAd());
        assertEquals(0, loader.getCachedCount());

        // The finished round frees the loader for the next one.
        loader.refresh(false);
        AdTestSupport.await(() -> errors.size() == 4);
    }
}
