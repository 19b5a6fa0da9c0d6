/*
 * Fetches emoji tags, emoji sets and their image and GIF files from a remote server, and caches
 * each layer. Tag lists and raw item json go into memory caches with a freshness check, and
 * downloaded files go into a disk cache keyed by URL. Public getters wrap the caller's callback in
 * MainThreadCallback so results come back on the main thread, while decoding and file storing run
 * on BackgroundExecutor. getTags and getEmojiItems answer from fresh cached data when they can,
 * and otherwise send Volley requests whose parsed results refill the caches. preload fetches the
 * current language's tags, then each tag's sets, then the first sets' files on a separate queue,
 * waiting on a latch with a timeout.
 */
package com.duapps.gifmaker.autoemoji.emojiprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.cache.DiskCache;
import com.duapps.gifmaker.autoemoji.cache.MemoryCache;
import com.duapps.gifmaker.autoemoji.download.FileDownloadRequest;
import com.duapps.gifmaker.autoemoji.model.EmojiItem;
import com.duapps.gifmaker.autoemoji.model.EmojiKey;
import com.duapps.gifmaker.autoemoji.model.EmojiQuery;
import com.duapps.gifmaker.autoemoji.model.EmojiSet;
import com.duapps.gifmaker.autoemoji.usage.EmojiCallback;
import com.duapps.gifmaker.autoemoji.usage.EmojiUsageStatisticManager;
import com.duapps.gifmaker.util.FileUtil;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Description: 网络数据提供器
 *          # 根据表情标签生成表情列表
 *          # 检查是否有此标签的缓存
 *              * 有的话 检查是否过期 没有过期的话 返回缓存里的数据
 *              * 没有或者过期 进行网络请求
 *          # 遍历表情列表，根据检查小表情是否在缓存 没有的话进行网络请求
 *          # 根据
 *              * 遍历小表情列表 检查是否在磁盘有缓存
 *              * 网络请求并存储到缓存
 *              * 返回获取结果
 *          # 进行批量加载并返回执行结果
 */
public class NetworkEmojiProvider {
    private static final String TAG = "NetworkEmojiProvider";
    /**
     * Lazily created by getInstance and then shared by every caller.
     */
    private static NetworkEmojiProvider instance = null;
    /**
     * Where the emoji server answers: the tag list of a language at this address followed by the
     * language code, the GIF sets of a tag at this address followed by the tag's id. Set it, with
     * its trailing slash, to the server in use.
     */
    private static String serverUrl = "http://127.0.0.1";
    /**
     * Directory where downloaded files and saved bitmaps are first written under nanoTime-based
     * names, before they are handed to the disk cache.
     */
    private final String cacheDirectory;
    /**
     * Queue for requests made through the public methods: tags, item lists, downloadFile and
     * getBitmap.
     */
    private final RequestQueue requestQueue;
    /**
     * Queue used only by preload and preloadItems, so the cancelAll after a preload timeout
     * touches only this queue and leaves requestQueue alone.
     */
    private final RequestQueue emojiRequestQueue;
    // 标签列表的内存缓存 按查询路径索引
    private final ConcurrentHashMap<String, List<EmojiKey>> tagCache;
    // 按url存储下载文件的磁盘缓存
    private final DiskCache diskCache;
    // 存储标签和表情原始json数据的缓存
    private final MemoryCache localStore;
    // 表情列表的内存缓存 按标签名索引
    private final ConcurrentHashMap<String, List<EmojiSet>> itemCache;
    // 后台线程 用于处理异步操作 比如预加载
    private final Handler workHandler;
    /**
     * Set to true by the first preload call and reset to false an hour later, so any preload call
     * in between returns early.
     */
    private final AtomicBoolean preloadRunning;


