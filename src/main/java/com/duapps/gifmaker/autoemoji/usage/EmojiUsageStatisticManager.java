/*
 * Keeps, for each emoji key, a short most-recently-used list of emoji sets in private
 * SharedPreferences, stored as one JSON array string under the key's id. recordUsage reads the
 * current list through loadRecords, moves or inserts the used set at the front, trims it and
 * writes it back through saveRecords. One lazily created shared instance holds the preferences
 * handle.
 */
package com.duapps.gifmaker.autoemoji.usage;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.model.EmojiKey;
import com.duapps.gifmaker.autoemoji.model.EmojiItem;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.briromex.base.log.Logger;
import com.duapps.gifmaker.autoemoji.model.EmojiSet;

public class EmojiUsageStatisticManager {

    private static EmojiUsageStatisticManager instance = null;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static EmojiUsageStatisticManager getInstance() {
        if (instance == null) {
            synchronized (EmojiUsageStatisticManager.class) {
                if (instance == null) {
                    instance = new EmojiUsageStatisticManager();
                }
            }
        }
        return instance;
    }


    private final SharedPreferences preferences;


    private EmojiUsageStatisticManager() {
        preferences = GIFMakerApp.getInstance().getSharedPreferences("most_used_emoji", Context.MODE_PRIVATE);
    }

    /**
     * A JSONException here becomes an IllegalArgumentException, which the JSONException handler in
     * saveRecords does not catch, so the whole save stops instead of skipping one set.
     */
    private JSONObject toJson(EmojiItem item) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", item.getId());
            json.put("width", item.getWidth());
            json.put("height", item.getHeight());
            json.put("path", item.getPath());
            return json;
        } catch (JSONException e) {
            Logger.exception("EmojiUsageStatisticManager", e);
            Logger.error("error on convert");
            throw new IllegalArgumentException("save failed", e);
        }
    }

    /**
     * Replaces the entire stored value for the key; a set whose put fails is left out while the
     * others are still written, and apply() writes to disk asynchronously.
     */
    private void saveRecords(List<EmojiSet> emojiSets, EmojiKey emojiKey) {
        JSONArray array = new JSONArray();
        for (EmojiSet emojiSet : emojiSets) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", emojiSet.getId());
                object.put("smallStillPic", toJson(emojiSet.getThumbnail()));
                object.put("smallPic", toJson(emojiSet.getMedium()));
                object.put("bigPic", toJson(emojiSet.getLarge()));
                array.put(object);
            } catch (JSONException e) {
                Logger.exception("EmojiUsageStatisticManager", e);
                Logger.error("error on save");
            }
        }
        String content = array.toString();
        preferences.edit().putString(String.valueOf(emojiKey.getId()), content).apply();
    }

    /**
     * Returns an empty list when nothing is stored; if parsing fails partway, the sets read before
     * the failure are still returned.
     */
    public List<EmojiSet> loadRecords(EmojiKey emojiKey) {
        String records = preferences.getString(String.valueOf(emojiKey.getId()), null);

        List<EmojiSet> emojiSets = new LinkedList<>();
        if (records != null) {
            try {
                JSONArray array = new JSONArray(records);
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    EmojiSet emojiSet = new EmojiSet();
                    emojiSet.setId(object.getInt("id"));
                    emojiSet.setThumbnail(new EmojiItem(object.getJSONObject("smallStillPic")));
                    emojiSet.setMedium(new EmojiItem(object.getJSONObject("smallPic")));
                    emojiSet.setLarge(new EmojiItem(object.getJSONObject("bigPic")));
                    emojiSets.add(emojiSet);
                }
            } catch (JSONException e) {
                Logger.exception("EmojiUsageStatisticManager", e);
                Logger.error("parse saved content failed:" + records);
            }
        }
        return emojiSets;
    }

    public void recordUsage(EmojiSet emoji, EmojiKey emojiKey) {
        List<EmojiSet> emojiSets = loadRecords(emojiKey);
        // Matches by id and removes only the first match, so the list holds each id at most once.
        for (int i = 0; i < emojiSets.size(); i++) {
            if (emojiSets.get(i).getId() == emoji.getId()) {
                emojiSets.remove(i);
                break;
            }
        }
        // With stored [A, B, C], using B gives [A, C] then [B, A, C]; using a new D gives [D, A,
        // B, C], which the next line trims to [D, A, B].
        emojiSets.add(0, emoji);
        // Keep only the three most recently used entries
        saveRecords(emojiSets.subList(0, Math.min(3, emojiSets.size())),emojiKey);
    }
}
