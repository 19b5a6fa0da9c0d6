/*
 * Reads the font list from a config string and turns it into CloudFontInfo records for
 * FontDownloadManager.preload. The string must be a JSON object whose "font" array holds entries
 * with name, url and textSize. Entries keep their array order, which the manager later uses to
 * sort the fonts it loads.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.caption.font;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.screen.recorder.main.config.ConfigManager;
import com.briromex.base.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字体信息加载器
 */

public class CloudFontLoader {

    /**
     * Never returns null. An empty config gives an immutable empty list, and a parse failure gives
     * whatever entries were added before it.
     */
    public static List<CloudFontInfo> loadFonts(Context context) {
        String json = ConfigManager.getInstance().getConfig(1);

        Logger.log("CloudFont", json);

        List<CloudFontInfo> fontInfos = null;
        if (TextUtils.isEmpty(json)) {
            fontInfos = Collections.emptyList();

        } else {
            fontInfos = new ArrayList<>();

            try {
                JSONObject object = new JSONObject(json);
                JSONArray array = object.getJSONArray("font");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject infoObject = array.getJSONObject(i);
                        // An entry missing name, url or a numeric textSize is logged and skipped,
                        // so the result can be shorter than the array.
                        try {
                            String name = infoObject.getString("name");
                            String url = infoObject.getString("url");
                            float textSize = (float) infoObject.getDouble("textSize");

                            CloudFontInfo info = new CloudFontInfo();
                            info.name = name;
                            info.url = url;
                            info.textSize = textSize;

                            fontInfos.add(info);

                        } catch (JSONException e) {
                            Logger.log("CloudFont", e);
                        }
                    }
                }
            } catch (JSONException e) {
                // Reached when the string is not a JSON object, has no "font" array, or an element
                // is not an object; the list keeps any entries already added.
                Logger.log("CloudFont", e);
            }

        }

        return fontInfos;
    }

    public static class CloudFontInfo {
        public String name;
        public String url;
        public float textSize;

        @Override
        public String toString() {
            return "CloudFontInfo{" +
                    " name=" + name +
                    ", url=" + url +
                    ", textSize=" + textSize + "}";
        }
    }


}
