/*
 * Wraps a BaseDialog that holds a caption text field, start and end time pickers, and cancel and
 * confirm buttons, and reports the outcome through Listener. Callers set the title, the text and
 * each picker's range, then call show. The confirm button checks that the text is not empty and
 * that the start time is not after the end time. If both checks pass, it sets confirmed, calls
 * onConfirm and dismisses the dialog. Any other dismissal, such as the cancel button or a touch
 * outside, reaches the dismiss listener with confirmed still false, and that listener calls
 * onCancel.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briromex.base.ui.font.FontUtils;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.main.videos.edit.timepicker.TimePickerView;

public class CaptionEditDialog {
    private TextView titleView;
    private EditText editText;
    private TimePickerView startTimePicker;
    private TimePickerView endTimePicker;
    private BaseDialog dialog;
    /**
     * Set only by the confirm button, just before it dismisses the dialog, so the dismiss listener
     * can tell a confirmation from a cancel. It is never cleared, so after one confirmation, later
     * dismissals of this instance do not call onCancel.
     */
    private boolean confirmed;
    private Context context;
    private Listener listener;

    public interface Listener {
        void onConfirm(String caption, int startTime, int endTime);

        void onCancel();
    }

    public CaptionEditDialog(Context context) {
        this.context = context;
        dialog = new BaseDialog(context);
        View root = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.durec_caption_add_or_edit, null);
        dialog.setView(root);
        bindViews(root);
        dialog.setShowTitle(false);
        dialog.setCanceledOnTouchOutside(true);
        // Cancel, outside touch and confirm all end in this listener; only a path that did not set
        // confirmed reports onCancel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!confirmed) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        });
    }

    private void bindViews(View root) {
        titleView = (TextView) root.findViewById(R.id.durec_caption_dialog_title);
        titleView.setText(R.string.dugif_add_text);

        editText = (EditText) root.findViewById(R.id.durec_caption_dialog_edittext);
        editText.setTypeface(FontUtils.getTypeface(editText.getContext(), 1));
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Show the soft keyboard when the edit text gets focus.
                    Window w = dialog.getWindow();
                    if (w != null) {
                        // Keeps the soft keyboard visible while the caption field has focus;
                        // losing focus does not change the mode back.
                        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // While a finger is down on the field, the parent may not intercept the
                    // gesture, so an enclosing view cannot take over drags that start in the
                    // field; ACTION_UP lifts the flag.
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false leaves the event to the EditText's own handling of focus, cursor
                // and selection.
                return false;
            }
        });
        root.findViewById(R.id.durec_caption_dialog_edittext_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        startTimePicker = (TimePickerView) root.findViewById(R.id.start_time_picker);
        startTimePicker.setOnTimeChangedListener(new TimePickerView.OnTimeChangedListener() {

            @Override
            public void onScrollFinished() {
                // Both pickers report the same usage event when a scroll ends; their onTimeChanged
                // does nothing, so the times are read only on confirm.
                UsageReporter.reportEditPageAction("text_time");
            }

            @Override
            public void onTimeChanged() {

            }
        });

        endTimePicker = (TimePickerView) root.findViewById(R.id.end_time_picker);
        endTimePicker.setOnTimeChangedListener(new TimePickerView.OnTimeChangedListener() {
            @Override
            public void onScrollFinished() {
                UsageReporter.reportEditPageAction("text_time");
            }

            @Override
            public void onTimeChanged() {

            }
        });

        View neg = root.findViewById(R.id.neg_btn);
        neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View pos = root.findViewById(R.id.pos_btn);
        pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reported on every press, including presses that the checks below then reject.
                UsageReporter.reportTextConfirm();
                String caption = editText.getText().toString();
                // Empty text shows a prompt and keeps the dialog open; whitespace-only text
                // passes, because TextUtils.isEmpty only checks for null or zero length.
                if (TextUtils.isEmpty(caption)) {
                    ToastHelper.showToast(context, R.string.dugif_enter_text_prompt);
                    return;
                }
                // Picker times are truncated to int. Start 3000 with end 2000 shows the warning
                // and returns, while start 2000 with end 2000 is accepted.
                int startTime = (int) startTimePicker.getTime();
                int endTime = (int) endTimePicker.getTime();
                if (startTime > endTime) {
                    ToastHelper.showLongToast(context, R.string.dugif_subtitles_time_warn);
                    return;
                }
                // Must be set before dismiss, because dismiss runs the dismiss listener, which
                // would otherwise also call onCancel.
                confirmed = true;
                if (listener != null) {
                    listener.onConfirm(caption, startTime, endTime);
                }
                dialog.dismiss();
            }
        });
    }

    public void setTitleRes(int stringRes) {
        // Resolves the resource and passes it to setTitle, replacing the default title that
        // bindViews set.
        setTitle(context.getResources().getString(stringRes));
    }

    /**
     * Passes min, max and the current value straight to the start picker; nothing ties this range
     * to the end picker, so order is enforced only on confirm.
     */
    public void setStartTime(long min, long max, long cur) {
        startTimePicker.setTimeRange(min, max, cur);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }

    public void setEditText(String previousContent) {
        if (editText != null) {
            editText.setText(previousContent);
            // Puts the cursor after the last character, so "Hello" gives selection 5 and typing
            // appends.
            editText.setSelection(previousContent.length());
            editText.invalidate();
        }
    }

    public void setEndTime(long min, long max, long cur) {
        endTimePicker.setTimeRange(min, max, cur);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
