/*
 * Lets the user pick images or videos from the device gallery and returns the chosen paths to the
 * calling activity as the result. Intent extras read in onPreInit set the mode: the required
 * DATA_TYPE, how many items may be picked, whether a second folder tab is shown and whether a bar
 * of selected items sits at the bottom. One MediaSelectionHolder is shared by the picker
 * fragments, the toolbar and the bottom bar, so a change made in any of them reaches the others
 * through its listeners. Media are loaded after the views exist and handed to that holder as
 * groups, the first group holding all items.
 */
package com.duapps.gifmaker.mediapicker;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briromex.base.log.Logger;
import com.briromex.base.stats.EventTracker;
import com.briromex.base.thread.BackgroundExecutor;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;
import com.duapps.gifmaker.mediapicker.ui.BackPressHandler;
import com.duapps.gifmaker.mediapicker.ui.PhotoPickerFragment;
import com.duapps.gifmaker.mediapicker.ui.PickerCallback;
import com.duapps.gifmaker.mediapicker.ui.WhatsAppGifLoader;
import com.duapps.gifmaker.mediapicker.loader2.MediaLoaderCallbacks;
import com.duapps.gifmaker.mediapicker.loader2.ModifiedTimeComparator;
import com.duapps.gifmaker.mediapicker.selected.SelectedMediaView;
import com.duapps.gifmaker.ui.FragmentTabsAdapter;
import com.duapps.gifmaker.ui.activity.BaseActivity;
import com.duapps.gifmaker.ui.view.GeneralPopUpHint;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.gifmaker.util.UserGuideHelper;
import com.duapps.gifmaker.util.ViewUtils;
import com.duapps.screen.recorder.ui.DuTabLayout;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图片和视频选择页面
 */

