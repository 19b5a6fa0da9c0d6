/*
 * Shows a full-width floating strip of GIF suggestions for a target app. When one is tapped, it
 * downloads the GIF and hands it to the keyboard manager while a full-screen cover window waits.
 * showEmojis first installs a six-slot placeholder adapter and asks NetworkEmojiProvider for sets
 * matching the key; when at least five arrive, it swaps in EmojiAdapter through the background
 * executor, and otherwise it dismisses. Each view holder loads a thumbnail bitmap and then the
 * medium GIF, and the first successful load starts a shared five-second auto-close countdown that
 * later loads and scrolls restart. The session fields startTime, shownKey, scrolled and
 * selectionMade are reset in showEmojis and read by dismiss and the adapters for reporting.
 */
package com.duapps.gifmaker.autoemoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.daldato.sdk.core.util.FileUtils;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.cache.KeyboardReporter;
import com.duapps.gifmaker.autoemoji.manager.GeneralGIFKeyboardAppManager;
import com.duapps.gifmaker.autoemoji.manager.ResultCallback;
import com.duapps.gifmaker.autoemoji.model.EmojiItem;
import com.duapps.gifmaker.autoemoji.model.EmojiKey;
import com.duapps.gifmaker.autoemoji.model.EmojiSet;
import com.duapps.gifmaker.autoemoji.usage.EmojiCallback;
import com.duapps.gifmaker.autoemoji.usage.EmojiUsageStatisticManager;
import com.duapps.gifmaker.autoemoji.emojiprovider.NetworkEmojiProvider;
import com.duapps.gifmaker.autoemoji.view.WaitingAnimationView;
import com.duapps.gifmaker.util.CancelableCountdown;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.NetworkUtils;
import com.duapps.gifmaker.util.ViewUtils;
import com.duapps.screen.recorder.main.recorder.floatwindow.ScreenUtils;
import com.duapps.screen.recorder.ui.FloatingWindow;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.DeviceUtils;
import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * getInstance creates a single instance bound to the application; the one CoverWindow made in the
 * constructor is reused for every send.
 */
public class EmojiFloatWindow extends FloatingWindow {
    private RecyclerView recyclerView;
    private CoverWindow coverWindow;
    /**
     * Package of the app the GIFs are for; set by each showEmojis call and passed to reports, the
     * cover background choice and sendFile.
     */
    private String targetPackage;
    /**
     * Last list delivered by the provider, kept so dismiss can report the tag items when the user
     * scrolled without choosing.
     */
    private List<EmojiSet> emojis;

