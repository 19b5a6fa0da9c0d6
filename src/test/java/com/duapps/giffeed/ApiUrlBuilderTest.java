package com.duapps.giffeed;

import static org.junit.Assert.assertEquals;

import com.duapps.giffeed.stats.ApiUrlBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How feed API URLs are built: base, first "?" then "&", encoded values, empty values left out.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiUrlBuilderTest {

    @After
    public void tearDown() {
        ApiUrlBuilder.setBaseUrl(null);
    }

    private static String build() {
        ApiUrlBuilder builder = new ApiUrlBuilder();
        builder.initPath("/listByTag.do");
        builder.appendParam("tagId", "7");
        builder.appendParam("empty", "");
        builder.appendParam("skipped", null);
        builder.appendParam("locale", "a b&c");
        return builder.build();
    }

    @Test
    public void buildsOnTheFeedHostOrTheSetBase() {
        ApiUrlBuilder.setBaseUrl(null);
        assertEquals("https://api.feed.example/portal/gif/listByTag.do?tagId=7&locale=a%20b%26c", build());
        ApiUrlBuilder.setBaseUrl("http://127.0.0.1:8090/portal/gif");
        assertEquals("http://127.0.0.1:8090/portal/gif/listByTag.do?tagId=7&locale=a%20b%26c", build());
    }
}
