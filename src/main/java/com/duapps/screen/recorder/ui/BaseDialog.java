package com.duapps.screen.recorder.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

/**
 * The app's dialog: a card with an optional title and close button, a message, a body view and
 * up to two buttons (layout durec_dialog, the same card CommonDialog shows as an overlay).
 * A button runs its listener and then dismisses the dialog.
 */
public class BaseDialog extends Dialog {
    private final TextView titleView;
    private final View titlePanel;
    private final View closeButton;
    private final TextView messageView;
    private final FrameLayout contentPanel;
    private final TextView positiveButton;
    private final TextView negativeButton;
    private final View buttonPanel;
    private final View titleLine;

    private boolean showTitle = true;
    private boolean showCloseButton = false;
    private boolean customWidth = false;
    private int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int maxHeight = 0;

    public BaseDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        setContentView(R.layout.durec_dialog);
        Window window = getWindow();
        if (window != null) {
            // The card draws its own background; the window around it stays transparent.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setWindowAnimations(R.style.durec_common_dialog_anim);
        }
        titleView = (TextView) findViewById(R.id.title);
        titlePanel = findViewById(R.id.title_panel);
        closeButton = findViewById(R.id.dialog_close);
        messageView = (TextView) findViewById(R.id.message);
        contentPanel = (FrameLayout) findViewById(R.id.content_panel);
        positiveButton = (TextView) findViewById(R.id.pos_btn);
        negativeButton = (TextView) findViewById(R.id.neg_btn);
        buttonPanel = findViewById(R.id.btn_panel);
        titleLine = findViewById(R.id.briromex_quickaction_line);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        updateTitlePanel();
        updateButtonPanel();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        updateTitlePanel();
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    /**
     * Sets the title text; null hides the title.
     */
    public void setDialogTitle(String title) {
        setTitle(title);
    }

    public void setShowTitle(boolean show) {
        showTitle = show;
        updateTitlePanel();
    }

    public void setShowCloseButton(boolean show) {
        showCloseButton = show;
        updateTitlePanel();
    }

    /**
     * Sets the body view shown between the message and the buttons, replacing any earlier one.
     */
    public void setView(View view) {
        contentPanel.removeAllViews();
        if (view != null) {
            contentPanel.addView(view);
        }
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        bindButton(positiveButton, textId, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        bindButton(negativeButton, textId, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * When false the card fills the screen's width (less its margins); when true it takes the
     * width given to setDialogWidth.
     */
    public void setCustomWidth(boolean custom) {
        customWidth = custom;
    }

    /**
     * Sets the window's width in pixels.
     */
    public void setDialogWidth(int widthPx) {
        dialogWidth = widthPx;
        customWidth = true;
    }

    /**
     * Caps the body's height in pixels; a taller body (such as a ScrollView) is cut to it.
     */
    public void setMaxHeight(int maxHeightPx) {
        maxHeight = maxHeightPx;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            int width = customWidth ? dialogWidth : ViewGroup.LayoutParams.MATCH_PARENT;
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        applyMaxHeight();
    }

    private void applyMaxHeight() {
        if (maxHeight <= 0 || contentPanel.getChildCount() == 0) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                getContext().getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        contentPanel.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ViewGroup.LayoutParams params = contentPanel.getLayoutParams();
        params.height = contentPanel.getMeasuredHeight() > maxHeight
                ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        contentPanel.setLayoutParams(params);
    }

    private void bindButton(TextView button, int textId, final DialogInterface.OnClickListener listener,
                            final int which) {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(BaseDialog.this, which);
                }
                dismiss();
            }
        });
        updateButtonPanel();
    }

    private void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private void updateTitlePanel() {
        boolean titleShown = showTitle && !TextUtils.isEmpty(titleView.getText());
        titleView.setVisibility(titleShown ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        titlePanel.setVisibility(titleShown || showCloseButton ? View.VISIBLE : View.GONE);
        titleLine.setVisibility(titleShown ? View.VISIBLE : View.GONE);
    }

    private void updateButtonPanel() {
        boolean anyButton = positiveButton.getVisibility() == View.VISIBLE
                || negativeButton.getVisibility() == View.VISIBLE;
        buttonPanel.setVisibility(anyButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Collects a dialog's parts in a chain of setters, then builds or shows the BaseDialog.
     */
    public static class DialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private int positiveTextId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeTextId;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;
        private int width;
        private int maxHeight;
        private boolean closeButtonVisible;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setTitle(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public DialogBuilder setMessage(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        public DialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setCanceledOnTouchOutside(boolean cancel) {
            canceledOnTouchOutside = cancel;
            return this;
        }

        public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negativeListener = listener;
            return this;
        }

        public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        /**
         * Sets the dialog's width in pixels.
         */
        public DialogBuilder setWidth(int widthPx) {
            width = widthPx;
            return this;
        }

        public DialogBuilder setMaxHeight(int maxHeightPx) {
            maxHeight = maxHeightPx;
            return this;
        }

        public DialogBuilder setCloseButtonVisible(boolean visible) {
            closeButtonVisible = visible;
            return this;
        }

        public BaseDialog build() {
            BaseDialog dialog = new BaseDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(message);
            dialog.setView(view);
            // Dialog.setCanceledOnTouchOutside(true) also makes the dialog cancelable, so the
            // cancelable flag is applied after it.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setCancelable(cancelable);
            if (positiveTextId != 0) {
                dialog.setPositiveButton(positiveTextId, positiveListener);
            }
            if (negativeTextId != 0) {
                dialog.setNegativeButton(negativeTextId, negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);
            if (width > 0) {
                dialog.setDialogWidth(width);
            }
            dialog.setMaxHeight(maxHeight);
            dialog.setShowCloseButton(closeButtonVisible);
            return dialog;
        }

        public BaseDialog show() {
            BaseDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