    public EmojiFloatWindow(Context context) {
        super(context);
        coverWindow = new CoverWindow(context);
        View contentView = createContentView(context);
        setContent(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(context.getResources().getDimensionPixelSize(R.dimen.dugif_auto_emoji_float_window_height));

        // itemHeight is static, so each construction overwrites the value shared by both adapters
        // and every view holder.
        itemHeight = context.getResources().getDimensionPixelSize(R.dimen.dugif_auto_emoji_height);
    }

    private View createContentView(final Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.autoemoji_float_window, null);
        RecyclerView list = (RecyclerView) contentView.findViewById(R.id.emoji_list);
        // Dragging marks the session as scrolled, reaching idle reports a slide, and any scroll
        // movement restarts the auto-close countdown so the strip stays up while the user browses.
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (RecyclerView.SCROLL_STATE_SETTLING == newState) {
                    Logger.log("FloatingWindow", "SCROLL_STATE_SETTLING");
                }
                if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                    Logger.log("FloatingWindow", "SCROLL_STATE_DRAGGING");
                    scrolled = true;
                }
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    Logger.log("FloatingWindow", "SCROLL_STATE_IDLE");
                    KeyboardReporter.reportGifSlide();
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                if (autoCloseTimer != null) {
                    autoCloseTimer.restart();
                }
            }
        });
        // Horizontal list, so items are laid out left to right in one row of height itemHeight.
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView = list;
        // Starts with the placeholder adapter; showEmojis sets it again because dismiss clears the
        // adapter.
        recyclerView.setAdapter(adapter);
        return contentView;
    }

    private static EmojiFloatWindow instance;

    /**
     * Created on the first call with the application instance as context; later calls return the
     * same window.
     */
    public static EmojiFloatWindow getInstance() {
        if (instance == null) {
            synchronized (EmojiFloatWindow.class) {
                if (instance == null) {
                    Logger.log("FloatingWindow", "window initialized");
                    instance = new EmojiFloatWindow(GIFMakerApp.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Dismissal is posted through BackgroundExecutor instead of running on the caller's thread;
     * provider and send callbacks use this to close windows.
     */
    public static void dismissWindow(final FloatingWindow window) {
        if (window != null) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    window.dismiss();
                }
            });
        }
    }

    /**
     * Colours the text before the first occurrence of the dash string with the primary colour; if
     * the dash is absent the plain string is returned. For example, a dash found at index 4
     * colours characters 0 to 3.
     */
    private CharSequence buildHint() {
        String hint = context.getString(R.string.dugif_gifkeyboard_first_pop_hint);
        CharSequence title = hint;
        int dashIndex = hint.indexOf(context.getString(R.string.dugif_dash));
        if (dashIndex != -1) {
            SpannableStringBuilder builder = new SpannableStringBuilder(title);
            ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.dugif_colorPrimary_normal));
            builder.setSpan(span, 0, dashIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            title = builder;
        }
        return title;
    }

    /**
     * Resets the session fields, shows placeholders, then requests sets for the key; it does not
     * call show itself.
     */
    public void showEmojis(String targetPackage, final EmojiKey key) {
        this.targetPackage = targetPackage;
        shownKey = key;
        startTime = System.currentTimeMillis();
        scrolled = false;
        selectionMade = false;

        recyclerView.setVisibility(View.VISIBLE);
        // Reinstalls the placeholder adapter because dismiss set the adapter to null.
        recyclerView.setAdapter(adapter);

        Logger.log("FloatingWindow", "net req start");
        NetworkEmojiProvider.getInstance().getEmojiItems(key, new EmojiCallback<List<EmojiSet>>() {
            @Override
            public void deliverError(String error) {
                // Any provider error closes the strip without showing results.
                dismissWindow(EmojiFloatWindow.this);
            }

            @Override
            public void deliver(final List<EmojiSet> emojis) {
                Logger.log("FloatingWindow", "net req success");
                // Stored before the post, so dismiss can report the list even if it is never
                // shown.
                EmojiFloatWindow.this.emojis = emojis;
                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fewer than five sets close the window instead of showing a short strip:
                        // four results dismiss, while five or more replace the placeholders.
                        if (emojis.size() >= 5) {
                            recyclerView.setAdapter(new EmojiAdapter(emojis, coverWindow));
                        } else {
                            dismiss();
                        }
                    }
                });
            }
        });
    }

    private GuidancePopup guidancePopup;

    @Override
    public void show() {
        super.show();

        // The flag is set before the popup is posted, so only the first show ever attempts the
        // guidance popup, even if that attempt never appears.
        if (!AppSettings.isFlagSet("keyboard_guide_shown")) {
            AppSettings.setFlagTrue("keyboard_guide_shown");
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    guidancePopup = new GuidancePopup(context);
                    guidancePopup.setX(0);
                    int screenHeight = ScreenUtils.getScreenHeight(GIFMakerApp.getInstance());
                    // With bottom gravity, the popup's y is screen height minus this window's
                    // layoutParams.y; for example, a 1920 px screen and y of 1200 give 720.
                    guidancePopup.setY(screenHeight - layoutParams.y);
                    guidancePopup.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    guidancePopup.setHint(buildHint());
                    guidancePopup.show();
                }
            });
        }
    }

    /**
     * Time showEmojis was called; the adapter reports the delay from here until every fitting item
     * has loaded.
     */
    private long startTime;
    private EmojiKey shownKey;
    /**
     * Set when the user drags the list; dismiss uses it to decide on the tag-items report.
     */
    private boolean scrolled;
    /**
     * Set by a tap on an item so the dismiss that follows skips the tag-items report.
     */
    private boolean selectionMade;

    @Override
    public void dismiss() {
        super.dismiss();

        // Reports the shown tag items only for a session the user dragged through without tapping;
        // scrolled is cleared so a second dismiss does not report again.
        if (scrolled && !selectionMade) {
            KeyboardReporter.reportTagItems(shownKey, emojis);
            scrolled = false;
        }

        // Clearing the adapter drops the loaded views; showEmojis puts the placeholders back.
        recyclerView.setAdapter(null);
        if (guidancePopup != null) {
            guidancePopup.dismiss();
        }
        // Nulled so the next successful load starts a fresh countdown instead of restarting a
        // cancelled one.
        if (autoCloseTimer != null) {
            autoCloseTimer.cancel();
            autoCloseTimer = null;
        }
    }

    @Override
    protected String getTag() {
        return "自动 GIF 弹框";
    }

    /**
     * Five-second countdown created lazily by the first loaded image; when it runs out it
     * dismisses this window, and loads and scrolls restart it.
     */
    CancelableCountdown autoCloseTimer;

    /**
     * Per-item load outcome passed from view holders up to the adapter.
     */
    interface Callback {
        void onSuccess();

        void onError(String reason);
    }

    private static int itemHeight;

    /**
     * Placeholder adapter with six fixed, empty cells, each 1.78 times as wide as it is tall; an
     * item height of 100 px gives 178 by 100 cells.
     */
    private RecyclerView.Adapter<FakeLoadingViewHolder> adapter = new RecyclerView.Adapter<FakeLoadingViewHolder>() {
        @Override
        public FakeLoadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.auto_emoji_fake_loading_list_item, parent, false);
            ViewUtils.setSize(view, (int) (itemHeight * 1.78), itemHeight);
            return new FakeLoadingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FakeLoadingViewHolder holder, int pos) {

        }

        @Override
        public int getItemCount() {
            return 6;
        }
    };

    private class FakeLoadingViewHolder extends RecyclerView.ViewHolder {
        public FakeLoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows every delivered set but times only those that fit across the screen. selected has one
     * slot per fitting item, and once all of them have loaded both thumbnail and GIF, the time
     * since showEmojis is reported.
     */
    private class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {
        private int visibleCount = 0;
        private List<EmojiSet> emojis;
        private final char[] selected;
        private CoverWindow coverWindow;

        public EmojiAdapter(List<EmojiSet> emojis, CoverWindow coverWindow) {
            this.emojis = emojis;
            this.coverWindow = coverWindow;
            visibleCount = countFitting(emojis);
            selected = new char[visibleCount];
        }

        /**
         * Scales each large item to itemHeight, adds both side margins, and counts items until the
         * running width passes the real display width. For example, with itemHeight 100, a margin
         * of 8 (16 for both sides) and a 1080 px screen, a 200 by 100 item is 216 wide; five such
         * items total exactly 1080 and fit, and the sixth makes 1296 and stops the count at 5.
         */
        private int countFitting(List<EmojiSet> emojis) {
            int count = 0;
            float expectedHeight = itemHeight;
            Context context = GIFMakerApp.getInstance();
            Resources resources = context.getResources();
            int dimensionPixelOffset = resources.getDimensionPixelOffset(R.dimen.dugif_gif_keyboard_selection_item_margin_side);
            dimensionPixelOffset *= 2;
            Point realDisplaySize = DeviceUtils.getRealDisplaySize(context);
            int screenWidth = realDisplaySize.x;
            int totalWidth = 0;
            for (EmojiSet emojiSet : emojis) {
                EmojiItem large = emojiSet.getLarge();
                float v = expectedHeight / large.getHeight();
                // Each width is truncated to int before being added, so the total can fall
                // slightly below the true scaled width.
                int width = (int) (large.getWidth() * v + dimensionPixelOffset);

                totalWidth += width;
                if (totalWidth > screenWidth) {
                    break;
                }
                count++;
            }
            if (count == emojis.size()) {
                count = emojis.size();
            }
            return count;
        }

        @Override
        public int getItemCount() {
            return emojis.size();
        }

        @Override
        public EmojiViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.auto_emoji_list_item, parent, false);
            return new EmojiViewHolder(view, coverWindow);
        }

        /**
         * True when every slot holds 1; an empty array counts as all selected.
         */
        private boolean allSelected(char[] selected) {
            for (char each : selected) {
                if (each != 1) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onBindViewHolder(final EmojiViewHolder vh, final int pos) {
            vh.bind(emojis.get(pos), pos, new Callback() {
                @Override
                public void onSuccess() {
                    // Only positions below the fitting count record success; later items load
                    // normally but do not affect the timing report.
                    if (pos < selected.length) {
                        selected[pos] = 1;
                        if (allSelected(selected)) {
                            long currentTimeMillis = System.currentTimeMillis();
                            KeyboardReporter.reportGifTime(currentTimeMillis - startTime);
                        }
                    }
                }

                @Override
                public void onError(String reason) {

                }
            });
        }
    }


    /**
     * Holds one cell. The image view's tag stores the path of the latest request, so replies for
     * an older path are dropped when the cell is reused.
     */
    class EmojiViewHolder extends RecyclerView.ViewHolder {
        final GifImageView imageView;
        private final ProgressBar loadingBar;
        private CoverWindow coverWindow;
        private final View failedView;

        public EmojiViewHolder(View itemView, CoverWindow coverWindow) {
            super(itemView);
            imageView = (GifImageView) itemView.findViewById(R.id.emoji_iv);
            loadingBar = (ProgressBar) itemView.findViewById(R.id.loading);
            this.coverWindow = coverWindow;
            failedView = itemView.findViewById(R.id.load_failed);
            // Tapping the failed placeholder only shows a toast; it does not retry the load.
            failedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastHelper.showToast(R.string.dugif_load_gif_failed);
                }
            });
        }

        /**
         * Tapping is enabled only once real content is shown; the loading and failed states turn
         * clicks off.
         */
        private void showImage(Drawable image) {
            imageView.setClickable(true);
            imageView.setImageDrawable(image);
            loadingBar.setVisibility(View.INVISIBLE);
            failedView.setVisibility(View.INVISIBLE);
        }

        /**
         * Records usage, downloads the medium file, copies it into the permanent directory with a
         * .gif suffix, then asks the manager to send it to targetPackage. The download error, copy
         * error, send error and send finish paths each close the cover.
         */
        private void shareEmoji(final EmojiSet emojiSet) {

            final long beginTime = System.currentTimeMillis();
            EmojiUsageStatisticManager.getInstance().recordUsage(emojiSet, shownKey);
            NetworkEmojiProvider.getInstance().downloadFile(emojiSet.getMedium().getPath(), new EmojiCallback<File>() {
                @Override
                public void deliver(File response) {
                    // When the cover is no longer showing, the downloaded file is left unused and
                    // nothing is sent.
                    if (coverWindow.isShowing()) {
                        File dir = new File(FileUtil.getPermanentDir());
                        // A downloaded file named abc becomes abc.gif in the permanent directory.
                        File target = new File(dir, response.getName() + ".gif");
                        try {
                            FileUtils.copyFile(response, target);
                        } catch (IOException e) {
                            Logger.logException("FloatingWindow", e);
                            Logger.logMessage("copy file error");
                            // A failed copy closes the cover without attempting a send.
                            dismissWindow(coverWindow);
                            return;
                        }
                        final String finalPath = target.getAbsolutePath();
                        GeneralGIFKeyboardAppManager.getInstance().sendFile(targetPackage, finalPath, new ResultCallback() {
                            @Override
                            public void onStarted() {
                                // This only marks the start of sending; the cover stays open until
                                // onError or onFinished.
                                Logger.log("FloatingWindow", "start send");
                            }

                            @Override
                            public void onError(String reason) {
                                Logger.log("FloatingWindow", "failed !" + reason);
                                KeyboardReporter.reportSendFail(targetPackage, reason);
                                // Elapsed time is measured from when shareEmoji began, so it
                                // covers both download and send.
                                KeyboardReporter.reportSend("failed", reason, targetPackage, System.currentTimeMillis() - beginTime);
                                dismissWindow(coverWindow);
                            }

                            @Override
                            public void onFinished() {
                                // onFinished is the path that reports a successful send and closes
                                // the cover.
                                Logger.log("FloatingWindow", "send success!");
                                KeyboardReporter.reportSend("success", "success", targetPackage, System.currentTimeMillis() - beginTime);
                                dismissWindow(coverWindow);
                            }
                        });
                    }
                }

                @Override
                public void deliverError(String reason) {
                    dismissWindow(coverWindow);
                }
            });
        }

        /**
         * Tags the view with the path before requesting, so the reply can be matched against
         * whatever the cell shows by then.
         */
        private void loadBitmap(final String path, final Callback callback) {
            imageView.setTag(path);

            NetworkEmojiProvider.getInstance().getBitmap(path, new EmojiCallback<Bitmap>() {
                @Override
                public void deliver(Bitmap response) {
                    // Every successful thumbnail starts the shared countdown or pushes it back,
                    // even when the cell has since been reused for another path.
                    if (autoCloseTimer == null) {
                        autoCloseTimer = CancelableCountdown.start(5000, new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    } else {
                        autoCloseTimer.restart();
                    }

                    //视图复用检查，只显示仍对应当前路径的结果
                    if (TextUtils.equals(path, imageView.getTag().toString())) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(GIFMakerApp.getInstance().getResources(), response);
                        showImage(bitmapDrawable);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }

                @Override
                public void deliverError(String reason) {
                    // Errors pass the same reuse check, so only the current path's error is
                    // delivered.
                    if (callback != null && TextUtils.equals(path, imageView.getTag().toString())) {
                        callback.onError(reason);
                    }
                }
            });
        }

        /**
         * Like loadBitmap, but it shows the GifDrawable directly. Setting the tag to the medium
         * path means a late thumbnail reply for this cell no longer matches.
         */
        private void loadGif(final String path, final Callback callback) {
            imageView.setTag(path);
            NetworkEmojiProvider.getInstance().getGif(path, new EmojiCallback<GifDrawable>() {
                @Override
                public void deliver(GifDrawable response) {
                    if (autoCloseTimer == null) {
                        autoCloseTimer = CancelableCountdown.start(5000, new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    } else {
                        autoCloseTimer.restart();
                    }

                    if (TextUtils.equals(path, imageView.getTag().toString())) {
                        showImage(response);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }

                @Override
                public void deliverError(String reason) {
                    if (callback != null) {
                        callback.onError(reason);
                    }
                }
            });
        }

        /**
         * Fills the view with a colour drawable as a placeholder and disables clicks until an
         * image arrives.
         */
        private void showLoading() {
            loadingBar.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(context.getResources().getDrawable(R.color.dugif_yellow_white));
            imageView.setClickable(false);
            failedView.setVisibility(View.INVISIBLE);
        }

        private void showFailed() {
            failedView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(context.getResources().getDrawable(R.color.dugif_yellow_white));
            imageView.setClickable(false);
            loadingBar.setVisibility(View.INVISIBLE);
        }

        /**
         * A tap marks the selection before dismissing, so dismiss skips the tag-items report.
         * Sending needs a network connection; without one, only a toast appears.
         */
        private void bindClick(GifImageView gifImageView, final EmojiSet emojiSet, final int position) {
            gifImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionMade = true;
                    EmojiFloatWindow.this.dismiss();
                    KeyboardReporter.reportItemClick(emojiSet, targetPackage, position);
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        coverWindow.showFor(targetPackage);
                        shareEmoji(emojiSet);
                    } else {
                        ToastHelper.showToast(R.string.durec_network_error);
                    }
                }
            });
        }

        public void bind(final EmojiSet emojiSet, final int position, final Callback callback) {
            bindClick(imageView, emojiSet, position);
            EmojiItem thumbnail = emojiSet.getThumbnail();
            // Keeps the thumbnail's aspect ratio at itemHeight using integer arithmetic: a 320 by
            // 240 thumbnail at height 120 gives a width of 120 × 320 / 240 = 160.
            ViewUtils.setSize(imageView, itemHeight * thumbnail.getWidth() / thumbnail.getHeight(), itemHeight);
            showLoading();
            // The thumbnail must load before the GIF is requested, and the adapter's callback runs
            // only after both succeed.
            loadBitmap(emojiSet.getThumbnail().getPath(), new Callback() {
                @Override
                public void onSuccess() {
                    KeyboardReporter.reportItemShow(emojiSet, targetPackage, position);
                    loadGif(emojiSet.getMedium().getPath(), new Callback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(String reason) {
                            KeyboardReporter.reportLoadFail(emojiSet, targetPackage, "thumbnails", reason);
                        }
                    });
                }

                @Override
                public void onError(String reason) {
                    // A thumbnail failure shows the failed state, and the GIF is never requested
                    // for this cell.
                    showFailed();
                    KeyboardReporter.reportLoadFail(emojiSet, targetPackage, "gray", reason);
                }
            });
        }
    }


    /**
     * Full-screen window shown while a GIF is being sent; its content is inflated again on each
     * showFor.
     */
    class CoverWindow extends FloatingWindow {
        private WaitingAnimationView animation;

        private CoverWindow(Context context) {
            super(context);

            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        public void showFor(String target) {
            ViewGroup contentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.gif_keyboard_cover, null);
            // The background is chosen by target package; other packages keep the layout's own
            // background.
            if (TextUtils.equals(target, "com.whatsapp")) {
                contentView.setBackgroundResource(R.drawable.dugif_whatsapp_cover);
            } else if (TextUtils.equals(target, "com.facebook.orca")) {
                contentView.setBackgroundResource(R.drawable.dugif_messenger_cover);
            }
            setContent(contentView);

            View close = contentView.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button does not dismiss this window itself; it only calls
                    // cancelSending on the manager.
                    GeneralGIFKeyboardAppManager.getInstance().cancelSending();
                }
            });

            animation = (WaitingAnimationView) contentView.findViewById(R.id.waiting_anim);
            // The animation starts 200 ms after the content is set, posted on the animation view.
            animation.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            }, 200);

            show();
        }

        @Override
        protected String getTag() {
            return "cover window";
        }

        @Override
        protected void onPaused() {
            super.onPaused();
            // Stops the waiting animation whenever the window is paused; showFor sets the
            // animation before showing.
            animation.stop();
        }
    }
}
