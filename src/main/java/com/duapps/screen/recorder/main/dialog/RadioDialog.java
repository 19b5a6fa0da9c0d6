/*
 * Option list dialog for OptionItem rows. Each row shows its name; a disabled row is greyed out
 * throughout and shows an extra illustrate view, and other rows show their selected state. A click
 * is acted on after a 250 ms delay, and only if the dialog is still attached to its window; then
 * the listener is told and the dialog closes. The window callbacks set and clear attached.
 */
package com.duapps.screen.recorder.main.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;
import com.duapps.gif.emoji.gifmaker.R;

public class RadioDialog extends OptionListDialog<OptionItem> {

    private static final String TAG = RadioDialog.class.getSimpleName();
    private boolean attached = false;

    public RadioDialog(Context context) {
        super(context);
    }

    /**
     * Walks the view tree depth first and sets the flag on every group and leaf, so no child keeps
     * its own enabled state.
     */
    private void setViewEnabled(View view, boolean enabled){
        if (view != null){
            if (view instanceof ViewGroup){
                ViewGroup group = (ViewGroup) view;
                group.setEnabled(enabled);
                for (int i=0; i<group.getChildCount(); i++){
                    setViewEnabled(group.getChildAt(i), enabled);
                }
            }else{
                view.setEnabled(enabled);
            }
        }
    }

    @Override
    protected void bindItem(View itemView, OptionItem item) {
        TextView nameView = (TextView) itemView.findViewById(R.id.item_name);
        nameView.setText(item.name);

        // Subtitles are only logged, not shown in the row.
        if (!TextUtils.isEmpty(item.subtitleOne)) {
            Logger.d("info subhead one " + item.subtitleOne);
        }

        if (!TextUtils.isEmpty(item.subtitleTwo)) {
            Logger.d("info subhead two " + item.subtitleTwo);
        }

        // Disabled rows skip setSelected. The row layout must contain item_illustrate, or this
        // throws a NullPointerException.
        if (OptionItem.isDisabled(item.state)){
            setViewEnabled(itemView, false);
            View illustrate = itemView.findViewById(R.id.item_illustrate);
            illustrate.setVisibility(View.VISIBLE);
        } else {
            itemView.setSelected(OptionItem.isSelected(item.state));
        }
    }

    @Override
    public void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(final View v) {
        // Delayed by 250 ms; if the dialog was detached in the meantime the click is only logged,
        // with no listener call and no dismiss.
        BackgroundExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (attached) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, v.getId(), items.get(v.getId()));
                    }
                    dismiss();
                } else {
                    Logger.e(TAG,
                            "DuSettingsRadioDialog has been detached from window");
                }
            }
        }, 250);
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }
}
