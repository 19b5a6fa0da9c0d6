package com.duapps.gifmaker.mediapicker.loader2;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

/**
 * 文件数据
 *
 */
public class FileKeys {

    /**
     * Example: "/a/X.gif", "/b/y.gif" give idKey = hash("/a/x.gif") + "','" + hash("/b/y.gif") and
     * pathKey "X.gif','y.gif". Empty paths are skipped.
     */
    public static Pair<String, String> buildKeyPair(List<String> filePaths) {
        String idKey = "";
        String pathKey = "";

        int i = 0;
        while (i < filePaths.size()) {
            String path = filePaths.get(i);
            if (TextUtils.isEmpty(path)) {
                i++;
                continue;
            }
            String fileName = new File(path).getName();

            // Lower-cased first, so paths differing only in case share an id.
            int pathKeyHashCode = path.toLowerCase().hashCode();
            idKey += pathKeyHashCode + "";
            pathKey += fileName;

            if (i < filePaths.size() - 1) {
                idKey += "','";
                pathKey += "','";
            }
            i++;
        }
        return new Pair<>(idKey, pathKey);
    }
}
