/*
 * Modal dialog that wraps a TimePickerView and reports the chosen time when the user confirms. The
 * caller sets the range with setTimeRange and a listener before showing it. The confirm button
 * closes the dialog and passes the picker's current time to the listener, while cancel only closes
 * it. The dialog's width is sized to fit four picker columns side by side.
 */
package com.duapps.screen.recorder.main.videos.edit.timepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.ui.BaseDialog;

public class TimePickerDialog extends BaseDialog {

    private TimePickerView timePickerView;
    private OnTimeSelectedListener listener;

    public interface OnTimeSelectedListener {
        void onTimeSelected(int curTime);
    }

    public TimePickerDialog(Context context) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.durec_time_picker_dialog_layout, null);
        timePickerView = (TimePickerView) content.findViewById(R.id.time_picker_view);

        setView(content);
        setPositiveButton(R.string.dugif_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss runs first, and the overridden dismiss also stops wheel scrolling before
                // the time is read. The picker's long time is narrowed to int, and with no
                // listener set the dialog simply closes.
                dismiss();
                if (listener != null) {
                    listener.onTimeSelected((int) timePickerView.getTime());
                }
                onConfirm();
            }
        });

        setNegativeButton(R.string.dugif_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        setCanceledOnTouchOutside(true);

        int width = context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_width);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_margin);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.durec_dialog_padding);
        // Four wheel columns, three gaps between them and padding on both sides. For example,
        // width 60, margin 8 and padding 16 px give 240 + 24 + 32 = 296 px.
        int dialogWidth = width * 4 + margin * 3 + padding * 2;
        setDialogWidth(dialogWidth);
    }

    private void onConfirm() {
    }

    public void setTimeRange(int startTime, int endTime, int curTime) {
        // The int arguments widen to long for the picker, which repairs an out-of-range curTime
        // itself.
        if (timePickerView != null)
            timePickerView.setTimeRange(startTime, endTime, curTime);
    }

    public void setOnTimeSelectedListener(OnTimeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (timePickerView != null)
            timePickerView.cancelScrolling();
    }
}
