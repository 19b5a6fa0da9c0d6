package com.duapps.ad.inmobi;

import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdListResponse;

/**
 * The native ad that the ad server picked for one site: the first ad of its reply, or null when
 * the reply had none.
 */
public class InmobiNativeAd {
    public final int sid;
    public final AdData ad;

    public InmobiNativeAd(String deviceId, int sid, String sType, org.json.JSONObject datas, long time) {
        this.sid = sid;
        AdListResponse response = new AdListResponse(deviceId, sid, sType, datas, time);
        this.ad = response.ads.isEmpty() ? null : response.ads.get(0);
    }
}
