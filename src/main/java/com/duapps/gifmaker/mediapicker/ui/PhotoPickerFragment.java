/*
 * Shows a grid of one media type where the user picks items and switches between directories,
 * driven by a MediaSelectionHolder. The holder pushes directory groups into onItemsChanged and
 * selected paths into onSelectionChanged, and the fragment sends paths back through dispatchPath
 * and setSelectedPaths. onCreate turns the arguments Bundle into flags. onCreateView wires the
 * RecyclerView and MediaGridAdapter, plus either a full directory list or a directory chooser bar.
 * setPresenter, setItemCheckListener and setSourceProvider must be called before onCreateView,
 * because the listeners installed there and the list-mode setup call into them. setEmptyVisible
 * swaps the grid for a lazily inflated empty view.
 */
package com.duapps.gifmaker.mediapicker.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.daldato.core.notify.AppContext;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaGroup;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.MediaSelectionHolder;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;
import com.duapps.gifmaker.mediapicker.c.DirectoryAdapter;
import com.duapps.gifmaker.mediapicker.c.DirectoryChooser;
import com.duapps.gifmaker.ui.fragment.TimedFragment;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.gifmaker.util.ViewUtils;
import com.duapps.screen.recorder.ui.DuEmptyView;
import com.duapps.screen.recorder.ui.ToastHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Implements both holder listener interfaces so that setPresenter can register this one object for
 * item and selection updates; back presses and picker resets arrive through handleBackPress and
 * onReset.
 */
