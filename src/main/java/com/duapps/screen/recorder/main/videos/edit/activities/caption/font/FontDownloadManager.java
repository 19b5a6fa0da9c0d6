/*
 * Downloads the configured cloud fonts, turns them into Typeface objects and keeps the result for
 * the caption editor. preload works on a background thread: it reads the list through
 * CloudFontLoader and starts one fetch per entry into the font directory through FileFetcher. It
 * then blocks on a latch until each entry has reported, sorts the successes into config order and
 * publishes them in fonts. getFonts and getFirstFont return null until a preload with a non-empty
 * list finishes, and the preloading flag keeps a second preload from starting while one runs.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.caption.font;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.usage.EmojiCallback;
import com.duapps.gifmaker.util.FileUtil;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 字体下载与缓存管理类
 */

public class FontDownloadManager {
    /**
     * A single Volley queue built on the application context, shared by every download this
     * manager starts.
     */
    private RequestQueue requestQueue;
    private volatile boolean preloading;

    private static FontDownloadManager instance = null;
    /**
     * The last list read by preload; getFirstFont and the sort in preload both compare against it.
     */
    private List<CloudFontLoader.CloudFontInfo> fontInfos;
    List<FontData> fonts = null;//最终结果

    public static FontDownloadManager getInstance() {
        if (instance == null) {
            synchronized (FontDownloadManager.class) {
                if (instance == null) {
                    instance = new FontDownloadManager();
                }
            }
        }
        return instance;
    }

    private FontDownloadManager() {
        this.requestQueue = Volley.newRequestQueue(GIFMakerApp.getInstance());
    }

    private void printFontInfos(List<CloudFontLoader.CloudFontInfo> fontInfos) {
        if (fontInfos == null) {
            Logger.log("FontDownloadManager", "print null");
        } else {
            for (int i = 0; i < fontInfos.size(); i++) {
                Logger.log("FontDownloadManager", "print: info: " + fontInfos.get(i).toString());
            }

        }
    }

    /**
     * Ends every entry in exactly one deliver or one deliverError on the callback. preload's latch
     * counts on that one-per-entry total.
     */
    private void loadTypefaces(List<CloudFontLoader.CloudFontInfo> fontInfos, final EmojiCallback<FontData> callback) {
        FileFetcher fileFetcher = FileFetcher.getInstance();

        for (int i = 0; i < fontInfos.size(); i++) {

            final CloudFontLoader.CloudFontInfo info = fontInfos.get(i);
            String fontPath = generateFontPath(info);
            // A name that resolves outside the font directory is reported as an error at once, so
            // the per-entry count still adds up.
            if (fontPath == null) {
                callback.deliverError("invalid font path for " + info.name);
                continue;
            }
            fileFetcher.fetchFile(info.url, new EmojiCallback<File>() {
                @Override
                public void deliver(File file) {
                    FontData fontData = new FontData();
                    fontData.name = info.name;
                    fontData.fontSize = info.textSize;
                    fontData.url = info.url;

                    // A file that exists but cannot be opened as a typeface ends up here as an
                    // error, so its entry is still counted once.
                    try {
                        Typeface typeface = Typeface.createFromFile(file);
                        fontData.typeface = typeface;

                        callback.deliver(fontData);

                    } catch (Exception e) {
                        Logger.log("FontDownloadManager", e);
                        callback.deliverError("open typeface failed" + file.getPath());
                    }
                }

                @Override
                public void deliverError(String errMsg) {
                    callback.deliverError(errMsg);
                }
            }, fontPath, requestQueue);

        }
    }

