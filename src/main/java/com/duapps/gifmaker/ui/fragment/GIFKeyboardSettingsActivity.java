/*
 * Lets the user choose which messaging apps the GIF keyboard serves, persisting each choice in
 * AppSettings and starting or stopping DaemonService to match. initViews seeds the enabled-package
 * set on first run, sizes the header and builds one row per app through populateAppList, and each
 * row's toggle drives setAppEnabled and updateAppIcon. After BaseActivity calls initViews,
 * onPostInit preloads network emoji when online and asks for the draw-overlay permission when it
 * is missing.
 */
package com.duapps.gifmaker.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.DaemonService;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.cache.KeyboardReporter;
import com.duapps.gifmaker.autoemoji.emojiprovider.NetworkEmojiProvider;
import com.duapps.gifmaker.autoemoji.manager.GeneralGIFKeyboardAppManager;
import com.duapps.gifmaker.ui.activity.BaseActivity;
import com.duapps.gifmaker.ui.view.DuActionBar;
import com.duapps.gifmaker.util.NetworkUtils;
import com.duapps.gifmaker.util.ViewUtils;
import com.duapps.screen.recorder.main.gif.RequestDrawOverlayPermissionActivity;
import com.duapps.screen.recorder.main.recorder.floatwindow.ScreenUtils;
import com.duapps.screen.recorder.ui.FloatingWindow;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.briromex.base.AppSettings;

/**
 * 键盘设置页面。
 */
public class GIFKeyboardSettingsActivity extends BaseActivity {

    @Override
    protected void initViews() {
        // 设置全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 声明开启下拉状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.activity_gif_keyboard_settings);
        // Seeding happens once: the flag is marked first and every package the manager supports is
        // enabled by default, so later runs keep the user's own toggles instead of re-adding
        // everything.
        if (AppSettings.needsKeyboardPackagesInit()) {
            AppSettings.markKeyboardPackagesInitialized();
            String[] packages = GeneralGIFKeyboardAppManager.getInstance().getSupportedPackages();
            for (String pkg : packages) {
                AppSettings.addKeyboardEnabledPackage(pkg);
            }
        }
        DuActionBar actionBar = (DuActionBar) findViewById(R.id.actionbar);
        actionBar.setShowBack(true);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        int screenWidth = ScreenUtils.getScreenWidth(getBaseContext());
        // The header keeps a 1080:623 ratio to screen width; a 1080-pixel screen gives 623 pixels,
        // a 720-pixel screen 720*623/1080 = 415 after integer truncation.
        int height = screenWidth * 623 / 1080;
        ViewUtils.setHeight(findViewById(R.id.top_bg), height);
        LinearLayout appLayout = (LinearLayout) findViewById(R.id.apps);
        populateAppList(appLayout);
    }

    @Override
    protected void onPostInit() {
        // Runs after the views exist; the preload is attempted only when a network connection is
        // reported as available.
        if (NetworkUtils.isNetworkAvailable(GIFMakerApp.getInstance())) {
            NetworkEmojiProvider.getInstance().preload();
        }
        // Opens RequestDrawOverlayPermissionActivity only when FloatingWindow reports that the
        // draw-overlay permission is still needed.
        if (FloatingWindow.needsOverlayPermission(this)) {
            RequestDrawOverlayPermissionActivity.start(this);
        }
    }

    @Override
    public String getActivityAlias() {
        return "GIF 键盘设置页";
    }

    /**
     * Builds one row per AppEntry into appLayout. Each entry's selected flag is read from
     * AppSettings once here; afterwards the toggle view's selected state is the live value, which
     * is why the click handlers read toggle.isSelected() rather than entry.selected.
     */
    private void populateAppList(LinearLayout appLayout) {
        AppEntry[] entries = new AppEntry[] {
                new AppEntry(R.drawable.dugif_whatsapp_icon, R.drawable.dugif_whatsapp_icon_disabled,
                        R.drawable.dugif_keyboard_settings_whatsapp_bg_selector,
                        R.string.whatsapp_name,
                        AppSettings.isKeyboardEnabledPackage(getString(R.string.whatsapp_package_name)),
                        getString(R.string.whatsapp_package_name),
                        new ToggleListener() {
                            @Override
                            public void onToggle(boolean toStatus) {
                                // Reports the selection change, then persists it and starts or
                                // stops the daemon through setAppEnabled; toStatus is the toggle's
                                // state after flipping.
                                KeyboardReporter.reportAppSelect(getString(R.string.whatsapp_package_name), toStatus);
                                setAppEnabled(getString(R.string.whatsapp_package_name), toStatus);
                            }
                        }),
                new AppEntry(R.drawable.dugif_messenger_icon_selector,
                        R.drawable.dugif_messenger_icon_disabled,
                        R.drawable.dugif_keyboard_settings_messenger_bg_selector,
                        R.string.messenger_name,
                        AppSettings.isKeyboardEnabledPackage(getString(R.string.messenger_package_name)),
                        getString(R.string.messenger_package_name),
                        new ToggleListener() {
                            @Override
                            public void onToggle(boolean toStatus) {
                                KeyboardReporter.reportAppSelect(getString(R.string.messenger_package_name), toStatus);
                                setAppEnabled(getString(R.string.messenger_package_name), toStatus);
                            }
                        }),
        };
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < entries.length; ++i) {
            final AppEntry entry = entries[i];
            // Inflating with appLayout as parent but without attaching gives the row
            // LinearLayout.LayoutParams, which the margin cast below depends on; the row is added
            // explicitly at the end of the loop.
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout
                    .layout_gif_keyboard_app, appLayout, false);

