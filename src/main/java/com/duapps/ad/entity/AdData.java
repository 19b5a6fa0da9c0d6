package com.duapps.ad.entity;

import org.json.JSONObject;

/**
 * One ad as the ad server sends it in the "list" array of a reply, plus the display state the
 * offer wall gives it (its position and reward points).
 */
public class AdData {
    /** Type of an ad that carries a video; such ads are handed to the wall preloader. */
    public static final int TYPE_VIDEO = 1;

    /** The JSON the ad was read from, kept so the list can be cached as it came. */
    public final JSONObject json;
    public final String title;
    public final String shortDesc;
    public final String pkgName;
    public final String iconUrl;
    public final String imageUrl;
    public final String buttonText;
    public final String adUrl;
    public final float rating;
    public final int type;
    /** Place in the list where the ad is shown, for stats. */
    public int position;
    /** Whether the ad was shown with reward points; only such clicks are tracked for rewards. */
    public boolean showPoints;
    public int points;

    public AdData(JSONObject json) {
        this.json = json;
        title = json.optString("title");
        shortDesc = json.optString("shortDesc");
        pkgName = json.optString("pkg");
        iconUrl = json.optString("icon");
        imageUrl = json.optString("image");
        buttonText = json.optString("buttonText");
        adUrl = json.optString("adUrl");
        rating = (float) json.optDouble("rating", 0);
        type = json.optInt("type");
    }
}
