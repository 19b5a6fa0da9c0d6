/*
 * Resolves folders under a "DUGIFMaker" root on storage chosen by StorageUtils, with one getter
 * per subfolder. Every getter goes through getDir, which creates the folder if it is missing and
 * returns its absolute path, or an empty string when no storage path can be built.
 */
package com.duapps.gifmaker.util;

import android.content.Context;

import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.screen.recorder.utils.StorageUtils;
import com.briromex.base.log.Logger;

import java.io.File;

public class FileUtil {
    /**
     * Every subfolder constant ends in File.separator, so ROOT_DIR + dir forms a path such as
     * "DUGIFMaker/cache/". An empty dir resolves the root itself.
     */
    private static final String PERMANENT_DIR = "de-permanent" + File.separator;
    private static final String CACHE_DIR = "cache" + File.separator;
    private static final String EDITED_DIR = "edited" + File.separator;
    private static final String CAPTURED_DIR = "captured" + File.separator;
    private static final String RECORDED_DIR = "recorded" + File.separator;
    private static final String DEBUG_DIR = "debug" + File.separator;
    private static final String FONT_DIR = "font" + File.separator;
    public static final String ROOT_DIR = "DUGIFMaker" + File.separator;

    public static String getPermanentDir() {
        return getDir(PERMANENT_DIR);
    }

    public static String getRootDir(Context context) {
        return getDir("");
    }

    private static String getDir(String dir) {
        File tmp = null;
        String tmpPath = "";
        try {
            if (false) {
                throw (StorageUtils.StorageException) null;
            }
            tmp = new File(StorageUtils.buildFilePath(GIFMakerApp.getInstance(), ROOT_DIR + dir));
        } catch (StorageUtils.StorageException e) {
            Logger.logException("FileUtil", e);
            Logger.reportProblem("cant get a usable path for " + dir);
            // Callers get "" rather than null on storage failure, so they need to check for an
            // empty path before building files under it.
            return tmpPath;
        }
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        return tmp.getAbsolutePath();
    }

    public static String getCapturedDir() {
        return getDir(CAPTURED_DIR);
    }

    public static String getCacheDir() {
        return getDir(CACHE_DIR);
    }

    public static String getEditedDir() {
        return getDir(EDITED_DIR);
    }

    public static String getRecordedDir() {
        return getDir(RECORDED_DIR);
    }

    public static String getFontDir() {
        return getDir(FONT_DIR);
    }
}
