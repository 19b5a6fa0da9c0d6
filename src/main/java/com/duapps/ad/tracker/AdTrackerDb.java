/*
 * Persists TrackEntry records as a single JSON object string in a KeyValueStore, keyed by package
 * name. loadAll parses the whole object into a map and saveAll serializes a whole map back.
 * getEntry and saveEntry are built on these two, so every operation reads or rewrites all entries.
 * Nothing here locks, so callers that run at the same time can overwrite each other's changes.
 */
package com.duapps.ad.tracker;

import android.content.Context;

import com.duapps.ad.base.ToolboxLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把TrackEntry以JSON形式记录到本地存储
 */
class AdTrackerDb {
    private final KeyValueStore store;
    
    AdTrackerDb(Context context) {
        // Name of the backing store; the JSON itself is held under key_ad_tracker within it.
        String key = "ad_tracker_db";
        this.store = new KeyValueStore(context, key);
    }
    
    private static TrackEntry entryFromJson(JSONObject entryJson) {
        String pkg = entryJson.optString("pkg");
        String type = entryJson.optString("type");
        int points = entryJson.optInt("points");
        String state = entryJson.optString("state");
        // Absent fields fall back to optString, optInt and optLong defaults rather than failing.
        if (state == null) {
            state = TrackEntry.TrackState.CLICKED.name();
        }
        long startTime = entryJson.optLong("startTime");
        // The state string must match a TrackState constant name, because entryToJson writes the
        // enum there.
        return new TrackEntry(type, points, pkg, TrackEntry.TrackState.valueOf(state), startTime);
    }
    
    public TrackEntry getEntry(String pkg) {
        Map<String, TrackEntry> map = loadAll();
        return map.get(pkg);
    }
    
    /**
     * Returns an empty map when nothing is stored yet or the stored JSON cannot be read, so a
     * broken store starts over. Entries are keyed by their own pkg field, not by the JSON key.
     */
    Map<String, TrackEntry> loadAll() {
        Map<String, TrackEntry> result = null;
        try {
            String defVal = "{}";
            // Nothing stored yet parses as an empty object, which gives an empty map.
            String json = store.getString("key_ad_tracker", defVal);
            JSONObject jsonObject = new JSONObject(json);
            result = new HashMap<>(jsonObject.length());
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                JSONObject entryJson = jsonObject.getJSONObject(key);
                TrackEntry entry = entryFromJson(entryJson);
                result.put(entry.pkg, entry);
            }
        } catch (JSONException ex) {
            ToolboxLog.logDebugWithError("AdTrackerDb", "readAll error", ex);
            result = new HashMap<>();
        }
        
        return result;
    }
    
    public void saveEntry(TrackEntry entry) {
        // Read-modify-write of the whole store; an existing entry with the same pkg is replaced.
        Map<String, TrackEntry> map = loadAll();
        map.put(entry.pkg, entry);
        saveAll(map);
    }
    
    void saveAll(Map<String, TrackEntry> map) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : map.keySet()) {
                TrackEntry entry = map.get(key);
                JSONObject entryJson = entryToJson(entry);
                // Entries are written under their map key, and loadAll later keys them by their
                // pkg field.
                jsonObject.put(key, entryJson);
            }
            store.putString("key_ad_tracker", jsonObject.toString());
        } catch (JSONException ex) {
            ToolboxLog.logError("AdTrackerDb", "saveAll error", ex);
        }
    }
    
    private JSONObject entryToJson(TrackEntry entry) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pkg", entry.pkg);
            jsonObject.put("type", entry.type);
            jsonObject.put("points", entry.points);
            jsonObject.put("state", entry.state);
            jsonObject.put("startTime", entry.startTime);
            return jsonObject;
        } catch (Throwable ex) {
            // The generic cast is erased, so the original Throwable is thrown unchanged; a
            // JSONException from here reaches the catch in saveAll.
            throw rethrow(ex);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
