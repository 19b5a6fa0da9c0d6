/*
 * Shows a feedback form with a message box and a contact field prefilled with the device's first
 * Google account name. The send button is enabled only while the trimmed message is non-empty.
 * Pressing it joins the message, a localized label and the contact, submits them on a new thread
 * and closes the dialog at once. The thread reports the outcome through resultHandler, which shows
 * a toast on the thread that built the dialog. Building the dialog also starts an asynchronous
 * resend of cached feedback.
 */
package com.duapps.screen.recorder.main.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briromex.base.ui.font.FontUtils;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.FeedbackUtils;

public class FeedbackDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = FeedbackDialog.class.getSimpleName();

    private Context context;

    private TextView titleView;
    private EditText inputEditor;
    private EditText contactEditor;
    private TextView sendButton;
    private TextView cancelButton;
    private ImageView closeButton;
    private String feedbackText;
    private String contact;

    public FeedbackDialog(Context context){
        super(context, R.style.DurecTheme_CustomDialog);
        this.context = context;
        setContentView(R.layout.durec_feedback_dialog);
        setCanceledOnTouchOutside(true);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(this.context.getString(R.string.dugif_feedback));
        inputEditor = (EditText) findViewById(R.id.input_editor);
        inputEditor.setTypeface(FontUtils.getTypeface(getContext(),1));
        inputEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Whitespace-only input keeps send disabled; onClick's own length check uses the
            // untrimmed text.
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                sendButton.setEnabled(text.length() > 0);
            }
        });
        contactEditor = (EditText) findViewById(R.id.et_contact_editor);
        contactEditor.setText(getAccountEmail(context));
        contactEditor.setTypeface(FontUtils.getTypeface(getContext(),1));
        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        sendButton = (TextView) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        closeButton = (ImageView) findViewById(R.id.briromex_feedback_close);
        closeButton.setOnClickListener(this);
        // Send starts disabled because the watcher only runs after the first edit of the message
        // box.
        sendButton.setEnabled(false);

        FeedbackUtils.resendCachedFeedbackAsync(GIFMakerApp.getInstance());
    }

    /**
     * Returns the name of the first account of type com.google, or an empty string when there is
     * none. It queries the dialog's stored context, not the parameter.
     */
    private String getAccountEmail(Context context) {
        String account = "";
        AccountManager accountManager = AccountManager.get(this.context);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts != null && accounts.length > 0) {
            Account acc = accounts[0];
            account = acc.name;
        }
        return account;
    }
    
    /**
     * Runs on the thread started by onClick; the version string is name and code joined by an
     * underscore, so 2.1 and 21 give 2.1_21. Any exception, including one caused by a null result
     * from getPackageInfo, is reported as failure (0).
     */
    private void sendFeedback(String feedback) {
        GIFMakerApp gifMaker = GIFMakerApp.getInstance();
        try {
            PackageInfo pkgInfo = getPackageInfo();
            String appVer = pkgInfo.versionName + "_" + pkgInfo.versionCode;
            boolean isOk = FeedbackUtils.submitFeedback(gifMaker,
                    pkgInfo.packageName, appVer, feedback);
            resultHandler.sendEmptyMessage(isOk ? 1 : 0);
        } catch (Exception e) {
            resultHandler.sendEmptyMessage(0);
        }
        
    }

    /**
     * Returns null if the package name is not found.
     */
    public PackageInfo getPackageInfo() {
    	PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        return packageInfo;
    }

    public void setContact(String contact){
        this.contact = contact;
    }

    /**
     * Created while the constructor runs, so it is bound to the constructing thread's looper. A
     * what of 0 shows the failure toast; any other value shows the success toast.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgStringResId;
            if (msg.what == 0) {
                msgStringResId = R.string.dugif_feedback_send_fail;
            } else {
                msgStringResId = R.string.dugif_feedback_send_ok;
            }
            ToastHelper.showToast(context, msgStringResId);
        }
    };

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String inputText = inputEditor.getText().toString();
            String contactText = contactEditor.getText().toString();
            String distinguish = context.getString(R.string.dugif_feedback_contact_distinguish_title);
            if (inputText.length() > 0) {
                // The message is the input, one space, the localized label and the contact text,
                // with no separator after the label.
                feedbackText = inputText + " " + distinguish + contactText;
                // Runs submitFeedback off the click handler's thread; that thread reads
                // feedbackText after the dialog has been dismissed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendFeedback(feedbackText);
                    }
                }).start();
                // Dismisses without waiting for the result, which arrives later as a toast.
                dismiss();
            }
        } else if (v == cancelButton) {
            dismiss();
        } else if (v == closeButton) {
            dismiss();
        }
    }
}
