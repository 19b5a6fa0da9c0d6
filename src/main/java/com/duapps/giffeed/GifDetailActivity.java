/*
 * Shows one GIF's detail screen. onCreate reads the picture id, title and size from the launching
 * intent, builds the views, then sends two Volley JSON requests: one for the picture's detail and
 * one for a page of similar pictures. The detail response becomes gifInfo, which drives the
 * header: a still image loads first, then the animated GIF, whose raw bytes are written to a cache
 * file whose path enables sharing. The related response is parsed, may get one ad item spliced in,
 * and is appended to relatedList, which a two-column staggered grid shows with the inflated head
 * view as its header. The play button and lifecycle callbacks toggle playback of the header GIF
 * and the visible grid GIFs, based on CommonUtil.isNetworkAllowed.
 */
package com.duapps.giffeed;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.duapps.giffeed.ad.AdData;
import com.duapps.giffeed.ad.FeedManager;
import com.duapps.giffeed.adapter.GifFeedAdapter;
import com.duapps.giffeed.log.CacheFileUtil;
import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.log.DuLog;
import com.duapps.giffeed.log.RequestManager;
import com.duapps.giffeed.model.AdItem;
import com.duapps.giffeed.model.GifInfo;
import com.duapps.giffeed.share.ShareDialog;
import com.duapps.giffeed.share.ShareTarget;
import com.duapps.giffeed.share.ShareUtils;
import com.duapps.giffeed.stats.ApiUrlBuilder;
import com.duapps.giffeed.stats.FeedPreferences;
import com.duapps.giffeed.stats.GifFeedTracker;
import com.duapps.giffeed.stats.SpaceItemDecoration;
import com.duapps.giffeed.view.CustomNetworkGifImageView;
import com.duapps.giffeed.view.FlowLayout;
import com.duapps.giffeed.view.RoundCornerImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * GIF详情界面
 */
public class GifDetailActivity extends BaseActivity {

    private static final String TAG = GifDetailActivity.class.getSimpleName();
    /**
     * Set only when the detail response arrives, so it is null until then; bindGif, loadGifImage,
     * cacheGifBytes and the share click handlers all read it.
     */
    private GifInfo gifInfo;
    /**
     * Taken from the "pic_id" extra, defaulting to 0, and sent as the picId parameter of both
     * requests.
     */
    private int picId;
    private String title;
    /**
     * Both dimensions come from intent extras and are 0 when absent; only adjustGifSize uses them,
     * to size the header before the detail arrives.
     */
    private int imageWidth;
    private int imageHeight;

    private View headView;
    private CustomNetworkGifImageView gifView;
    private RecyclerView recyclerView;
    /**
     * Kept as a field so updateVisiblePositions can query the first and last visible positions of
     * each span.
     */
    private StaggeredGridLayoutManager layoutManager;
    private GifFeedAdapter relatedAdapter;
    private ProgressBar progressBar;

    private Handler handler;

    /**
     * Handle of the still-image request, kept so onDestroy can cancel it.
     */
    private ImageLoader.ImageContainer imageRequest;

    /**
     * Sent as the pageNumber parameter; nothing here changes it, so only page 0 is requested.
     */
    private int pageNumber = 0;
    /**
     * Backing list shared with relatedAdapter; each related response is appended here before the
     * adapter is told its whole data set changed.
     */
    private List<GifInfo> relatedList = new ArrayList<>();
    // 默认列表可见起始位置
    private int firstVisiblePosition = -1;
    // 默认列表可见结束位置
    private int lastVisiblePosition = -1;