    /**
     * Builds fontDir/name plus the url's extension, taken from its last '.'. For example, name
     * Serif with a url ending in a.ttf gives fontDir/Serif.ttf. The url must contain a '.', and a
     * null return means the path would fall outside the font directory.
     */
    public String generateFontPath(CloudFontLoader.CloudFontInfo info) {
        String name = info.name;
        String suffix = info.url.substring(info.url.lastIndexOf('.'));
        String fontDir = FileUtil.getFontDir();
        String path = fontDir + "/" + name + suffix;

        Logger.log("FontDownloadManager", "generateFontPath: " + path);

        if (!isInsideDir(new File(fontDir), new File(path))) {
            Logger.log("FontDownloadManager", "generateFontPath: path outside font dir " + path);
            return null;
        }

        return path;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The added trailing
     * separator keeps a sibling such as fonts2 from matching the directory fonts, and an
     * IOException counts as outside.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            Logger.log("FontDownloadManager", e);
            return false;
        }
    }

    /**
     * Returns at once. The work runs on BackgroundExecutor, and its results appear later through
     * getFonts.
     */
    public void preload() {
        if (preloading) {
            Logger.log("FontDownloadManager", "preload...");
            return;
        }

        preloading = true;

        //pull font data
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {

                fontInfos = CloudFontLoader.loadFonts(GIFMakerApp.getInstance());
                printFontInfos(fontInfos);
                // An empty list only clears the flag and leaves any fonts from an earlier preload
                // in place.
                if (fontInfos.size() == 0) {
                    Logger.log("FontDownloadManager", "no font list data, please check the data pipe");

                    preloading = false;

                } else {

                    final List<FontData> loaded = new ArrayList<>();
                    Logger.log("FontDownloadManager", "preload font data");
                    // block it
                    final CountDownLatch latch = new CountDownLatch(fontInfos.size());
                    // Each entry counts the latch down once, matching the one-report-per-entry
                    // rule of loadTypefaces. A missing report would leave the await below blocked,
                    // because it has no timeout.
                    loadTypefaces(fontInfos, new EmojiCallback<FontData>() {
                        @Override
                        public void deliver(FontData fontData) {
                            // Reports can come from different threads, since cache hits answer on
                            // this thread and downloads answer later, so adds are serialized on
                            // the list itself.
                            synchronized (loaded) {
                                loaded.add(fontData);
                                Logger.log("FontDownloadManager", "pull font data = " + loaded.toString());
                            }

                            latch.countDown();
                        }

                        @Override
                        public void deliverError(String errMsg) {
                            Logger.log("FontDownloadManager", "pull font data error + " + errMsg);

                            latch.countDown();
                        }
                    });

                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Logger.log("FontDownloadManager", "preload font data end");

                    // Restores config order, because downloads finish in any order. With config A,
                    // B, C and arrivals C, A, the indexes 2 and 0 put A before C. A name missing
                    // from fontInfos gets -1 and sorts first.
                    Collections.sort(loaded, new Comparator<FontData>() {
                        private int indexOf(String name) {
                            for (int i = 0; i < fontInfos.size(); i++) {
                                if (TextUtils.equals(name, fontInfos.get(i).name)) {
                                    return i;
                                }
                            }
                            return -1;
                        }

                        @Override
                        public int compare(FontData d1, FontData d2) {
                            return indexOf(d1.name) - indexOf(d2.name);
                        }
                    });

                    preloading = false;
                    // fonts is assigned only after the sort, so the list it points to is already
                    // in final order.
                    fonts = loaded;
                }
            }
        });

    }

    public List<FontData> getFonts() {
        return fonts;
    }

    /**
     * Returns the first font only when every config entry loaded. With three entries and two
     * successes it returns null.
     */
    public FontData getFirstFont() {
        return (fontInfos != null && fonts != null && fonts.size() >= fontInfos.size()) ?
                fonts.get(0) : null;
    }

    public static class FontData {
        public String name;
        public float fontSize;
        public String url;
        public Typeface typeface;

        @Override
        public String toString() {
            return "FontData{" +
                    "name='" + name + '\'' +
                    ", fontSize=" + fontSize +
                    ", url='" + url + '\'' +
                    ", typeface=" + typeface +
                    '}';
        }
    }
}
