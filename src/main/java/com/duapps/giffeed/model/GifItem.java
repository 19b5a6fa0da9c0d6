package com.duapps.giffeed.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One tag row of a category page: the tag's id and name, its cover media URL and its first GIFs.
 * Built from an entry of /listByCategory.do, for example
 * {"id":7,"name":"cats","mediaUrl":"http://host/gif/3.gif","pics":[{GifInfo}, ...]}.
 */
public class GifItem {

    private int id;
    private String name;
    private String mediaUrl;
    private List<GifInfo> gifList = new ArrayList<>();

    /**
     * Missing id, name and mediaUrl give 0 and empty strings. A "pics" entry that is not an object
     * throws JSONException, and the caller drops the row.
     */
    public GifItem(JSONObject object) throws JSONException {
        this.id = object.optInt("id");
        this.name = object.optString("name");
        this.mediaUrl = object.optString("mediaUrl");
        JSONArray pics = object.optJSONArray("pics");
        if (pics != null) {
            for (int i = 0; i < pics.length(); i++) {
                gifList.add(new GifInfo(pics.getJSONObject(i)));
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public List<GifInfo> getGifList() {
        return gifList;
    }
}
