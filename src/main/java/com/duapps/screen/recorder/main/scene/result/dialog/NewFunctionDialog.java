/*
 * Builds a result popup from one fixed layout and looks up its icon and title views once that
 * layout is attached.
 */
package com.duapps.screen.recorder.main.scene.result.dialog;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

public class NewFunctionDialog extends ResultPopupView {

    private ImageView iconView;
    private TextView titleView;

    public NewFunctionDialog(Context context) {
        super(context);
        // The layout must be set before initViews, because the lookups search the children it
        // inflates.
        setContentView(R.layout.durec_record_result_dialog_new_funtion);
        initViews();
    }

    private void initViews() {
        iconView = (ImageView) findViewById(R.id.icon_view);
        titleView = (TextView) findViewById(R.id.title_tv);
    }
}
