package com.duapps.ad.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of ads from the ad server: the "datas" object of its reply, which holds the ads in
 * "list" and the server's settings in "configs".
 */
public class AdListResponse {
    public final int sid;
    public final String sType;
    public final List<AdData> ads = new ArrayList<AdData>();
    public final JSONObject configs;

    public AdListResponse(String deviceId, int sid, String sType, JSONObject datas, long time) {
        this.sid = sid;
        this.sType = sType;
        JSONArray list = datas.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject adJson = list.optJSONObject(i);
                if (adJson != null) {
                    ads.add(new AdData(adJson));
                }
            }
        }
        configs = datas.optJSONObject("configs");
    }
}
