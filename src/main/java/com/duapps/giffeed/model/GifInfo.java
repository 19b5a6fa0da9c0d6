/*
 * Holds one GIF record read from a JSON object: its id, pixel size, full and still image paths,
 * and a list of tags. Tag names can be read back as the first one, or joined with underscores.
 */
package com.duapps.giffeed.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GifInfo {

    public int id;
    public int width;
    public int height;
    public String path;
    public String stillPath;

    public List<TagItem> tags = new ArrayList<>();

    /**
     * Returns false for every instance of this class, whatever stillPath holds.
     */
    public boolean isStill() {
        return false;
    }

    /**
     * Non-static inner class, so each TagItem needs an enclosing GifInfo to be created.
     */
    public class TagItem {

        public int id;
        public String name;

        public TagItem(JSONObject object) {
            this.id = object.optInt("id");
            this.name = object.optString("name");
        }
    }

    public GifInfo() {
    }

    /**
     * Missing scalar fields fall back to optInt's 0 and optString's empty string. A missing or
     * malformed "tags" entry throws JSONException, which is printed; tags then keeps any items
     * added before the failure.
     */
    public GifInfo(JSONObject object) {
        this.id = object.optInt("id");
        this.width = object.optInt("width");
        this.height = object.optInt("height");
        this.path = object.optString("path");
        this.stillPath = object.optString("stillPath");

        try {
            JSONArray array = object.getJSONArray("tags");

            for (int i = 0; i < array.length(); i++) {
                TagItem tagItem = new TagItem(array.getJSONObject(i));
                tags.add(tagItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public List<TagItem> getTags() {
        return tags;
    }

    /**
     * Appends each name plus "_" and then cuts the last character: tags "cat" and "funny" give
     * "cat_funny", and no tags give "".
     */
    public String joinTagNames() {
        StringBuilder builder = new StringBuilder();
        for (TagItem tagItem : tags) {
            builder.append(tagItem.name).append("_");
        }

        if (builder.length() > 0) {
            return builder.substring(0, builder.length() - 1);
        } else {
            return "";
        }
    }

    public String getFirstTagName() {
        if (!tags.isEmpty()) {
            return tags.get(0).name;
        }
        return "";
    }

    public String getStillPath() {
        return stillPath;
    }
}
