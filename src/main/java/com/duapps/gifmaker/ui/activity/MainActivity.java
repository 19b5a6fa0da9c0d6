/*
 * Runs the home screen: a ViewPager with a make-GIF page and a picker of the user's GIFs, a
 * settings button, and a first-use guide card. Storage permission gates the media.
 * checkStoragePermission runs at startup, on the settings button and on moving to the second tab.
 * Once the permission is granted (already held in onStart, or granted later in
 * onRequestPermissionsResult), deliverSelectedMedia loads media in the background and hands the
 * groups to the mediaSelection holder that createMyGifPage wired into the picker fragment. Two
 * local broadcasts, registered in onPostInit and unregistered in onDestroy, either relaunch the
 * home screen or arm a rate prompt that the next onResume shows.
 */
package com.duapps.gifmaker.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;
import com.briromex.base.ui.font.FontUtils;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.cache.KeyboardReporter;
import com.duapps.gifmaker.permission.PermissionGuides;
import com.duapps.gifmaker.permission.PermissionHelper;
import com.duapps.gifmaker.permission.PermissionResultHandler;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.MediaGroup;
import com.duapps.gifmaker.mediapicker.MediaPreviewLauncher;
import com.duapps.gifmaker.mediapicker.MediaSelectionHolder;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;
import com.duapps.gifmaker.mediapicker.ui.PhotoPickerFragment;
import com.duapps.gifmaker.mediapicker.ui.WhatsAppGifLoader;
import com.duapps.gifmaker.mediapicker.loader2.MediaLoaderCallbacks;
import com.duapps.gifmaker.mediapicker.loader2.ModifiedTimeComparator;
import com.duapps.gifmaker.ui.FragmentTabsAdapter;
import com.duapps.gifmaker.ui.fragment.GIFKeyboardSettingsActivity;
import com.duapps.gifmaker.ui.fragment.MainFunctionFragment;
import com.duapps.gifmaker.ui.view.DuActionBar;
import com.duapps.gifmaker.ui.view.HomePageFullscreenHint;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.gifmaker.util.UserGuideHelper;
import com.duapps.screen.recorder.main.rate.RateGuideManager;
import com.duapps.screen.recorder.main.recorder.floatwindow.PermissionGuideWindow;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.font.FontDownloadManager;
import com.duapps.screen.recorder.ui.BaseDialog.DialogBuilder;
import com.duapps.screen.recorder.ui.DuTabLayout;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends BaseActivity implements PhotoPickerFragment.HasSourceProvider {
    private static final String TAG = "MainActivity";
    /**
     * Opens a preview of the clicked GIF list at the clicked position and reports the click. It is
     * built in createMyGifPage and handed both to the picker fragment and out through
     * provideSourceProvider.
     */
    private MediaGridAdapter.ItemClickListener pageClickListener;
    /**
     * True while the fullscreen guide card is up, and while it is set, back opens the capture
     * screen instead of leaving. Set by markGuideShown; cleared by openCaptureScreen and by the
     * card's skip action.
     */
    private boolean guideShowing;
    /**
     * Set by rateReceiver and consumed in onResume, so a rate prompt waits until the home screen
     * is next resumed and is tried at most once per broadcast.
     */
    private boolean rateGuideTriggered = false;
    private ViewPager pager;
    private BroadcastReceiver accessibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "mAccessibilityConnectedReceiver: " + intent.getAction());
            // Only the accessibility-connected action restarts the screen; any other action is
            // logged and ignored.
            if (TextUtils.equals(intent.getAction(), "accessibility_service_connected")) {
                restartApp();
            }
        }
    };
    private HomePageFullscreenHint firstUsageHint;
    /**
     * 触发Rate引导的广播
     */
    private BroadcastReceiver rateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "mTriggerRateGuideReceiver: " + intent.getAction());
            if (TextUtils.equals("trigger_rate", intent.getAction())) {
                // Only arms the flag; the prompt itself is tried from onResume.
                rateGuideTriggered = true;
            }
        }
    };

    /**
     * Dismisses and releases the shared guide window first. It then brings this activity back with
     * CLEAR_TOP, which finishes whatever sits above an existing instance, and finally opens the
     * keyboard settings screen after it.
     */
    private void restartApp() {
        PermissionGuideWindow.getInstance(this.getBaseContext()).dismiss();
        PermissionGuideWindow.getInstance(this.getBaseContext()).releaseInstance();
        Intent i = new Intent(MainActivity.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        Intent intent = new Intent(this, GIFKeyboardSettingsActivity.class);
        startActivity(intent);
        KeyboardReporter.reportSelectShow("back");
    }

    private void registerAccessibilityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("accessibility_service_connected");
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // process arrive; both receivers are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(accessibilityReceiver, filter);
    }

    private void registerRateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("trigger_rate");
        LocalBroadcastManager.getInstance(this).registerReceiver(rateReceiver, filter);
    }

    private Fragment findPagerFragment(long id) {
        // Finds a pager page the fragment manager already holds, such as one restored after the
        // activity was recreated, so it is reused rather than duplicated; returns null when there
        // is none.
        return getSupportFragmentManager().findFragmentByTag(makePagerTag(pager.getId(), id));
    }

    private static String makePagerTag(int vpId, long id) {
        // Builds the tag the support FragmentPagerAdapter gives its pages,
        // "android:switcher:<pager view id>:<item id>"; for view id 7 and item 1 this yields
        // "android:switcher:7:1". Item ids 0 and 1 here are the make-GIF and my-GIF pages.
        return "android:switcher:" + vpId + ":" + id;
    }

    /**
     * Holds one entry, which requestStoragePermission also uses as the key of its AppSettings
     * flag.
     */
    private static final String[] storagePermissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void startWithFlags(Context context, int flags) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(flags);
        context.startActivity(intent);
    }

    private MediaSelectionHolder mediaSelection;

    private void deliverSelectedMedia(final MediaSelectionHolder selection) {
        // The listener reshapes the groups that loadMedia delivers before passing them to the
        // holder given as the argument.
        MediaLoaderCallbacks.MediaLoadListener<MediaItem> listener
                = new MediaLoaderCallbacks.MediaLoadListener<MediaItem>() {
            @Override
            public void onMediaLoaded(List<MediaGroup<MediaItem>> groupss) {
                MediaGroup<MediaItem> whatsappGroup = WhatsAppGifLoader.loadWhatsAppDirectory();
                // With WhatsApp GIFs found and at least one group loaded, the WhatsApp group is
                // appended as its own entry and its items are also put at the front of the first
                // group. Trace: for [All] plus 3 WhatsApp items, the size is 1, so All takes the
                // WhatsApp group's name; the list then becomes [All, WhatsApp] and All gains the 3
                // items.
                if (whatsappGroup.getItems().size() > 0 && groupss.size() > 0) {
                    MediaGroup<MediaItem> firstGroup = groupss.get(0);
                    if (groupss.size() == 1) {
                        firstGroup.setName(whatsappGroup.getName());
                    }
                    groupss.add(whatsappGroup);
                    firstGroup.getItems().addAll(0, whatsappGroup.getItems());
                }
                if (groupss.size() > 0) {
                    List<MediaItem> items = groupss.get(0).getItems();
                    // Only the first group is sorted, by ModifiedTimeComparator, which also moves
                    // the prepended WhatsApp items in among the rest.
                    Collections.sort(items, new ModifiedTimeComparator());
                }
                // A single remaining group is dropped, so the holder gets an empty list; for
                // example, [All] with no WhatsApp items is dispatched as []. Two or more groups,
                // or none, pass through unchanged.
                if (groupss.size() == 1) {
                    groupss.clear();
                }
                selection.dispatchItems(groupss);
            }
        };
        MediaLoaderCallbacks.loadMedia(this, false, true, listener);
    }

    private boolean checkStoragePermission() {
        // Returns true only when the permission is already held. Otherwise it returns false at
        // once, even when a request was just started; the answer arrives later in
        // onRequestPermissionsResult. On Vivo and Oppo devices no request or dialog is shown and
        // it just returns false.
        boolean flag = false;
        if (!PermissionHelper.arePermissionsGranted(this, storagePermissions)) {
            if (!DeviceUtils.isVivo() && !DeviceUtils.isOppo()) {
                // After a permanent denial the system prompt is not used. The dialog hands off to
                // the permission settings page instead.
                if (PermissionHelper.isAnyPermissionForeverDenied(this, storagePermissions)) {
                    showStoragePermissionDialog();
                } else {
                    requestStoragePermission();
                }
            }
        } else {
            flag = true;
        }
        return flag;
    }

    private void requestStoragePermission() {
        // When the AppSettings flag named after the permission is unset, the system prompt is
        // shown directly. When it is set, an explanation dialog comes first, and both its button
        // and cancelling lead to the same request. Request code 101 is the only one
        // onRequestPermissionsResult handles.
        if (!AppSettings.isFlagSet(storagePermissions[0])) {
            ActivityCompat.requestPermissions(MainActivity.this, storagePermissions, 101);
        } else {
            new DialogBuilder(MainActivity.this)
                    .setMessage(R.string.permission_storage)
                    .setCancelable(true)
                    .setPositiveButton(R.string.permission_enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(MainActivity.this, storagePermissions, 101);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(MainActivity.this, storagePermissions, 101);
                        }
                    })
                    .show();
        }
    }

    /**
     * Both confirming and cancelling go to the permission settings page, so the user cannot leave without
     * that step.
     */
    private void showStoragePermissionDialog() {
        new DialogBuilder(this)
                .setMessage(R.string.permission_storage)
                .setCancelable(true)
                .setPositiveButton(R.string.permission_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PermissionGuides.getInstance().openSettings(MainActivity.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        PermissionGuides.getInstance().openSettings(MainActivity.this);
                    }
                }).show();
    }

    private Fragment createMakeGifPage() {
        // Item id 0: reuses a held page or creates a new MainFunctionFragment.
        Fragment page = findPagerFragment(0);
        if (page == null) {
            page = Fragment.instantiate(this, MainFunctionFragment.class.getName());
        }
        return page;
    }

    private void openCaptureScreen() {
        // Hides the card and clears guideShowing before starting CaptureActivity, so a later back
        // press leaves normally.
        firstUsageHint.setVisibility(View.GONE);
        guideShowing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                startActivity(intent);
            }
        });
    }

    private void markGuideShown() {
        guideShowing = true;
    }

    private Fragment createMyGifPage() {
        Bundle arguments = new Bundle();
        arguments.putInt("MAX_COUNT", 1);
        arguments.putBoolean("MAX_RESTRICT", true);
        arguments.putBoolean("SHOW_ONLY_GIF", true);
        arguments.putBoolean("PREVIEW_ENABLED", true);
        arguments.putBoolean("SHOW_CAMERA", false);
        arguments.putInt("DATA_TYPE", 1);
        arguments.putBoolean("SHOW_DIRECTORY_CHOOSER_AT_BOTTOM", true);
        arguments.putString("PARENT_PAGE", "homepage");
        // The arguments only apply when a new fragment is created; a reused page keeps its own. In
        // both cases a fresh MediaSelectionHolder and click listener are attached, so
        // mediaSelection refers to the holder of the page returned here.
        PhotoPickerFragment page = (PhotoPickerFragment) findPagerFragment(1);
        if (page == null) {
            page = PhotoPickerFragment.newInstance(this, arguments);
        }
        mediaSelection = new MediaSelectionHolder();
        page.setPresenter(mediaSelection);
        pageClickListener = new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int pos, List<String> screenshots) {
                MediaPreviewLauncher.newBuilder()
                        .setFrom("mygifs")
                        .setMediaItems(screenshots)
                        .setCurrentItem(pos)
                        .start(MainActivity.this.getBaseContext());
                UsageReporter.reportGifClick("mygifs", pos);
            }
        };
        // The same listener is returned by provideSourceProvider.
        page.setSourceProvider(pageClickListener);
        return page;
    }

    private void initCaptionFonts() {
        FontDownloadManager.getInstance().preload();
    }

    @Override
    public MediaGridAdapter.ItemClickListener provideSourceProvider() {
        return pageClickListener;
    }

    @Override
    protected void initViews() {
        // Builds the views and wires the settings button and tabs. It ends with a first permission
        // check, which may bring up the prompt or the dialog as soon as the screen opens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.activity_main);
        firstUsageHint = (HomePageFullscreenHint) findViewById(R.id.first_usage_hint);
        guideShowing = false;
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        title.setTypeface(FontUtils.getTypeface(this, 2));
        DuActionBar actionBar = (DuActionBar) findViewById(R.id.actionbar);
        actionBar.setShowTitle(true);
        actionBar.setOnRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsageReporter.reportSettingsClick();
                // The settings screen opens only when storage is already granted; otherwise this
                // click just starts the request, and the user must press again after granting.
                if (checkStoragePermission()) {
                    // 有相应权限才可进入设置页
                    SettingActivity.start(MainActivity.this);
                }
            }
        });
        pager = (ViewPager) findViewById(R.id.view_pager);
        DuTabLayout tabs = (DuTabLayout) findViewById(R.id.tab_bar);
        List<Fragment> pages = new ArrayList<>();
        // The order must match the title array and the item ids 0 and 1 that the two create
        // methods look up.
        pages.add(createMakeGifPage());
        pages.add(createMyGifPage());
        FragmentTabsAdapter tabsAdapter = new FragmentTabsAdapter(getSupportFragmentManager(),
                new int[]{R.string.dugif_make_gif, R.string.dugif_my_gif}, pages);
        pager.setAdapter(tabsAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 1 is the my-GIF picker; switching to it reports the visit and asks for
                // storage if it is still missing.
                if (position == 1) {
                    UsageReporter.reportMyGifsClick();
                }
                if (position == 1) {
                    // 需要先申请相册读取权限,然后加载媒体
                    checkStoragePermission();
                }
            }
        });
        tabs.setupWithViewPager(pager);
        tabs.setIndicatorWidth(getResources().getDimensionPixelOffset(R.dimen.dugif_main_tab_indicator_width));
        // setupWithViewPager has already created one tab per page, so each tab gets the custom
        // layout here.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).setCustomView(R.layout.view_home_page_tab_item);
        }
        checkStoragePermission();
    }

    @Override
    protected void onPostInit() {
        // Registers both receivers and preloads caption fonts; the receivers are removed again in
        // onDestroy.
        registerAccessibilityReceiver();
        registerRateReceiver();
        initCaptionFonts();
    }

    @Override
    public String getActivityAlias() {
        return "主页";
    }

    @Override
    public void onBackPressed() {
        // While the guide card is up, back counts as a card click and opens the capture screen.
        if (guideShowing) {
            UsageReporter.reportGuideCardClick("back");
            openCaptureScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the preview cache and unregisters the two receivers from onPostInit.
        MediaPreviewLauncher.clearCache();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accessibilityReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rateReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array, as with an interrupted request, and request codes other than
        // 101 are ignored.
        if (permissions.length == 0) {
            return;
        }
        if (requestCode != 101) {
            return;
        }
        // On a grant the media load is posted to BackgroundExecutor. After a permanent denial only
        // a toast is shown, and the next check goes through showStoragePermissionDialog.
        PermissionResultHandler.getInstance().handleRequestResult(this, requestCode, permissions,
                new PermissionResultHandler.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode, boolean granted) {
                        if (granted) {
                            BackgroundExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    deliverSelectedMedia(mediaSelection);
                                }
                            });
                        }
                    }

                    @Override
                    public void onPermissionDeniedForever(int requestCode) {
                        ToastHelper.showToast(R.string.permission_nopermission_toast);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume");
        // handleRoutineTouch decides whether the camera guide is due on this visit. Style 1 shows
        // the fullscreen card after a delay, style 2 opens CaptureActivity straight away, and any
        // other style shows nothing.
        if (UserGuideHelper.handleRoutineTouch("homePage", "camera_guide_routine")) {
            if (UserGuideHelper.isGuideStyleOne(1)) {
                firstUsageHint.setOnActionListener(new HomePageFullscreenHint.OnActionListener() {
                    @Override
                    public void onSkip() {
                        UsageReporter.reportGuideCardClose();
                        // Skipping resets the guide routine before the card hides.
                        UserGuideHelper.resetRoutine("camera_guide_routine");
                        firstUsageHint.playHideAnimation(null);
                        guideShowing = false;
                    }

                    @Override
                    public void onStart() {
                        openCaptureScreen();
                    }
                });
                firstUsageHint.runAfterDelay(new Runnable() {
                    @Override
                    public void run() {
                        firstUsageHint.resetAnimators();
                        firstUsageHint.playShowAnimation(null);
                        Logger.info(TAG, "start anim");
                        UsageReporter.reportGuideCardShow();
                    }
                });
                // Marked at once, not when the delayed animation runs, so back already opens the
                // capture screen during the delay.
                markGuideShown();
            } else if (UserGuideHelper.isGuideStyleOne(2)) {
                Intent i = new Intent(this, CaptureActivity.class);
                startActivity(i);
            } else {
                Logger.info(TAG, "no guide");
            }
        }
        // Tries the rate prompt once per armed broadcast and then resets the flag.
        if (rateGuideTriggered) {
            RateGuideManager.tryShowRateGuide(GIFMakerApp.getInstance());
            rateGuideTriggered = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads media each time the activity starts while storage is granted, so returning to
        // the home screen refreshes the GIF list.
        boolean permitted = PermissionHelper.arePermissionsGranted(this, storagePermissions);
        if (permitted) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    deliverSelectedMedia(mediaSelection);
                }
            });
        }
    }
}