public class MediaPickerActivity extends BaseActivity implements
        MediaGridAdapter.DirectoryListener,
        MediaGridAdapter.ItemCheckListener,
        MediaGridAdapter.ItemClickListener {
    private static final String TAG = MediaPickerActivity.class.getSimpleName();
    private TextView titleView;
    private TextView doneView;
    private ViewPager viewPager;
    /**
     * Receives back presses; when tabs are shown it follows the visible page.
     */
    private BackPressHandler currentFragment;
    private ArrayList<Fragment> fragments;
    /**
     * Replaced by MAX_COUNT; a value of 1 hides the done button, so a single tap on an item
     * returns it.
     */
    private int maxCount = 9;
    private boolean showTab;
    private boolean showSelectedAtBottom;
    /**
     * Created in initViews; fragments, toolbar and bottom bar all read and change the selection
     * through this one holder.
     */
    private MediaSelectionHolder selector;
    private SelectedMediaView selectedBar;
    /**
     * Read from DATA_TYPE; only 0 allows the first-run hint in loadMedia.
     */
    private int dataType;
    private int doneTextRes;
    /**
     * Set only while the first-run hint may be on screen and cleared on the first touch.
     */
    private GeneralPopUpHint popUpHint;
    private String parentPage;

    /**
     * 按位置寻找viewpager中的fragment
     */
    private Fragment findFragment(long index) {
        if (viewPager == null) {
            Logger.w("mViewPager is null");
        }
        // Asks the fragment manager for the page fragment by its pager tag; the result is null
        // when no fragment with that tag is attached yet.
        int viewId = viewPager.getId();
        String tag = fragmentTag(viewId, index);
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * viewpager fragment tag生成的规则
     */
    private static String fragmentTag(int viewId, long index) {
        // For example, view id 2131 and index 1 give "android:switcher:2131:1", the same form the
        // support FragmentPagerAdapter uses for its pages.
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * 离开当前界面时返回给上一个界面选中的图片或视频
     */
    private void returnSelection(ArrayList<String> ps) {
        // Only sets the result; the caller must still finish the activity for it to reach the
        // previous screen, and an empty list means nothing was picked.
        Intent intent = new Intent();
        intent.putStringArrayListExtra("SELECTED_MEDIAS", ps);
        setResult(RESULT_OK, intent);
    }

    /**
     * 用户操作的时候移除新手引导提示
     */
    private void hideGuideHint() {
        // Nulling the field also stops a hint queued in loadMedia from appearing if the user
        // touched the screen before that runnable ran.
        if (popUpHint != null) {
            popUpHint.hide();
            popUpHint = null;
        }
    }

    /**
     * 初始化照片浏览fragment
     */
    private PhotoPickerFragment initPhotoPicker() {
        // Reuses a page-0 fragment that is already attached, so no second copy is made; listeners
        // and the shared selector are set again either way so they point at this activity.
        PhotoPickerFragment photoPicker = (PhotoPickerFragment) findFragment(0);
        if (photoPicker == null) {
            photoPicker = PhotoPickerFragment.newInstance(this, getIntent().getExtras());
        }
        Logger.d(TAG, "picker fragment1:" + photoPicker);
        photoPicker.setItemCheckListener(this);
        photoPicker.setOnSelectListener(this);
        photoPicker.setSourceProvider(this);
        photoPicker.setPresenter(selector);
        return photoPicker;
    }

    /**
     * 初始化文件夹浏览fragment，也就是展示各个文件夹
     */
    private Fragment initAlbumPicker() {
        PhotoPickerFragment albumPicker = (PhotoPickerFragment) findFragment(1);
        if (albumPicker == null) {
            Bundle extras = getIntent().getExtras();
            // This flag makes the second page list folders rather than single items.
            extras.putBoolean("SHOW_DIRECTORY_LiST", true);
            albumPicker = PhotoPickerFragment.newInstance(this, extras);
        }
        Logger.d(TAG, "picker fragment2:" + albumPicker);
        albumPicker.setItemCheckListener(this);
        albumPicker.setOnSelectListener(this);
        albumPicker.setSourceProvider(this);
        albumPicker.setPresenter(selector);
        return albumPicker;
    }

    /**
     * 底部选中的图片列表view
     */
    private void initSelectedBar() {
        // Must run after the selector exists, since the bar registers with it below.
        if (showSelectedAtBottom) {
            selectedBar = new SelectedMediaView(this);
            selectedBar.setItemDeleteListener(new SelectedMediaView.OnItemDeleteListener() {
                @Override
                public void onItemDeleted(String path, ArrayList<String> paths) {
                    UsageReporter.reportImageRemove();
                    // Replaces the whole selection with the remaining paths, so every selection
                    // listener, including this bar and the done button, is updated.
                    selector.setSelectedPaths(paths);
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            ViewGroup footer = (ViewGroup) findViewById(R.id.footer_view);
            footer.addView(selectedBar, lp);
            selector.addSelectionListener(selectedBar);
        }
    }

    /**
     * 加载gallery的媒体文件夹集合
     */
    private void loadMedia() {
        // Value 0 loads through initLoader; any other value loads through loadMedia with the GIF
        // options.
        int dataType = getIntent().getIntExtra("DATA_TYPE", 1);
        if (dataType == 0) {
            MediaLoaderCallbacks.initLoader(this, new MediaLoaderCallbacks.MediaLoadListener<MediaItem>() {
                @Override
                public void onMediaLoaded(List<MediaGroup<MediaItem>> groups) {
                    MediaGroup<MediaItem> common = null;
                    if (groups.size() > 0) {
                        common = groups.get(0);
                        // Group 0 holds every item and is ordered by ModifiedTimeComparator.
                        Collections.sort(common.getItems(), new ModifiedTimeComparator());
                        if (groups.size() > 1) {
                            MediaGroup<MediaItem> whatsAppGroup = null;
                            // The group whose path equals the literal below has its items taken
                            // out of group 0 and is then dropped, so those items appear in neither
                            // list.
                            for (MediaGroup<MediaItem> group : groups) {
                                if (TextUtils.equals(group.getPath(), "WhatsApp Animated Gifs")) {
                                    whatsAppGroup = group;
                                    break;
                                }
                            }
                            if (whatsAppGroup != null) {
                                common.getItems().removeAll(whatsAppGroup.getItems());
                                groups.remove(whatsAppGroup);
                            }
                        }
                    }

                    // 如果只有全部照片一组，说明没有其他文件夹，清空列表
                    if (groups.size() == 1) {
                        // For example, groups [all, gifs] become [all] after the removal above and
                        // are cleared here, so an empty list is dispatched.
                        groups.clear();
                    } else if (MediaPickerActivity.this.dataType == 0 && UserGuideHelper.shouldShowGuide("video2gif")) {
                        // The hint sits under the tab bar, so its position is computed in a post,
                        // after layout has given the bar a height.
                        final View view = findViewById(R.id.tab_bar);
                        popUpHint = (GeneralPopUpHint) findViewById(R.id.hint);
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                Resources resources = getResources();
                                int mDesc = resources.getDimensionPixelOffset(R.dimen.__picker_video_item_height);
                                if (popUpHint != null) {
                                    // For example, an item height of 110 px and a tab bar 48 px
                                    // high give 110 / 1.1 + 48 = 148 px.
                                    int topMargin = (int) (mDesc / 1.1 + view.getHeight());
                                    ViewUtils.setTopMargin(popUpHint, topMargin);
                                    popUpHint.show(R.string.guidance_choose_recent_video, 5000L);
                                }
                            }
                        });
                        // Marked as seen as soon as the hint is queued rather than when it
                        // appears.
                        UserGuideHelper.hideGuide("video2gif");
                    }
                    selector.dispatchItems(groups);
                }
            });
        } else {
            final boolean showGif = getIntent().getBooleanExtra("SHOW_GIF", false);
            final boolean showOnlyGif = getIntent().getBooleanExtra("SHOW_ONLY_GIF", false);
            MediaLoaderCallbacks.loadMedia(this, showGif, showOnlyGif, new MediaLoaderCallbacks.MediaLoadListener<MediaItem>() {
                @Override
                public void onMediaLoaded(List<MediaGroup<MediaItem>> groups) {
                    if (showGif || showOnlyGif) {
                        // The extra GIF directory is only read when GIFs are wanted; if it has
                        // items, they are put first in group 0 and it is also added as its own
                        // group.
                        MediaGroup<MediaItem> whatsAppGroup = WhatsAppGifLoader.loadWhatsAppDirectory();
                        if (whatsAppGroup.getItems().size() > 0) {
                            MediaGroup<MediaItem> common = groups.get(0);
                            // If group 0 was the only group, it takes the GIF group's name; after
                            // the add there are two groups, so the clear below does not run.
                            if (groups.size() == 1) {
                                common.setName(whatsAppGroup.getName());
                            }
                            groups.add(whatsAppGroup);
                            common.getItems().addAll(0, whatsAppGroup.getItems());
                        }
                    }
                    if (groups.size() > 0) {
                        // Sorting after the insert moves the prepended GIF items into place by
                        // modified time.
                        Collections.sort(groups.get(0).getItems(), new ModifiedTimeComparator());
                    }
                    // 如果只有全部照片一组，说明没有其他文件夹，清空列表
                    if (groups.size() == 1) {
                        groups.clear();
                    }
                    selector.dispatchItems(groups);
                }
            });
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.findViewById(R.id.__picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = (TextView) toolbar.findViewById(R.id.__picker_title);
        doneView = (TextView) toolbar.findViewById(R.id.__picker_done);
        // More than one allowed item shows the done button; with maxCount 1 it is hidden and
        // onItemCheck returns one item instead.
        if (maxCount > 1) {
            doneView.setVisibility(View.VISIBLE);
            doneView.setSelected(false);
            doneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected state is set by the selection listener in initViews only once
                    // two or more items are chosen, so fewer than two shows a toast instead of
                    // returning.
                    if (!doneView.isSelected()) {
                        ToastHelper.showToast(R.string.guidance_select_two_images);
                    } else {
                        UsageReporter.reportImageNext();
                        ArrayList<String> mSelectedPaths = selector.getSelectedPaths();
                        returnSelection(mSelectedPaths);
                        finish();
                    }
                }
            });
            doneView.setText(getString(doneTextRes));
        } else {
            doneView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onDirectoryChecked(String path, boolean showGif, List<MediaItem> items) {
        // Accepts every directory; checking or unchecking one does nothing else here.
        return true;
    }

    @Override
    public void onDirectoryUnchecked(String path, boolean showGif, List<MediaItem> items) {

    }

    @Override
    public void onItemClick(View v, int position, List<String> photoPaths) {
        Logger.d(TAG, "preview position: " + position);
        MediaPreviewLauncher.PreviewBuilder previewBuilder = MediaPreviewLauncher.newBuilder()
                .setMediaItems(photoPaths)
                .setCurrentItem(position);
        // In multi-pick mode the preview gets a copy of the current selection and the limit; the
        // edited list comes back in onActivityResult under request code 927.
        if (maxCount != 1) {
            UsageReporter.reportImagePreview();
            final ArrayList<String> curPath = new ArrayList<String>();
            for (String path : selector.getSelectedPaths()) {
                curPath.add(path);
            }
            previewBuilder.setMode(1)
                    .setPaths(curPath)
                    .setMaxCount(maxCount);
            EventTracker.getInstance().trackEvent("image_edit", "image_preview", null);
        }
        previewBuilder.start(this, 927);
    }

    @Override
    public boolean onItemCheck(final int position, final MediaItem item) {
        // Returns a one-item list, or an empty list when item is null, and closes the picker at
        // once.
        ArrayList<String> paths = new ArrayList<String>();
        if (item != null) {
            paths.add(item.getPath());
        }
        returnSelection(paths);
        finish();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch anywhere dismisses the first-run hint before normal dispatch.
        hideGuideHint();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPreInit() {
        Intent intent = getIntent();
        // Without an intent the activity closes and the other settings keep their field defaults.
        if (intent == null) {
            finish();
            return;
        } else {
            dataType = intent.getIntExtra("DATA_TYPE", -1);
            // -1 means DATA_TYPE was absent, and the picker refuses to start.
            if (dataType == -1) {
                throw new IllegalArgumentException("Invalid data type when enter MediaPickerActivity");
            }
            Bundle extras = intent.getExtras();
            parentPage = extras.getString("PARENT_PAGE");
        }
        maxCount = intent.getIntExtra("MAX_COUNT", 9);

        // Defaults to the dugif_next string when the caller gives no text.
        doneTextRes = intent.getIntExtra("DONE_TEXT", R.string.dugif_next);

        showTab = intent.getBooleanExtra("SHOW_TAB", false);
        showSelectedAtBottom = intent.getBooleanExtra("SHOW_SELECTED_AT_BOTTOM", false);
    }

    @Override
    protected void initViews() {
        // initToolbar reads maxCount and doneTextRes, so they must already be set from the intent.
        setContentView(R.layout.__picker_activity_photo_picker);
        DeviceUtils.makeStatusBarTransparent(this);
        initToolbar();
        // Created before its listeners are added; those listeners use titleView and doneView,
        // which initToolbar has just set.
        selector = new MediaSelectionHolder();
        selector.addPathListener(new MediaSelectionHolder.PathListener() {
            @Override
            public void onPathChanged(String path) {
                titleView.setText(path);
            }
        });
        selector.addSelectionListener(new MediaSelectionHolder.SelectionListener() {
            @Override
            public void onSelectionChanged(ArrayList<String> selected) {
                // Two is the minimum, for example one selected item leaves the button unselected
                // and a tap shows the toast.
                doneView.setSelected(selected.size() >= 2);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        fragments = new ArrayList<>();
        fragments.add(initPhotoPicker());
        // Page 0 handles back presses until the pager switches pages.
        currentFragment = (BackPressHandler) fragments.get(0);
        if (showTab) {
            fragments.add(initAlbumPicker());
            int[] titles = new int[]{
                    R.string.tab_recent,
                    R.string.tab_all
            };
            assert viewPager != null;
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                // Read when the listener is built, before the adapter is set, then updated after
                // each switch so the page being left is known.
                int lastIndex = viewPager.getCurrentItem();
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Page 1, the folder tab, is reported with parentPage; then the page being
                    // left gets onConfirm and the new page gets onReset.
                    switch (position) {
                        case 1:
                            UsageReporter.reportFolderClick(parentPage);
                            break;
                        default:
                            break;
                    }
                    ((PickerCallback) fragments.get(lastIndex)).onConfirm();
                    ((PickerCallback) fragments.get(position)).onReset();
                    currentFragment = (BackPressHandler) fragments.get(position);
                    lastIndex = position;
                }
            });
            viewPager.setVisibility(View.VISIBLE);
            DuTabLayout tabs = (DuTabLayout) findViewById(R.id.tab_bar);
            assert tabs != null;
            tabs.setVisibility(View.VISIBLE);
            // The adapter pairs the two title ids with the two fragments in the same order.
            viewPager.setAdapter(new FragmentTabsAdapter(getSupportFragmentManager(), titles, fragments));
            tabs.setupWithViewPager(viewPager);

            tabs.setIndicatorWidth(getResources().getDimensionPixelOffset(R.dimen.dugif_main_tab_indicator_width));
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).setCustomView(R.layout.view_home_page_tab_item);
            }

        } else {
            // Without tabs the single fragment goes straight into the container and the pager
            // stays hidden.
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    fragments.get(0)).commit();
            // onReset is posted rather than called, so it runs after this method returns.
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    ((PickerCallback) fragments.get(0)).onReset();
                }
            });
            // Runs the add now, so the fragment is attached before initViews ends.
            getSupportFragmentManager().executePendingTransactions();
        }
        // The hint starts hidden; loadMedia may show it later.
        findViewById(R.id.hint).setVisibility(View.GONE);
        // Placed last because the bottom bar registers with the selector created above.
        initSelectedBar();
    }

    @Override
    protected void onPostInit() {
        // Loading is posted, so it starts after initialisation instead of inside it.
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                loadMedia();
            }
        });
    }

    @Override
    public String getActivityAlias() {
        return "媒体选择界面";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 927 matches the request code used to open the preview; a result without data leaves the
        // selection unchanged.
        if (requestCode == 927 && data != null) {
            ArrayList<String> pathList = data.getStringArrayListExtra("pathList");
            // Replaces the whole selection, which updates its listeners and the done button.
            selector.setSelectedPaths(pathList);
        }
    }

    @Override
    public void onBackPressed() {
        // The visible fragment gets the press first; only if it does not handle it does the picker
        // close, and no result is set on this path.
        if (currentFragment != null && !currentFragment.handleBackPress()) {
            finish();
        }
    }
}