    private NetworkEmojiProvider() {
        requestQueue = Volley.newRequestQueue(GIFMakerApp.getInstance());
        tagCache = new ConcurrentHashMap<>();
        diskCache = DiskCache.getInstance();
        localStore = MemoryCache.getInstance();
        itemCache = new ConcurrentHashMap<>();
        emojiRequestQueue = Volley.newRequestQueue(GIFMakerApp.getInstance());

        // The thread must be started before getLooper, which only returns a looper for a running
        // thread; workHandler then runs posted preload jobs one at a time, in posting order.
        final HandlerThread workThread = new HandlerThread("preload_thread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());

        cacheDirectory = FileUtil.getPermanentDir();
        preloadRunning = new AtomicBoolean(false);
    }

    /**
     * Points the provider at the emoji server, e.g. "http://127.0.0.1:8080/".
     */
    public static void setServerUrl(String url) {
        // serverUrl is read each time a request URL is built, so a change affects only requests
        // built afterwards.
        serverUrl = url;
    }

    /**
     * Builds the provider on first use; the second null check inside the lock keeps two first
     * callers that race from each constructing one.
     */
    public static NetworkEmojiProvider getInstance() {
        if (null == instance) {
            synchronized (NetworkEmojiProvider.class) {
                if (null == instance) {
                    instance = new NetworkEmojiProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Used by preload for each tag. Errors are only logged. A delivered list is posted to
     * workHandler, so preloadItems, which blocks on its latch for up to 10000 ms, runs on the
     * preload thread and not on the main thread that MainThreadCallback delivers to. Each tag
     * preloads at most 3 sets.
     */
    private EmojiCallback<List<EmojiSet>> createTagItemsListener(final EmojiKey key) {
        return new EmojiCallback<List<EmojiSet>>() {
            @Override
            public void deliverError(String error) {
                Logger.warn(TAG, error);
            }

            @Override
            public void deliver(final List<EmojiSet> list) {
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info(TAG, "load for tag img start " + key.getKey());
                        preloadItems(list, 3, 10000);
                        Logger.info(TAG, "load for tag img end " + key.getKey());
                    }
                });
            }
        };
    }

    /**
     * Recents come first. A server item is added only if no recent item has the same id, which
     * parseEmojiItems fills from the json "id". Adding stops once the list reaches 10, so with at
     * most 3 recents the result holds at most 10 sets.
     */
    private List<EmojiSet> mergeEmojiItems(List<EmojiSet> recents, List<EmojiSet> serverSets) {
        List<EmojiSet> merged = new LinkedList<>();
        merged.addAll(recents);
        for (EmojiSet serverSet : serverSets) {
            boolean noMatch = true;
            for (EmojiSet recent : recents) {
                // Example: recents with ids 5 and 8, server sets with ids 5, 1, 2: set 5 is
                // skipped and the result is 5, 8, 1, 2.
                if (recent.getId() == serverSet.getId()) {
                    noMatch = false;
                    break;
                }
            }
            if (noMatch) {
                merged.add(serverSet);
            }
            // Checked after each server set. With 3 recents and 20 distinct server sets, the list
            // reaches 10 after 7 server sets and the rest are dropped.
            if (merged.size() >= 10) {
                break;
            }
        }
        return merged;
    }

    /**
     * Keeps the order of the json array in the returned list.
     */
    private List<EmojiKey> parseTags(JSONArray tags) {
        List<EmojiKey> tagList = new LinkedList<>();
        int length = tags.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject object = (JSONObject) tags.get(i);
                EmojiKey emojiKey = new EmojiKey();
                // "id" becomes the id and "name" the key. Entries missing either field are
                // skipped, so the list can be shorter than the array.
                emojiKey.setId(object.getInt("id"));
                emojiKey.setKey(object.getString("name"));
                tagList.add(emojiKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tagList;
    }

    /**
     * Writes the bitmap as PNG to a temporary file under a unique nanoTime name, then registers
     * that file in the disk cache under the URL. PNG is lossless, so Bitmap.compress ignores the
     * quality value 0. On IOException nothing is registered, so isCached stays false and the next
     * load downloads again.
     */
    private void saveBitmap(Bitmap bitmap, String url) {
        File file = new File(cacheDirectory + "/" + System.nanoTime() + ".tmp");
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
            fileOutputStream.close();
            diskCache.put(file, url);
        } catch (IOException e) {
            Logger.exception(TAG, e);
        }
    }

    private void requestTags(final EmojiCallback<JSONArray> callback, EmojiQuery emojiQuery) {
        // The URL is serverUrl followed by the query path. A Volley error is passed on as its
        // message, which may be null.
        JsonArrayRequest request = new JsonArrayRequest(serverUrl + emojiQuery.getQueryPath(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.deliver(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.exception(TAG, error);
                        Logger.error(TAG, "error occur", error);
                        callback.deliverError(error.getMessage());
                    }
                });
        requestQueue.add(request);
    }

    /**
     * Only a response whose boolean "success" is true is delivered. A missing or non-boolean field
     * counts as failure. For example, {"success":false} is reported as an error that carries the
     * whole response text.
     */
    private void fetchEmojiItem(final EmojiCallback<JSONObject> callback, EmojiKey emojiKey) {
        // The item request is built from the tag's id, which parseTags fills from the json
        // "id".
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(serverUrl + emojiKey.getId(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean isSuccess;
                        try {
                            isSuccess = response.getBoolean("success");
                        } catch (JSONException e) {
                            Logger.exception(TAG, e);
                            Logger.warn(TAG, "failed for fetchEmojiItemFromNet");
                            isSuccess = false;
                        }
                        if (!isSuccess) {
                            callback.deliverError("content fetched not contain success,content is " + response.toString());
                        } else {
                            callback.deliver(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.exception(TAG, error);
                        Logger.error(TAG, "failed for get items", error);
                        callback.deliverError(error.getMessage());
                    }
                }
        );
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Takes the queue as a parameter so preload can use emojiRequestQueue while downloadFile uses
     * requestQueue. Each request gets its own nanoTime-named target file in cacheDirectory.
     */
    private void downloadGif(final EmojiCallback<File> callback, String url, RequestQueue requestQueue) {
        FileDownloadRequest fileDownloadRequest = new FileDownloadRequest(url,
                new Response.Listener<File>() {
                    @Override
                    public void onResponse(File response) {
                        callback.deliver(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.exception(TAG, error);
                        Logger.warn(TAG, "failed for get items");
                        callback.deliverError(error.getMessage());
                    }
                },
                new File(cacheDirectory + "/" + System.nanoTime() + "_gif_keyboard.tmp")
        );
        requestQueue.add(fileDownloadRequest);
    }


    ///// 磁盘缓存部分
    private void storeFile(File outputPath, String key) {
        diskCache.put(outputPath, key);
    }


    ////// 内存缓存部分
    private void cacheTags(String data, EmojiQuery emojiQuery) {
        // The raw tag json is stored under the query path, the same key hasCachedTags checks for
        // freshness; getEmojiItems uses the same store keyed by tag name.
        localStore.put(data, emojiQuery.getQueryPath());
    }

    /**
     * Gets a bitmap from the disk cache or from the network. In both cases decoding or saving
     * happens on BackgroundExecutor, so the callback runs on a background thread unless it is a
     * MainThreadCallback.
     */
    private void loadBitmap(final String url, final EmojiCallback<Bitmap> callback,
                            final RequestQueue requestQueue) {
        // 先检查是否在缓存中
        if (isCached(url)) {
            if (null != callback) {
                // 如果缓存了的话 直接获取本地文件
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = decodeCachedBitmap(url);
                        callback.deliver(bitmap);
                    }
                });
            }
            // A cached URL never reaches the network, even when there is no callback to deliver
            // to.
            return;
        }
        // 没有缓存 进行网络请求
        downloadBitmap(new EmojiCallback<Bitmap>() {
            @Override
            public void deliver(final Bitmap bitmap) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveBitmap(bitmap, url);
                        if (null != callback) {
                            callback.deliver(bitmap);
                        }
                    }
                });
            }

            @Override
            public void deliverError(String error) {
                if (null != callback) {
                    callback.deliverError(error);
                }
            }
        }, url, requestQueue);
    }

    private void preloadItems(List<EmojiSet> list, int count, long maxTimeout) {
        // Each set in the loop starts two loads, a thumbnail and a medium file, so the latch needs
        // two counts per set. With count 3 and at least three sets it waits for 6 callbacks.
        final CountDownLatch countDownLatch = new CountDownLatch(Math.min(count, list.size()) * 2);
        // Collects the URLs of this batch so that a timeout cancels only this batch's requests on
        // emojiRequestQueue.
        final HashSet<String> urls = new HashSet<>();
        // Raw callback shared by bitmap and file loads; success and failure both count down, so
        // the latch reaches zero once every started load has answered. A cached file answers at
        // once, because ensureFileDownloaded delivers synchronously.
        EmojiCallback callback = new EmojiCallback() {
            @Override
            public void deliverError(String error) {
                // 无论成功失败均递减计数
                countDownLatch.countDown();
            }

            @Override
            public void deliver(Object data) {
                // 无论成功失败均递减计数
                countDownLatch.countDown();
            }
        };
        // Counts started sets. Example: 2 sets with count 3 gives a latch of 4, and the loop ends
        // after both sets without reaching the break.
        int i = 0;
        for (EmojiSet emojiSet : list) {
            // 同时预加载静态和动态图片
            loadBitmap(emojiSet.getThumbnail().getPath(), callback, emojiRequestQueue);
            ensureFileDownloaded(emojiSet.getMedium().getPath(), callback, emojiRequestQueue);
            urls.add(emojiSet.getThumbnail().getPath());
            urls.add(emojiSet.getMedium().getPath());
            i++;
            if (i >= count) {
                break;
            }
        }
        try {
            // Blocks the calling thread until every load has answered or maxTimeout passes. An
            // interrupt is logged and falls through to the count check.
            countDownLatch.await(maxTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.exception(TAG, e);
        }
        // A nonzero count means some loads are still pending; their requests are cancelled by URL
        // match. Loads already past the network step are not affected.
        if (countDownLatch.getCount() != 0) {
            Logger.warn(TAG, "cant finish load in 10s, remain " + countDownLatch.getCount());
            // 将所有还没有完成的操作都取消
            emojiRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    String url = request.getUrl();
                    return urls.contains(url);
                }
            });
        }

    }

    //////// 缓存机制部份
    private boolean hasCachedTags(EmojiQuery emojiQuery) {
        return localStore.isFresh(emojiQuery.getQueryPath());
    }


    /**
     * Prefers the parsed list in tagCache. Otherwise it parses the stored json and memoizes the
     * result. It returns null when nothing is stored or the json does not parse, and getTags then
     * delivers that null.
     */
    private List<EmojiKey> loadTagsFromCache(EmojiQuery emojiQuery) {
        List<EmojiKey> tags = tagCache.get(emojiQuery.getQueryPath());
        if (null == tags) {
            // 再看存储中是否有相关的内容
            String data = localStore.get(emojiQuery.getQueryPath());
            if (TextUtils.isEmpty(data)) {
                Logger.log("cant be none empty");
            } else {
                try {
                    tags = parseTags(new JSONArray(data));
                    tagCache.put(emojiQuery.getQueryPath(), tags);
                } catch (JSONException e) {
                    Logger.exception(TAG, e);
                    Logger.log("json failed:" + data);
                }
            }
        }
        return tags;
    }

    // 加载本地的表情使用记录
    private List<EmojiSet> loadLocalItems(EmojiKey emojiKey) {
        return EmojiUsageStatisticManager.getInstance().loadRecords(emojiKey);
    }

    /**
     * Each entry needs an int "id" and the objects smallStillPic, smallPic and bigPic, mapped to
     * thumbnail, medium and large. An entry missing any of them is dropped alone. The array length
     * is an upper bound for the list's size.
     */
    private List<EmojiSet> parseEmojiItems(JSONArray image) {
        int length = image.length();
        List<EmojiSet> emojiSets = new ArrayList<EmojiSet>(length);
        for (int i = 0; i < length; i++) {
            try {
                JSONObject object = (JSONObject) image.get(i);
                EmojiSet emojiSet = new EmojiSet();
                emojiSet.setId(object.getInt("id"));
                emojiSet.setThumbnail(new EmojiItem(object.getJSONObject("smallStillPic")));
                emojiSet.setMedium(new EmojiItem(object.getJSONObject("smallPic")));
                emojiSet.setLarge(new EmojiItem(object.getJSONObject("bigPic")));
                emojiSets.add(emojiSet);
            } catch (JSONException e) {
                Logger.exception(TAG, e);
                Logger.warn(TAG, "error on parse json");
            }
        }
        return emojiSets;
    }

    /**
     * Returns null when the disk cache has no file for the URI or GifDrawable cannot read it.
     */
    private GifDrawable loadGifFromFile(String uri) {
        File file = diskCache.getFile(uri);
        GifDrawable gifDrawable = null;
        if (null != file) {
            try {
                gifDrawable = new GifDrawable(file);
            } catch (IOException e) {
                Logger.exception(TAG, e);
            }
        }
        return gifDrawable;
    }


    ///// 纯属对外的接口
    public void getGif(final String key, final EmojiCallback<GifDrawable> callback) {
        final MainThreadCallback<GifDrawable> wrapper = new MainThreadCallback<GifDrawable>(callback);
        // downloadFile wraps this callback in MainThreadCallback, so deliver runs on the main
        // thread. The GIF is then decoded on BackgroundExecutor and sent back to the main thread
        // through the wrapper.
        downloadFile(key, new EmojiCallback<File>() {
            @Override
            public void deliverError(String error) {
                wrapper.deliverError(error);
            }

            @Override
            public void deliver(File data) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Looks up the key in the disk cache again rather than using the delivered
                        // file. If decoding fails, null is delivered as a success.
                        GifDrawable gifDrawable = loadGifFromFile(key);
                        wrapper.deliver(gifDrawable);
                    }
                });
            }
        });
    }

    /**
     * A cached file is delivered at once on the calling thread. Otherwise the file is downloaded,
     * then stored and looked up again on BackgroundExecutor, so the callback gets the File that
     * the disk cache returns, not the temporary download file.
     */
    private void ensureFileDownloaded(final String url, final EmojiCallback<File> callback,
                                      RequestQueue requestQueue) {
        if (isCached(url)) {
            if (null != callback) {
                File file = diskCache.getFile(url);
                callback.deliver(file);
            }
        } else {
            downloadGif(new EmojiCallback<File>() {
                @Override
                public void deliver(final File outputPath) {
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Storing comes before the lookup; if the disk cache does not return a
                            // file for the URL afterwards, an error is delivered instead.
                            storeFile(outputPath, url);
                            final File file = diskCache.getFile(url);
                            if (null == file) {
                                callback.deliverError("no such file for " + url);
                            } else {
                                if (null != callback) {
                                    callback.deliver(file);
                                }
                            }
                        }
                    });
                }

                @Override
                public void deliverError(String error) {
                    if (null != callback) {
                        callback.deliverError(error);
                    }
                }
            }, url, requestQueue);
        }
    }

    /**
     * Width and height 0 let Volley decode at full size. RGB_565 uses 2 bytes per pixel with no
     * alpha channel, so a 200x200 thumbnail takes 80,000 bytes, and saveBitmap later writes it as
     * PNG without transparency.
     */
    private void downloadBitmap(final EmojiCallback<Bitmap> callback, String key,
                                RequestQueue requestQueue) {
        ImageRequest imageRequest = new ImageRequest(key,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(final Bitmap response) {
                        callback.deliver(response);
                    }
                },
                // 不支持缩放
                0, 0, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.exception(TAG, error);
                        Logger.warn(TAG, "failed for get items");
                        callback.deliverError(error.getMessage());
                    }
                });
        requestQueue.add(imageRequest);
    }

    public void preload() {
        // Only the caller that flips the flag from false to true goes on; every other call returns
        // until the flag is reset.
        boolean firstCall = preloadRunning.compareAndSet(false, true);
        if (!firstCall) {
            Logger.info(TAG, "preload started");
            return;
        }
        // The reset is scheduled before any request is sent, so even if every request fails,
        // preload can run again after 3,600,000 ms.
        BackgroundExecutor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                preloadRunning.set(false);
            }
        }, 60 * 60 * 1000);
        final EmojiQuery query = new EmojiQuery();
        // The query path is a localized string resource, so the tag URL depends on the device
        // language.
        query.setQueryPath(GIFMakerApp.getInstance().getString(R.string.durec_current_language));
        // 根据结果进行预加载
        final JsonArrayRequest downLoadTags = new JsonArrayRequest(
                serverUrl + query.getQueryPath(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray data) {
                        // Runs in the Volley response listener. For each tag, getEmojiItems
                        // answers from the item cache or fetches the items, and the listener then
                        // queues that tag's file preload on workHandler.
                        for (EmojiKey currKey : parseTags(data)) {
                            Logger.info(TAG, "preload for tag" + currKey.getKey());
                            final EmojiCallback<List<EmojiSet>> listener = createTagItemsListener(currKey);
                            NetworkEmojiProvider.getInstance().getEmojiItems(currKey, listener);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        // getTags is used as a gate: a failure is ignored, so preload does nothing more until the
        // hourly reset lets it run again.
        getTags(query, new EmojiCallback<List<EmojiKey>>() {
            @Override
            public void deliverError(String error) {

            }

            @Override
            public void deliver(List<EmojiKey> data) {
                Logger.info(TAG, "tag load success,start preload for certain tags");
                // 准备派发请求，开始请求标签图片的预下载
                emojiRequestQueue.add(downLoadTags);
            }
        });
        Logger.info(TAG, "preload start.");
    }

    public void downloadFile(String key, EmojiCallback<File> callback) {
        // Uses the public queue and wraps the callback, so both a cached result and a fresh
        // download reach the caller on the main thread.
        ensureFileDownloaded(key, new MainThreadCallback<File>(callback), requestQueue);
    }

    // 此方法可能会比较耗时 需要在子线程对文件进行加载
    private Bitmap decodeCachedBitmap(String url) {
        // Returns null when the disk cache has no entry; BitmapFactory.decodeFile also returns
        // null for a file it cannot decode.
        File bitmapFile = diskCache.getFile(url);
        if (null == bitmapFile) {
            return null;
        }
        return BitmapFactory.decodeFile(bitmapFile.getPath());
    }

    private boolean isCached(String url) {
        // A URL counts as cached only if the disk cache returns a file for it; there is no
        // freshness check for files.
        return isFileCached(url);
    }

    /**
     * 获取查询对应的标签列表
     *
     * @param emojiQuery 查询参数
     * @param callback   结果的回调
     */
    public void getTags(final EmojiQuery emojiQuery,
                        final EmojiCallback<List<EmojiKey>> callback) {
        // A fresh cache is answered from tagCache or the stored json. Otherwise the network result
        // fills both tagCache and localStore before it is delivered, so the next call within the
        // freshness period skips the network and the parsing.
        final MainThreadCallback<List<EmojiKey>> wrapper = new MainThreadCallback<List<EmojiKey>>(callback);
        if (hasCachedTags(emojiQuery)) {
            final List<EmojiKey> list = loadTagsFromCache(emojiQuery);
            wrapper.deliver(list);
        } else {
            requestTags(new EmojiCallback<JSONArray>() {
                @Override
                public void deliver(final JSONArray data) {
                    List<EmojiKey> result = parseTags(data);
                    tagCache.put(emojiQuery.getQueryPath(), result);
                    cacheTags(data.toString(), emojiQuery);
                    wrapper.deliver(result);
                }

                @Override
                public void deliverError(String error) {
                    wrapper.deliverError(error);
                }
            }, emojiQuery);
        }
    }

    /**
     * 获取标签对应的表情列表
     *
     * @param key      表情标签
     * @param callback 表情列表回调
     */
    public void getEmojiItems(final EmojiKey key,
                              final EmojiCallback<List<EmojiSet>> callback) {
        final MainThreadCallback<List<EmojiSet>> wrapper = new MainThreadCallback<List<EmojiSet>>(callback);
        // 取其中3个作为 最近使用
        List<EmojiSet> recents = loadLocalItems(key);
        // subList returns a view of the first three records, and mergeEmojiItems places those
        // ahead of the server sets.
        if (recents.size() > 3) {
            recents = recents.subList(0, 3);
        }
        // Item data is cached under the tag name, while fetchEmojiItem builds its request from the
        // tag id.
        if (localStore.isFresh(key.getKey())) {
            List<EmojiSet> items = itemCache.get(key.getKey());
            if (null == items) {
                try {
                    items = parseEmojiItems(new JSONArray(localStore.get(key.getKey())));
                    itemCache.put(key.getKey(), items);
                } catch (JSONException e) {
                    Logger.exception(TAG, e);
                    Logger.error(TAG, "failed for get items", e);
                }
            }
            // Stored json that no longer parses gives no server sets, only the recents.
            wrapper.deliver(mergeEmojiItems(recents, items == null ? new ArrayList<EmojiSet>() : items));
        } else {
            final List<EmojiSet> finalRecents = recents;
            fetchEmojiItem(new EmojiCallback<JSONObject>() {
                @Override
                public void deliver(JSONObject response) {
                    try {
                        JSONArray images = response.getJSONArray("rows");
                        List<EmojiSet> resultList = parseEmojiItems(images);
                        // An empty result is not cached, so the next call asks the server again
                        // instead of serving an empty list while it stays fresh.
                        if (resultList.size() > 0) {
                            itemCache.put(key.getKey(), resultList);
                            localStore.put(images.toString(), key.getKey());
                        }
                        List<EmojiSet> merged = mergeEmojiItems(finalRecents, resultList);
                        wrapper.deliver(merged);
                    } catch (JSONException e) {
                        Logger.exception(TAG, e);
                        Logger.log("error on parse json");
                    }
                }

                @Override
                public void deliverError(String error) {
                    wrapper.deliverError(error);
                }
            }, key);
        }
    }

    /**
     * Uses the public queue; the wrapper moves both outcomes onto the main thread.
     */
    public void getBitmap(String url, final EmojiCallback<Bitmap> callback) {
        final MainThreadCallback<Bitmap> wrapper = new MainThreadCallback<Bitmap>(callback);
        loadBitmap(url, wrapper, requestQueue);
    }

    public boolean isFileCached(String url) {
        return null != diskCache.getFile(url);
    }

    /**
     * Passes each result or error on to the wrapped callback inside
     * BackgroundExecutor.runOnMainThread. A null delegate is tolerated, so callers may pass no
     * callback at all.
     */
    private static class MainThreadCallback<T> implements EmojiCallback<T> {
        private final EmojiCallback<T> delegate;

        public MainThreadCallback(EmojiCallback<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public void deliver(final T data) {
            BackgroundExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (null != delegate) {
                        delegate.deliver(data);
                    }
                }
            });
        }


        @Override
        public void deliverError(final String error) {
            BackgroundExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // 获取到了错误
                    if (null != delegate) {
                        delegate.deliverError(error);
                    }
                }
            });
        }
    }
}
