// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served by any
// package registry. It only lets the project's ad code run: this network never has an ad to give.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The small "ad choices" mark shown beside a native ad. It is an empty view here.
 */
public class AdChoicesView extends LinearLayout {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
