package com.duapps.gifmaker.mediapicker.loader2;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件数据
 *
 */
public class FileKeys {

    /**
     * Example: "/a/X.gif", "/b/y.gif" give the placeholders "?,?" and the bound arguments
     * hash("/a/x.gif"), hash("/b/y.gif"), "X.gif", "y.gif": the ids fill a first list of the
     * placeholders and the names a second. Empty paths are skipped.
     */
    public static Pair<String, List<String>> buildKeyPair(List<String> filePaths) {
        String placeholders = "";
        List<String> idKeys = new ArrayList<>();
        List<String> pathKeys = new ArrayList<>();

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
            idKeys.add(pathKeyHashCode + "");
            pathKeys.add(fileName);
            placeholders += placeholders.isEmpty() ? "?" : ",?";
            i++;
        }
        idKeys.addAll(pathKeys);
        return new Pair<>(placeholders, idKeys);
    }

    /**
     * Returns the selection arguments of a query whose bucket clauses come from buildKeyPair:
     * the ids and names of filePaths, then mimeTypes. Without paths, mimeTypes alone.
     */
    public static String[] buildSelectionArgs(List<String> filePaths, String[] mimeTypes) {
        if (filePaths == null || filePaths.size() == 0) {
            return mimeTypes;
        }
        List<String> args = new ArrayList<>(buildKeyPair(filePaths).second);
        args.addAll(Arrays.asList(mimeTypes));
        return args.toArray(new String[0]);
    }
}