            final ImageView icon = (ImageView) layout.findViewById(R.id.icon);
            TextView title = (TextView) layout.findViewById(R.id.title);
            title.setText(entry.nameRes);
            final View toggle = layout.findViewById(R.id.select_state_img);
            toggle.setSelected(entry.selected);
            updateAppIcon(entry.selected, icon, entry);
            // An installed app is launched from its icon only while its toggle is selected;
            // otherwise a toast asks the user to select it first.
            if (AppInstallUtils.isAppInstalled(this, entry.packageName)) {
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (toggle.isSelected()) {
                            KeyboardReporter.reportAppClick(entry.packageName);
                            AppInstallUtils.launchApp(GIFKeyboardSettingsActivity.this, entry.packageName);
                        } else {
                            ToastHelper.showToast(getString(R.string.dugif_ask_to_select_social_app, getString(entry.nameRes)));
                        }
                    }
                });
            } else {
                // For an app that is not installed, the whole row takes the click and shows a
                // download prompt, and the icon mirrors the row's pressed state so its selector
                // still reacts; the toggle keeps its own listener, so the app can still be
                // enabled.
                icon.setDuplicateParentStateEnabled(true);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 应用未安装，提示用户下载
                        ToastHelper.showToast(
                                getString(R.string.dugif_ask_to_download_social_app, getString(entry.nameRes)));
                    }
                });
            }
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the selection first so that the listener and updateAppIcon both see
                    // the new state.
                    toggle.setSelected(!toggle.isSelected());
                    entry.listener.onToggle(toggle.isSelected());
                    updateAppIcon(toggle.isSelected(), icon, entry);
                }
            });
            if (i != 0) {
                // All but the first has a start margin.
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.setMarginStart(getResources()
                        .getDimensionPixelSize(R.dimen.dugif_gif_keyboard_app_icon_inter_space));
                layout.setLayoutParams(params);
            }
            appLayout.addView(layout);
        }
    }

    /**
     * Enabling always adds the package and calls startDaemon. Disabling removes it and stops the
     * daemon only when no enabled package remains, e.g. turning off WhatsApp while Messenger is
     * still on leaves the daemon running.
     */
    private void setAppEnabled(String pkg, boolean enabled) {
        if (enabled) {
            AppSettings.addKeyboardEnabledPackage(pkg);
            DaemonService.startDaemon(getApplicationContext());
        } else {
            AppSettings.removeKeyboardEnabledPackage(pkg);
            if (AppSettings.getKeyboardEnabledPackages().size() <= 0) {
                ToastHelper.showLongToast(this, R.string.dugif_gifkeyboard_disabled);
                DaemonService.stopDaemon(getApplicationContext());
            }
        }
    }

    /**
     * Selected apps show their own icon and brand background; unselected ones show the disabled
     * icon on a background shared by all apps.
     */
    private void updateAppIcon(boolean selected, ImageView icon, AppEntry entry) {
        if (selected) {
            icon.setImageResource(entry.iconRes);
            icon.setBackgroundResource(entry.backgroundRes);
        } else {
            icon.setImageResource(entry.disabledIconRes);
            icon.setBackgroundResource(R.drawable.dugif_keyboard_settings_app_disabled_bg_selector);
        }
    }

    /**
     * Describes one app row: icons for both states, the brand background, the name string, the
     * initial selection, the package name and the listener invoked on toggle. The constructor
     * takes packageName before listener.
     */
    class AppEntry {

        int iconRes;

        int disabledIconRes;

        int backgroundRes;

        int nameRes;

        boolean selected;

        ToggleListener listener;

        String packageName;

        public AppEntry(int iconRes, int disabledIconRes, int backgroundRes, int nameRes,
                        boolean selected, String packageName, ToggleListener listener) {
            this.iconRes = iconRes;
            this.disabledIconRes = disabledIconRes;
            this.backgroundRes = backgroundRes;
            this.nameRes = nameRes;
            this.selected = selected;
            this.listener = listener;
            this.packageName = packageName;
        }
    }

    /**
     * Callback for a row's toggle, given the selection state after it was flipped.
     */
    interface ToggleListener {

        void onToggle(boolean toStatus);
    }
}