public class PhotoPickerFragment extends TimedFragment implements MediaSelectionHolder.ItemsListener,
        MediaSelectionHolder.SelectionListener, BackPressHandler, PickerCallback {

    protected RecyclerView recyclerView;
    /**
     * Created with the fragment so that onCreate can configure it before any view exists.
     */
    protected MediaGridAdapter selector = new MediaGridAdapter();
    /**
     * Overwritten in onCreate from MAX_COUNT; onDirectoryChecked compares the current selection
     * size against it.
     */
    private int maxCount = 9;
    private int columnCount;

    /**
     * onCreate throws if both of these are true.
     */
    private boolean showDirChooserTop, showDirChooserBottom;
    private boolean showDirList;
    private ListView dirListView;
    /**
     * Last value passed to setEmptyVisible, kept so onViewCreated can replay a request made before
     * the view existed.
     */
    private boolean emptyShown = false;
    private boolean showSelectedAtBottom;
    /**
     * From DATA_TYPE, or -1 when absent: 0 picks the video strings and drawables, 1 the image or
     * GIF ones.
     */
    private int dataType;
    private String parentPage;
    private ViewStub emptyViewStub;
    private boolean onlyGif;
    /**
     * Filled in by showEmptyView during onCreate, and applied only when the empty stub is first
     * inflated.
     */
    private int emptyIconRes;
    private int emptyMessageRes;
    /**
     * Holds either the all-media title or the path of the selected group; onReset dispatches it
     * again.
     */
    private String currentTitle;
    private MediaSelectionHolder mediaPresenter;
    private MediaGridAdapter.DirectoryListener onSelectListener;
    private MediaGridAdapter.ItemCheckListener previewListener;
    private MediaGridAdapter.ItemClickListener sourceProvider;
    /**
     * Both are built only in setupDirectoryViews and stay null when no directory UI is requested,
     * which the later null checks rely on.
     */
    private DirectoryAdapter directoryAdapter;
    private DirectoryChooser directoryChooser;
    /**
     * Glide manager tied to this fragment; the scroll listener pauses and resumes its requests.
     */
    private RequestManager requestManager;

    /**
     * onCreate calls methods on getArguments() without a null check, so args must not be null.
     */
    public static PhotoPickerFragment newInstance(Context context, Bundle args) {
        return (PhotoPickerFragment) Fragment.instantiate(context, PhotoPickerFragment.class.getName(), args);
    }

    /**
     * Maps dataType to its "all media" title. Type 1 with SHOW_ONLY_GIF set is treated as type 2.
     * Any other type falls back to the image title, as the directory views do.
     */
    private String getTitleForType() {
        int resId = R.string.dugif_all_image;
        int type = dataType;
        // Image mode restricted to GIFs uses the GIF title
        if (type == 1
                && getArguments().getBoolean("SHOW_ONLY_GIF", false)) {
            type = 2;
        }
        switch (type) {
            case 0:
                resId = R.string.dugif_all_video;
                break;
            case 1:
                resId = R.string.dugif_all_image;
                break;
            case 2:
                resId = R.string.dugif_all_gif;
                break;
        }
        return getString(resId);
    }

    /**
     * A provider set through setSourceProvider wins. Otherwise the object returned by getActivity() must
     * implement HasSourceProvider, or the cast throws ClassCastException.
     */
    private MediaGridAdapter.ItemClickListener getSourceProvider() {
        if (sourceProvider == null) {
            return ((HasSourceProvider) getActivity()).provideSourceProvider();
        }
        return sourceProvider;
    }

    /**
     * Makes the directory list visible again and points the presenter at the all-media title; used
     * during list setup and on back press.
     */
    private void showAllMedia() {
        dirListView.setVisibility(View.VISIBLE);
        currentTitle = getTitleForType();
        mediaPresenter.dispatchPath(currentTitle);
    }

    private int getSectionViewId(boolean top) {
        return top ? R.id.header_view : R.id.footer_view;
    }

    /**
     * Builds one of two directory UIs. The first is a full ListView that covers the grid until a
     * folder is picked. The second is a DirectoryChooser bar attached to the header or footer.
     * Unit strings and the no-cover drawable default to the image ones and switch on dataType and
     * onlyGif; allId is used only by the chooser.
     */
    private void setupDirectoryViews(View rootView) {
        if (!(showDirChooserTop || showDirChooserBottom || showDirList)) return;

        int allId = 0;
        int singularUnit = R.string.dugif_image_singular_unit;
        int pluralUnit = R.string.dugif_image_plural_unit;
        int noCoverDrawable = R.drawable.durec_dir_no_img;
        if (dataType == 0) {
            singularUnit = R.string.dugif_video_singular_unit;
            pluralUnit = R.string.dugif_video_plural_unit;
            noCoverDrawable = R.drawable.durec_dir_no_video;
            allId = R.string.dugif_all_video;
        } else if (dataType == 1) {
            if (onlyGif) {
                singularUnit = R.string.dugif_gif_singular_unit;
                pluralUnit = R.string.dugif_gif_plural_unit;
                allId = R.string.dugif_all_gif;
            } else {
                allId = R.string.dugif_all_image;
            }
        } else {
            allId = R.string.dugif_all_image;
        }

        if (showDirList) {
            dirListView = (ListView) rootView.findViewById(R.id.rv_photo_dir);
            // Calls dispatchPath, so the presenter must already be set when the view is created in
            // list mode.
            showAllMedia();
            directoryAdapter = new DirectoryAdapter(getActivity(), new ArrayList<MediaGroup<MediaItem>>(), singularUnit, pluralUnit, noCoverDrawable);
            dirListView.setAdapter(directoryAdapter);
            dirListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    MediaGroup mediaGroup = directoryAdapter.getDirectory(position);
                    selectDirectory(position, mediaGroup);
                    // Picking a folder hides the list and shows the grid; handleBackPress reverses
                    // this.
                    dirListView.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            });
            // Pads the list so its last rows are not hidden behind the selected-media strip at the
            // bottom.
            if (showSelectedAtBottom) {
                Resources resources = getResources();
                int paddingBottom = resources.getDimensionPixelOffset(R.dimen.__picker_selected_media_container_height);
                dirListView.setPaddingRelative(dirListView.getPaddingStart(), dirListView
                                .getPaddingTop(), dirListView.getPaddingEnd(),
                        paddingBottom);
            }
        } else {
            if (showDirChooserTop || showDirChooserBottom) {
                directoryAdapter = new DirectoryAdapter(getActivity(), new ArrayList<MediaGroup<MediaItem>>(), singularUnit, pluralUnit, noCoverDrawable);
                Resources resources = getResources();
                int directoryChooserHeight = resources.getDimensionPixelOffset(R.dimen.__picker_directory_chooser_height);

                directoryChooser = new DirectoryChooser(getActivity());
                directoryChooser.setup(allId, directoryAdapter);
                directoryChooser.setOnTop(showDirChooserTop);
                directoryChooser.restoreIndicator();
                directoryChooser.setOnChangeListener(new DirectoryChooser.ChangeListener() {
                    @Override
                    public void onSelected(int index) {
                        MediaGroup mediaGroup = directoryAdapter.getDirectory(index);
                        selectDirectory(index, mediaGroup);
                    }
                });
                directoryChooser.setOnStateListener(new DirectoryChooser.StateListener() {
                    @Override
                    public void onOpened() {
                        UsageReporter.reportFolderClick(parentPage);
                        // Shows the cover view while the chooser is open and hides it again on
                        // close.
                        setCoverVisible(rootView, true);
                    }

                    @Override
                    public void onClosed() {
                        setCoverVisible(rootView, false);
                    }
                });
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, directoryChooserHeight);
                ((ViewGroup) rootView.findViewById(getSectionViewId(showDirChooserTop))).addView(directoryChooser, lp);

                // The cover margin and the grid padding both equal the chooser height, so neither
                // is hidden under the bar on its side.
                View coverView = rootView.findViewById(R.id.__picker_cover);
                if (showDirChooserTop) {
                    ViewUtils.addTopMargin(coverView, directoryChooserHeight);
                } else {
                    ViewUtils.addBottomMargin(coverView, directoryChooserHeight);
                }

                if (showDirChooserTop) {
                    recyclerView.setPaddingRelative(recyclerView.getPaddingStart(), directoryChooserHeight,
                            recyclerView.getPaddingEnd(), recyclerView.getPaddingBottom());
                } else {
                    recyclerView.setPaddingRelative(recyclerView.getPaddingStart(), recyclerView.getPaddingTop(),
                            recyclerView.getPaddingEnd(), directoryChooserHeight);
                }
            }
        }
    }

    /**
     * Decodes only the header. A missing or undecodable file leaves outWidth and outHeight
     * non-positive, so the method returns false.
     */
    private boolean isValidImage(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        return opt.outWidth > 0 && opt.outHeight > 0;
    }

    /**
     * Only records the resources; nothing appears until setEmptyVisible(true). Any other dataType
     * leaves both ids as they were.
     */
    private void showEmptyView(int dataType) {
        if (dataType == 0) {
            setEmptyIconAndMessage(R.drawable.durec_no_video, R.string.durec_no_available_video);
        } else if (dataType == 1) {
            if (onlyGif) {
                setEmptyIconAndMessage(R.drawable.durec_no_images, R.string.durec_no_available_gif);
            } else {
                setEmptyIconAndMessage(R.drawable.durec_no_images, R.string.durec_no_available_img);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.__picker_fragment_photo_picker, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_photos);

        // columnCount was read in onCreate, which runs before this.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(selector);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        setupSpacing(recyclerView);

        // Pause image loading while scrolling fast, resume when idle or slow
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    requestManager.resumeRequests();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: a scroll step of 40 pixels pauses Glide requests, a step of 10 resumes
                // them, and reaching the idle state always resumes them.
                if (Math.abs(dy) > 30) {
                    requestManager.pauseRequests();
                } else {
                    requestManager.resumeRequests();
                }
            }
        });
        // The adapter gets the listener stored at this moment, so a listener set after view
        // creation never reaches it.
        selector.setItemCheckListener(previewListener);
        MediaGridAdapter.DirectoryListener directoryListener = new MediaGridAdapter.DirectoryListener() {
            // Returning false vetoes the change. When checked is true, the change always passes
            // and is reported as a cancel. Otherwise an add is allowed only below maxCount, and
            // for non-GIF images only if the given path decodes. Example: maxCount 9 with 9 items
            // selected shows the over-limit toast and returns false; with maxCount 0 every add is
            // refused.
            @Override
            public boolean onDirectoryChecked(String directory, boolean checked, List<MediaItem> selectedItems) {
                int size = selectedItems.size();
                if (checked) {
                    UsageReporter.reportImageSelectCancel();
                } else if (size < maxCount) {
                    if (dataType == 1 && !onlyGif) {
                        if (isValidImage(directory)) {
                            UsageReporter.reportImageSelect();
                        } else {
                            ToastHelper.showLongToast(AppContext.getContext(), getString(R.string.dugif_bad_image));
                            return false;
                        }
                    }
                } else {
                    ToastHelper.showLongToast(AppContext.getContext(), getString(R.string
                            .picker_over_max_count_tips, maxCount));
                    return false;
                }
                return true;
            }

            @Override
            public void onDirectoryUnchecked(String path, boolean checked, List<MediaItem> selectedItems) {
                ArrayList<String> selectedPaths = new ArrayList<>();
                for (MediaItem item : selectedItems) {
                    selectedPaths.add(item.getPath());
                }
                mediaPresenter.setSelectedPaths(selectedPaths);

                if (onSelectListener != null) {
                    onSelectListener.onDirectoryUnchecked(path, checked, selectedItems);
                }
            }
        };
        selector.setDirectoryListener(directoryListener);
        selector.setItemClickListener(getSourceProvider());
        // Runs after recyclerView is set, because the chooser branch changes the grid's padding.
        setupDirectoryViews(rootView);


        // Replaces the grid's bottom padding, including any padding a bottom chooser set above.
        if (showSelectedAtBottom) {
            Resources resources = getResources();
            int paddingBottom = resources.getDimensionPixelOffset(R.dimen.__picker_selected_media_container_height);
            recyclerView.setPaddingRelative(recyclerView.getPaddingStart(), recyclerView
                            .getPaddingTop(), recyclerView.getPaddingEnd(),
                    paddingBottom);
        }
        return rootView;
    }

    @Override
    public void onEmpty() {
        if (directoryChooser != null) {
            directoryChooser.refreshTitle();
        }
        currentTitle = getTitleForType();
        mediaPresenter.dispatchPath(currentTitle);
        mediaPresenter.setSelectedPaths(new ArrayList<String>());
        setEmptyVisible(true);
    }

    /**
     * Moves the adapter to the group at index, redraws the grid and asks the presenter for that
     * group's path, which also becomes currentTitle for onReset.
     */
    protected void selectDirectory(int index, MediaGroup<MediaItem> mediaGroup) {
        selector.setCurrentIndex(index);
        selector.notifyDataSetChanged();
        mediaPresenter.dispatchPath(mediaGroup.getPath());
        currentTitle = mediaGroup.getPath();
    }

    /**
     * MAX_COUNT has no default here, so a missing key gives 0. The showCheckbox flag is the view
     * holders' single-pick mode, on when the limit is enforced and at most one item may be picked. The invalid flag combinations below
     * throw before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here, before the view exists, so the scroll listener always has a manager to
        // use.
        requestManager = Glide.with(this);
        Bundle arguments = getArguments();
        parentPage = arguments.getString("PARENT_PAGE");
        columnCount = arguments.getInt("column", 3);
        boolean showCamera = arguments.getBoolean("SHOW_CAMERA", false);
        boolean maxRestrict = arguments.getBoolean("MAX_RESTRICT", true);
        maxCount = arguments.getInt("MAX_COUNT");

        selector.setShowCheckbox(maxRestrict && maxCount <= 1);
        selector.setShowCameraHeader(showCamera);

        boolean isPreviewEnabled = arguments.getBoolean("PREVIEW_ENABLED", true);
        selector.setPreviewEnabled(isPreviewEnabled);

        // The default of -1 matches none of the typed branches.
        dataType = arguments.getInt("DATA_TYPE", -1);
        onlyGif = arguments.getBoolean("SHOW_ONLY_GIF", false);
        // Reads onlyGif, so it must come after that flag is loaded.
        showEmptyView(dataType);
        showDirChooserTop = arguments.getBoolean("SHOW_DIRECTORY_CHOOSER_AT_TOP", false);
        showDirChooserBottom = arguments.getBoolean("SHOW_DIRECTORY_CHOOSER_AT_BOTTOM", false);
        showDirList = arguments.getBoolean("SHOW_DIRECTORY_LiST", false);
        showSelectedAtBottom = arguments.getBoolean("SHOW_SELECTED_AT_BOTTOM", false);

        if (showDirChooserTop && showDirChooserBottom) {
            throw new IllegalArgumentException("EXTRA_SHOW_DIRECTORY_CHOOSER_AT_TOP and EXTRA_SHOW_DIRECTORY_CHOOSER_AT_BOTTOM can't both be set true ");
        }
        // Any two of these three flags together still pass.
        if (showSelectedAtBottom && showDirChooserBottom && showDirList) {
            throw new IllegalArgumentException("mIsShowSelectedMediaAtBottom EXTRA_SHOW_DIRECTORY_CHOOSER_AT_BOTTOM" +
                    " and EXTRA_SHOW_DIRECTORY_LIST can't all be set true ");
        }
        // getTitleForType reads dataType and the arguments, so it runs after both are loaded.
        this.currentTitle = getTitleForType();
    }

    /**
     * Gives every cell the same margin on all four sides, so adjacent cells end up two margins
     * apart. The dimension is looked up again on every offset query.
     */
    protected void setupSpacing(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int margin = getResources().getDimensionPixelSize(R.dimen.du_picture_list_image_margin);
                outRect.set(margin, margin, margin, margin);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays an onEmpty that arrived before the view existed, when setEmptyVisible could not
        // find the stub.
        setEmptyVisible(emptyShown);
    }

    public void setCoverVisible(View rootView, boolean visible) {
        View coverView = rootView.findViewById(R.id.__picker_cover);
        coverView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnSelectListener(MediaGridAdapter.DirectoryListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void setItemCheckListener(MediaGridAdapter.ItemCheckListener previewListener) {
        this.previewListener = previewListener;
    }

    public void setSourceProvider(MediaGridAdapter.ItemClickListener sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    /**
     * Registers this fragment on the holder for both the selection callbacks and the item
     * callbacks.
     */
    public void setPresenter(MediaSelectionHolder presenter) {
        this.mediaPresenter = presenter;
        this.mediaPresenter.addSelectionListener(this);
        this.mediaPresenter.addItemsListener(this);
    }

    @Override
    public void onSelectionChanged(ArrayList<String> paths) {
        selector.setSelectedPaths(paths);
        selector.restoreSelection();
    }

    @Override
    public void onItemsChanged(List<MediaGroup<MediaItem>> groups) {
        selector.setFolders(groups);

        if (directoryAdapter != null) {
            directoryAdapter.setDirectories(groups);
        }

        if (groups.size() > 0) {
            MediaGroup<MediaItem> firstGroup = groups.get(0);
            if (selector.getCurrentIndex() >= groups.size()) {
                selectDirectory(0, firstGroup);
                if (directoryChooser != null) {
                    directoryChooser.refreshTitle();
                }
            } else {
                if (directoryChooser != null) {
                    directoryChooser.updateTitle(selector.getCurrentIndex());
                }
            }

            // Keep only the selected paths that still exist in the first group
            HashSet<String> pickedPaths = new HashSet<>(firstGroup.getItems().size(), 0.6f);
            for (MediaItem item : firstGroup.getItems()) {
                pickedPaths.add(item.getPath());
            }
            List<MediaItem> selectedMedia = selector.getSelectedItems();
            ArrayList<String> validSelectedMedia = new ArrayList<>();
            for (MediaItem item : selectedMedia) {
                if (pickedPaths.contains(item.getPath())) {
                    validSelectedMedia.add(item.getPath());
                }
            }
            mediaPresenter.setSelectedPaths(validSelectedMedia);

            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        setEmptyVisible(false);
    }

    /**
     * On the first show, inflates the ViewStub and keeps the stub. Later calls toggle the stub's
     * visibility, which ViewStub applies to the inflated view. With no view yet, only emptyShown
     * changes. Hiding does not bring back the grid or the list; onItemsChanged makes the grid
     * visible itself.
     */
    public void setEmptyVisible(boolean visible) {
        emptyShown = visible;
        if (visible) {
            if (emptyViewStub == null) {
                View pickerView = getView();
                if (pickerView != null) {
                    emptyViewStub = (ViewStub) pickerView.findViewById(R.id.durec_empty_view);
                    DuEmptyView view = (DuEmptyView) emptyViewStub.inflate();
                    view.setIcon(emptyIconRes);
                    view.setMessage(emptyMessageRes);
                    emptyViewStub.setVisibility(View.VISIBLE);
                }
            } else {
                emptyViewStub.setVisibility(View.VISIBLE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.INVISIBLE);
            }
            if (dirListView != null) {
                dirListView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (emptyViewStub != null) {
                emptyViewStub.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getPageName() {
        return getClass().getSimpleName();
    }

    /**
     * The values reach the empty view only if they are set before its first inflation.
     */
    public void setEmptyIconAndMessage(int iconResId, int messageResId) {
        if (this.emptyIconRes != iconResId) {
            this.emptyIconRes = iconResId;
        }
        if (this.emptyMessageRes != messageResId) {
            this.emptyMessageRes = messageResId;
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset() {
        mediaPresenter.dispatchPath(currentTitle);
    }

    @Override
    public boolean handleBackPress() {
        if (!emptyShown && dirListView != null && !dirListView.isShown()) {
            showAllMedia();
            return true;
        }
        return false;
    }

    /**
     * The host activity must implement this when no provider has been set through
     * setSourceProvider.
     */
    public interface HasSourceProvider {
        MediaGridAdapter.ItemClickListener provideSourceProvider();
    }
}