    /**
     * Stays empty until the GIF bytes are on disk; the share buttons and the share dialog do
     * nothing while it is empty or null.
     */
    private String shareImagePath = "";
    private ImageView defaultImageView;
    private LinearLayout shareLayout;
    private FlowLayout tagsLayout;
    private View relatedLayout;
    private ImageView playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_layout);
        picId = getIntent().getIntExtra("pic_id", 0);
        title = getIntent().getStringExtra("title");
        imageWidth = getIntent().getIntExtra("image_width", 0);
        imageHeight = getIntent().getIntExtra("image_height", 0);
        // Created on the UI thread; it runs the simulated progress ticks.
        handler = new Handler();

        initViews();
    }

    private void initViews() {
        // Order matters: initRelatedList must create relatedAdapter before initHeadView hands it
        // the header, and initHeadView must find shareLayout, tagsLayout, gifView and
        // relatedLayout before initShareButtons and the two request callbacks use them.
        initTitle();
        initPlayButton();
        initCloseButton();
        initRelatedList();
        initHeadView();
        initShareButtons();
        requestDetail();
        requestRelated();
    }

    /**
     * Scales the header to the screen width while keeping the aspect ratio, for example 400x300 on
     * a 1080-pixel-wide screen gives 1080x810. Multiplying before dividing keeps integer
     * precision. A zero dimension skips resizing, which also avoids dividing by zero.
     */
    private void adjustGifSize() {
        if (imageWidth == 0 || imageHeight == 0)
            return;
        int screenWidth = CommonUtil.getScreenWidth(this);
        int screenHeight = imageHeight * screenWidth / imageWidth;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        gifView.setLayoutParams(params);
    }

    private void initHeadView() {
        // Inflated without a parent; the adapter, not this method, places the header inside the
        // grid.
        headView = LayoutInflater.from(this).inflate(R.layout.activity_detail_head_layout, null, false);
        gifView = (CustomNetworkGifImageView) headView.findViewById(R.id.gif_view);
        defaultImageView = (ImageView) headView.findViewById(R.id.default_image);
        adjustGifSize();
        shareLayout = (LinearLayout) headView.findViewById(R.id.share_layout);
        tagsLayout = (FlowLayout) headView.findViewById(R.id.tags_layout);
        progressBar = (ProgressBar) headView.findViewById(R.id.progress_bar);
        relatedLayout = headView.findViewById(R.id.ll_related);
        relatedAdapter.setHeaderView(headView);
    }

    private void initTitle() {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(CommonUtil.toUpper(title));
    }

    private void initCloseButton() {
        // Tapping this area closes the screen.
        View likeRect = findViewById(R.id.ll_clickRect);
        likeRect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initRelatedList() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        relatedAdapter = new GifFeedAdapter(this, relatedList, "related");
        recyclerView.setAdapter(relatedAdapter);
        // Two columns laid out vertically; the scroll listener keeps the visible range fields
        // current.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(2, 4, true));
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.addOnScrollListener(new RelatedScrollListener());
    }

    private void initPlayButton() {
        playButton = (ImageView) findViewById(R.id.iv_play_btn);
        // The initial icon shows stop when playback is allowed and play otherwise.
        boolean isAutoPlay = CommonUtil.isNetworkAllowed();
        playButton.setVisibility(View.VISIBLE);
        playButton.setImageResource(isAutoPlay ? R.drawable.stop : R.drawable.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click re-reads CommonUtil.isNetworkAllowed to choose a branch. The stop
                // branch saves state 0, stops the visible grid GIFs, pauses the header and reports
                // a stop; the other branch mirrors it with state 1.
                if (CommonUtil.isNetworkAllowed()) { // 点击停止播放
                    FeedPreferences.setAutoPlayState(0);
                    stopPlayback();
                    gifView.pauseGif();
                    playButton.setImageResource(R.drawable.play);
                    GifFeedTracker.reportGifStop(GifDetailActivity.this);
                } else {
                    FeedPreferences.setAutoPlayState(1);
                    startPlayback();
                    gifView.resumeGif();
                    playButton.setImageResource(R.drawable.stop);
                    GifFeedTracker.reportGifPlay(GifDetailActivity.this);
                }
            }
        });
    }

    /**
     * The full, unfiltered target list, kept for the "more" dialog, while only a filtered prefix
     * gets its own buttons.
     */
    private List<ShareTarget> shareTargets;

    private void initShareButtons() {
        shareTargets = ShareUtils.queryShareTargets(this);
        final int width = getResources().getDimensionPixelOffset(R.dimen.share_btn_size);
        int shareBtnSpan = getResources().getDimensionPixelOffset(R.dimen.share_btn_span);
        List<ShareTarget> targets = ShareUtils.filterTargets(shareTargets);
        // At most four direct buttons, so 6 filtered targets give 4 buttons and 2 give 2; one
        // "more" button is always added after them, for at most five in total.
        int minCount = Math.min(targets.size(), 4);
        for (int i = 0; i < minCount; i++) {
            final ShareTarget shareTarget = targets.get(i);
            RoundCornerImageView shareBtn = new RoundCornerImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
            lp.setMargins(0, 0, shareBtnSpan, 0);
            shareBtn.setLayoutParams(lp);
            shareBtn.setClickable(true);
            shareBtn.setRectRadius(100f);
            shareBtn.setScaleType(ImageView.ScaleType.FIT_XY);
            // Icons are set only for these four package names; any other target leaves the button
            // without an image.
            switch (shareTarget.packageName) {
                case "com.facebook.katana":
                    shareBtn.setImageResource(R.drawable.share_fb_selector);
                    break;
                case "com.twitter.android":
                    shareBtn.setImageResource(R.drawable.share_twitter_selector);
                    break;
                case "com.facebook.orca":
                    shareBtn.setImageResource(R.drawable.share_message_selector);
                    break;
                case "com.whatsapp":
                    shareBtn.setImageResource(R.drawable.share_whatsapp_selector);
                    break;
            }
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sharing needs the cached file, so a click before caching finishes does
                    // nothing and reports nothing.
                    if (!TextUtils.isEmpty(shareImagePath)) {
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(shareImagePath);
                        ShareUtils.shareToTarget(GifDetailActivity.this, shareTarget, paths);
                        GifFeedTracker.reportShareClick(GifDetailActivity.this, gifInfo.getId(), shareTarget.packageName);
                    }
                }
            });

            shareLayout.addView(shareBtn);
        }

        // The trailing "more" button opens the dialog; unlike the direct buttons it gets no right
        // margin and no scale type.
        RoundCornerImageView shareBtn = new RoundCornerImageView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        shareBtn.setRectRadius(100f);
        shareBtn.setImageResource(R.drawable.share_more_selector);
        shareBtn.setLayoutParams(lp);
        shareBtn.setClickable(true);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog();
            }
        });
        shareLayout.addView(shareBtn);
    }

    /**
     * Does nothing until the GIF is cached. Otherwise it opens the dialog with the full target
     * list and reports the chosen package, while cancelling reports nothing.
     */
    private void showShareDialog() {
        if (!TextUtils.isEmpty(shareImagePath)) {
            ShareDialog dialog = new ShareDialog(this);
            dialog.showForPath(shareTargets, shareImagePath, new ShareDialog.ShareListener() {
                @Override
                public void onShare(String packageName) {
                    GifFeedTracker.reportShareClick(GifDetailActivity.this, gifInfo.getId(), packageName);
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.show();
        }
    }

    /**
     * Only onScrolled does work: it refreshes firstVisiblePosition and lastVisiblePosition after
     * every scroll.
     */
    class RelatedScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            //获取可见的第一个和最后一个位置.
            updateVisiblePositions();
        }
    }

    /**
     * Builds the "/getPicDetail.do" URL with picId and locale; a null body makes Volley send a
     * GET. Errors are only logged, so the header keeps its default image and no tags appear.
     */
    private void requestDetail() {
        ApiUrlBuilder builder = new ApiUrlBuilder();
        builder.initPath("/getPicDetail.do");
        builder.appendParam("picId", "" + picId);
        builder.appendParam("locale", CommonUtil.getLocaleString(getApplicationContext()));
        String url = builder.build();
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DuLog.debug(TAG, "onResponse" + response.toString());
                onGifDetailLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DuLog.debug(TAG, "onErrorResponse:" + error.getMessage());
            }
        });
        RequestManager.addRequest(getApplicationContext(), request);
    }

    /**
     * Requests similar pictures for the current page with a fixed page size of 19; errors are only
     * logged, leaving the related section hidden.
     */
    private void requestRelated() {
        ApiUrlBuilder builder = new ApiUrlBuilder();
        builder.initPath("/listSimilars.do");
        builder.appendParam("picId", "" + picId);
        builder.appendParam("locale", CommonUtil.getLocaleString(getApplicationContext()));
        builder.appendParam("pageNumber", "" + pageNumber);
        builder.appendParam("pageSize", "19");
        String url = builder.build();
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DuLog.debug(TAG, "relate onResponse" + response.toString());
                onRelatedLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DuLog.debug(TAG, "relate onErrorResponse:" + error.getMessage());
            }
        });
        RequestManager.addRequest(getApplicationContext(), request);
    }

    /**
     * The whole response object is parsed into gifInfo, which bindGif and addTagViews then read.
     */
    private void onGifDetailLoaded(JSONObject result) {
        if (result == null)
            return;
        gifInfo = new GifInfo(result);
        bindGif();
        addTagViews();
    }

    /**
     * Hides the tag area when there are no tags. Otherwise each tag becomes an inflated,
     * upper-cased label with 5dp side margins converted to pixels, and tapping it opens that tag's
     * list.
     */
    private void addTagViews() {
        List<GifInfo.TagItem> tags = gifInfo.getTags();
        if (tags == null || tags.isEmpty()) {
            tagsLayout.setVisibility(View.GONE);
            return;
        }
        for (final GifInfo.TagItem tag : tags) {
            TextView tagView = (TextView) LayoutInflater.from(this).inflate(R.layout.detail_tag_layout, null);
            tagView.setText(CommonUtil.toUpper(tag.name));
            ViewGroup.MarginLayoutParams lp = tagsLayout.createDefaultMarginParams();
            lp.setMargins(CommonUtil.dpToPx(this, 5.0f), 0, CommonUtil.dpToPx(this, 5.0f), 0);
            tagView.setClickable(true);
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTag(tag);
                }
            });
            tagsLayout.addView(tagView, lp);
        }
        tagsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The receiving screen gets the tag id, the tag name and "details" as its source.
     */
    private void openTag(GifInfo.TagItem tag) {
        Intent intent = new Intent(this, GifTagListActivity.class);
        intent.putExtra("tag_id", tag.id);
        intent.putExtra("tag_name", tag.name);
        intent.putExtra("from", "details");
        startActivity(intent);
    }

    /**
     * The "pics" array is parsed, then insertAd may splice an ad into the same list in place
     * before it is appended. The related section becomes visible once the list is non-empty and is
     * never hidden again here.
     */
    private void onRelatedLoaded(JSONObject result) {
        if (result == null)
            return;
        List<GifInfo> listPart = parseGifList(result.optJSONArray("pics"));
        insertAd(listPart, result.optJSONArray("adblocks"));
        relatedList.addAll(listPart);
        if (!relatedList.isEmpty())
            relatedLayout.setVisibility(View.VISIBLE);
        relatedAdapter.notifyDataSetChanged();
    }

    private List<GifInfo> insertAd(List<GifInfo> listPart, JSONArray idxArray) {
        if (idxArray == null)
            return listPart;
        try {
            // Only the first index in "adblocks" is used, so at most one ad goes in per response.
            // It also needs an ad and a non-empty list.
            int idx = idxArray.getInt(0);
            AdData adData = FeedManager.getInstance().getAd();
            Log.i("GifFeedTestAd", "try to insert ad to list" + "ad==null" + (adData == null));
            if (adData != null && !listPart.isEmpty()) {
                Log.i("GifFeedTestAd", "insert ad to list" + "position:" + idx + ",list size:" + listPart.size());
                // An index past the end is clamped: with 19 items, idx 3 puts the ad at position 3
                // and shifts the rest down, while idx 25 appends it at position 19. An empty or
                // non-numeric "adblocks" makes getInt throw a JSONException, which is caught, and
                // the list is left unchanged.
                if (idx <= listPart.size()) {
                    listPart.add(idx, new AdItem(adData));
                } else {
                    listPart.add(listPart.size(), new AdItem(adData));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listPart;
    }

    /**
     * A null or empty array yields a new empty list. Elements that fail to read as objects are
     * logged and skipped, and the rest keep their order.
     */
    private List<GifInfo> parseGifList(JSONArray jsonArray) {
        List<GifInfo> gifInfoList = new ArrayList<GifInfo>();
        if (jsonArray == null || jsonArray.length() <= 0)
            return gifInfoList;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                GifInfo gifInfo = new GifInfo(object);
                gifInfoList.add(gifInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return gifInfoList;
    }

    /**
     * Resizes the header from the server's width and height, overriding the intent-based size; for
     * example 480x270 on a 1080-pixel-wide screen gives 1080x607 after integer division. The still
     * image is fetched first so something shows before the larger GIF arrives.
     */
    private void bindGif() {
        int width = gifInfo.getWidth();
        int height = gifInfo.getHeight();
        int screenWidth = CommonUtil.getScreenWidth(this);
        int screenHeight = height * screenWidth / width;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        gifView.setLayoutParams(params);
        gifView.setBackgroundColor(getResources().getColor(R.color.default_image_color));
        final long startTime = System.currentTimeMillis();
        imageRequest = RequestManager.getImageLoader(this).get(gifInfo.getStillPath(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can call back with no bitmap while a request is still
                // running, so those calls are ignored and the real bitmap is handled on a later
                // call.
                if (response == null || response.getBitmap() == null) {
                    return;
                }
                gifView.setImageBitmap(response.getBitmap());
                defaultImageView.setVisibility(View.GONE);
                // Progress starts only after the still image is shown. The error path goes
                // straight to loading the GIF, so the bar stays hidden there.
                startProgress();
                loadGifImage();
                long loadTime = System.currentTimeMillis() - startTime;
                // Reports the milliseconds from the request to showing the still image.
                GifFeedTracker.reportStaticLoadTime(getApplicationContext(), loadTime);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                loadGifImage();
            }
        });
    }

    /**
     * Loads the animated GIF over the header. Both observer callbacks hide the placeholder and
     * finish the progress bar, but only onBytesLoaded passes the raw bytes on for caching and
     * sharing.
     */
    private void loadGifImage() {
        String path = gifInfo.getPath();
        gifView.setIsLargeGifPic(true);
        gifView.setResponseObserver(new CustomNetworkGifImageView.ResponseObserver() {
            @Override
            public void onFinished() {
                defaultImageView.setVisibility(View.GONE);
                hideProgress();
            }

            @Override
            public void onBytesLoaded(byte[] bytes) {
                defaultImageView.setVisibility(View.GONE);
                hideProgress();
                cacheGifBytes(bytes);
            }
        });
        gifView.loadGifUrl(path, RequestManager.getCachedImageLoader(getApplicationContext()));
    }

    /**
     * Uses one cache file per GIF id. A non-empty existing file is reused at once. Otherwise the
     * bytes are written on a background thread, and the path is set back on the UI thread; on an
     * IOException the path becomes null, which keeps sharing off.
     */
    private void cacheGifBytes(final byte[] gifBytes) {
        final File cacheFile = CacheFileUtil.getGifFile(getApplicationContext(), gifInfo.getId());
        if (cacheFile.length() > 0) {
            shareImagePath = cacheFile.getAbsolutePath();
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        FileOutputStream fos = new FileOutputStream(cacheFile);
                        try {
                            fos.write(gifBytes);
                        } finally {
                            fos.close();
                        }
                        return cacheFile.getAbsolutePath();
                    } catch (IOException e) {
                        DuLog.error(TAG, e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String path) {
                    super.onPostExecute(path);
                    shareImagePath = path;
                }
            }.execute();
        }
    }

    /**
     * Starts at 3 per tick and drops to 1 once progress reaches 80; nothing resets it.
     */
    private int progressStep = 3;

    private void startProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // The first tick runs 1.2 seconds after the still image appears.
        handler.postDelayed(progressRunnable, 1200);
    }

    /**
     * Returns early when the bar is missing or not visible, as on the path where the still image
     * failed. Otherwise it jumps to 100, fades out over 800 ms and hides the bar when the fade
     * ends.
     */
    private void hideProgress() {
        if (progressBar == null || progressBar.getVisibility() != View.VISIBLE)
            return;
        progressBar.setProgress(100);
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(800);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressBar.startAnimation(alpha);
        // Removes every pending message on this handler, which stops the progress ticks.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Simulated progress: one tick per second adds 3 (0, 3, ... 78, 81) and then 1 after reaching
     * 80 (82, 83 ...); ProgressBar clamps values above its maximum. Each tick reposts itself until
     * hideProgress or onDestroy clears the handler.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int progress = progressBar.getProgress();
            if (progress >= 80) {
                progressStep = 1;
            }
            progress += progressStep;
            progressBar.setProgress(progress);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the header from the adapter, cancels a still-image request that may be pending
        // and drops pending progress ticks, so no callback touches this screen after it is
        // destroyed.
        if (relatedAdapter != null) {
            relatedAdapter.clearHeader();
        }
        if (imageRequest != null) {
            imageRequest.cancelRequest();
            imageRequest = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected String getFeedSource() {
        // Source label handed to the base class.
        return "detail";
    }

    /**
     * The staggered grid reports positions per span, so the smallest first position and the
     * largest last position bound the visible range; for example, firsts [2,3] and lasts [9,8]
     * give 2 to 9.
     */
    private void updateVisiblePositions() {
        final int[] firstPosition = new int[layoutManager.getSpanCount()];
        final int[] lastPosition = new int[layoutManager.getSpanCount()];
        layoutManager.findFirstVisibleItemPositions(firstPosition);
        layoutManager.findLastVisibleItemPositions(lastPosition);
        firstVisiblePosition = CommonUtil.minOf(firstPosition);
        lastVisiblePosition = CommonUtil.maxOf(lastPosition);
        DuLog.info(TAG, "updateVisiblePositionfirstPosition:" + firstVisiblePosition + "lastPosition:" + lastVisiblePosition);
    }

    /**
     * Stops GIF drawables in the visible grid range. Holders that are missing or not GifViewHolder
     * are skipped, as are drawables that are not GifDrawable. The header GIF is not touched here;
     * the play button handles it separately. The adapter guard covers calls made before
     * initRelatedList.
     */
    @Override
    public void stopPlayback() {
        DuLog.info(TAG, "stop play gif");
        if (relatedAdapter == null)
            return;
        updateVisiblePositions();

        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (!(holder instanceof GifFeedAdapter.GifViewHolder)) {
                continue;
            }
            final GifFeedAdapter.GifViewHolder gHolder = (GifFeedAdapter.GifViewHolder) holder;
            final Drawable gifImageDrawable = gHolder.gifView.getDrawable();
            if (gifImageDrawable != null && gifImageDrawable instanceof GifDrawable) {
                DuLog.info(TAG, "gif drawable stop");
                ((GifDrawable) gifImageDrawable).stop();
            }
        }
    }

    /**
     * Mirror of stopPlayback that restarts the visible GifDrawables.
     */
    @Override
    public void startPlayback() {
        DuLog.info(TAG, "start play gif");
        if (relatedAdapter == null)
            return;
        updateVisiblePositions();

        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (!(holder instanceof GifFeedAdapter.GifViewHolder)) {
                continue;
            }
            final GifFeedAdapter.GifViewHolder gHolder = (GifFeedAdapter.GifViewHolder) holder;
            final Drawable gifImageDrawable = gHolder.gifView.getDrawable();
            if (gifImageDrawable != null && gifImageDrawable instanceof GifDrawable) {
                DuLog.info(TAG, "gif drawable start");
                ((GifDrawable) gifImageDrawable).start();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, then starts a fresh instance with it and finishes this one,
        // so the new instance rebuilds itself from the new extras in onCreate.
        setIntent(intent);
        relaunch(intent);
    }

    private void relaunch(Intent intent) {
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gifView != null) {
            // Pauses the header GIF whenever the screen leaves the foreground.
            gifView.pauseGif();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the button icon and the header GIF with the current allowance, since it may
        // have changed while the screen was paused.
        boolean isAllowed = CommonUtil.isNetworkAllowed();
        playButton.setImageResource(isAllowed ? R.drawable.stop : R.drawable.play);
        if (gifView != null) {
            if (isAllowed) {
                gifView.resumeGif();
            } else {
                gifView.pauseGif();
            }
        }
    }
}
