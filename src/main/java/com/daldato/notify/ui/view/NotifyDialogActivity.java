/*
 * Shows a notification as a dialog-style activity. onCreate reads a notification id from the
 * launching intent, marks it opened, looks up the item and, if one is found, builds the views. The
 * item's image is decoded from a local file and sized to the screen, and the activity finishes
 * itself when the id, item, image path or bitmap is missing. The close button only finishes. The
 * ok button runs the item's action and then finishes. Tapping the image hides the share list.
 */
package com.daldato.notify.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.daldato.core.notify.AppContext;
import com.daldato.core.notify.AppContext.NotifyAction;
import com.daldato.core.notify.model.NotifyItem;
import com.daldato.core.notify.stats.StatsReporter;
import com.daldato.sdk.core.store.ConfigStore;
import com.daldato.sdk.base.DebugConfig;
import com.briromex.base.log.Logger;
import com.daldato.notify.ui.UiResources;
import com.daldato.notify.ui.util.BitmapDecoder;

/**
 * Implements OnClickListener itself so one handler serves the close button, the ok button and the
 * image container.
 */
public class NotifyDialogActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate before initViews runs; every view method reads it and its display, image and
     * button parts without a null check.
     */
    private NotifyItem notifyItem;

    private ShareButtonLayout shareButtonLayout;

    private Button closeButton = null;
    private RelativeLayout imageContainer = null;
    private Button okButton = null;

    /**
     * The ok button is hidden first so that only bindOkButton can make it visible. loadImage runs
     * last because it may finish the activity when no image can be shown.
     */
    private void initViews() {
        shareButtonLayout =
                (ShareButtonLayout) findViewById(UiResources.ViewIds.notify_share_btn_layout);
        shareButtonLayout.setVisibility(View.GONE);
        closeButton = (Button) findViewById(UiResources.ViewIds.btn_close);
        closeButton.setOnClickListener(this);
        imageContainer = (RelativeLayout) findViewById(UiResources.ViewIds.push_image);
        imageContainer.setOnClickListener(this);
        okButton = (Button) findViewById(UiResources.ViewIds.btn_ok);
        okButton.setOnClickListener(this);
        okButton.setVisibility(View.GONE);
        if (notifyItem.display.button != null) {
            bindOkButton();
        }
        loadImage();
    }

    /**
     * Maps the item's image reference to a local file through AppContext and decodes it; an empty
     * reference, an empty local path or a failed decode each finish the activity without showing
     * anything.
     */
    private void loadImage() {
        String imgId = notifyItem.image.getUrl();
        if (TextUtils.isEmpty(imgId)) {
            if (DebugConfig.DEBUG) {
                Logger.debug("decode drawable failure,notifyId=" + notifyItem.id);
            }
            finish();
        } else {
            String imgPath = AppContext.getLocalPath(imgId, notifyItem.id);
            if (TextUtils.isEmpty(imgPath)) {
                if (DebugConfig.DEBUG) {
                    Logger.debug("decode drawable failure,notifyId=" + notifyItem.id);
                }
                finish();
            } else {
                WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int screenWidth = manager.getDefaultDisplay().getWidth();
                // The decode is asked for 80% of the screen width while the container is sized to
                // 90% of it, and the background drawable is stretched to fill the container.
                Bitmap bmp = BitmapDecoder.decode(imgPath, (int) (screenWidth * 0.8));
                if (bmp != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bmp);
                    ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
                    params.width = (int) (0.9 * screenWidth);
                    // Keeps the bitmap's aspect ratio in integer arithmetic: on a 1080-wide screen
                    // the container is 972 wide, so an 800x400 bitmap gives 400 * 972 / 800 = 486
                    // pixels of height.
                    int height = (int) (bmp.getHeight() * params.width / bmp.getWidth());
                    params.height = height;
                    imageContainer.setLayoutParams(params);
                    imageContainer.setBackgroundDrawable(bitmapDrawable);
                    // The shown event is reported only after the bitmap has been placed in the
                    // container.
                    StatsReporter.reportShown(notifyItem.id, "dialog");
                } else {
                    if (DebugConfig.DEBUG) {
                        Logger.debug("decode drawable failure,notifyId=" + notifyItem.id);
                    }
                    finish();
                }
            }
        }
    }

    private void bindOkButton() {
        String okButtonText = notifyItem.display.button.text;
        int okButtonColor = notifyItem.display.button.textColor;

        if (DebugConfig.DEBUG) {
            Logger
                    .debug("ok button text is " + okButtonText + ", ok text color is " + okButtonColor);
        }

        // A null text leaves the button hidden, but an empty string still makes it visible; the
        // colour int is applied as given.
        if (okButton != null && okButtonText != null) {
            okButton.setText(okButtonText);
            okButton.setTextColor(okButtonColor);
            okButton.setVisibility(View.VISIBLE);
            okButton.setSelected(true);
        }

        if (DebugConfig.DEBUG) {
            Logger.debug("ok button width: " + 0 + ", ok button is null " + (okButton == null));
        }
    }

    /**
     * Buttons are matched by id, the image container by reference.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == UiResources.ViewIds.btn_close) {
            finish();
        } else if (v.getId() == UiResources.ViewIds.btn_ok) {
            NotifyAction action = AppContext.getAction(notifyItem.actionType);
            if (action != null) {
                // The action's return value is ignored, and the dialog finishes whether or not an
                // action is registered for the item's action type.
                action.perform(notifyItem.id, null);
            }
            finish();
        } else if (v == imageContainer) {
            // Tapping the image only collapses the share list and does not dismiss the dialog.
            shareButtonLayout.hideShareList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects a window feature request once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(UiResources.LayoutIds.notify_push_simple);
        // Makes the decor background transparent so only the inflated layout shows over what lies
        // behind.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        Intent intent = getIntent();
        String notifyId = intent.getStringExtra("extra_notify_id");

        if (notifyId == null) {
            finish();
        } else {
            // The id is marked opened before the item lookup, so it is recorded even when no item
            // is found and the activity finishes.
            ConfigStore.markOpened(notifyId);
            notifyItem = AppContext.getNotifyItem(notifyId);
            if (notifyItem == null) {
                finish();
            } else {
                // The dialog statistic is sent only for the "notfdialog" display type, but other
                // types still get the same dialog UI.
                if ("notfdialog".equals(notifyItem.display.type)) {
                    StatsReporter.reportDialog(notifyId);
                }
                initViews();
            }
        }
    }

}
