/*
 * Shows the share target grid in a BaseDialog instead of the parent's CommonDialog, and reuses the
 * parent's target list, tap handling and cancel callback. It keeps its own dialog in shareDialog,
 * so dismiss has to close the parent's helper dialogs and this one.
 */
package com.duapps.screen.recorder.main.share;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.ui.BaseDialog;

public class DialogShareController extends ShareController {

    private BaseDialog shareDialog;

    public DialogShareController(Context context) {
        super(context);
    }

    @Override
    public void show() {
        if (paths != null && paths.size() > 0) {
            // Returns early while a previously built dialog is still on screen; a dismissed or
            // never-built dialog lets a new one be created.
            if(shareDialog != null && shareDialog.isShowing()) return;

            BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder(context);
            builder.setCancelable(true);
            View v = LayoutInflater.from(context).inflate(R.layout.durec_share_layout, null);
            initList(v);
            builder.setView(v);
            builder.setMaxHeight(context.getResources().getDimensionPixelSize(R.dimen.dugif_dialog_max_height));
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
            // The new dialog replaces the stored reference, so dismiss acts on the most recently
            // built one.
            shareDialog = builder.build();
            shareDialog.show();

            reportShown();
        }
    }

    @Override
    public void dismiss() {
        // super.dismiss closes the compress and transform dialogs. The inherited dialog is null
        // here, so only those two are affected before shareDialog closes.
        super.dismiss();
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
    }
}
