/*
 * A floating hint bubble that closes when tapped, five seconds after show, or when the
 * PermissionHelper callback registered under its simple class name fires. dismiss removes that
 * registration, so every path that closes the popup also unregisters it.
 */
package com.duapps.gifmaker.autoemoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.CancelableCountdown;
import com.duapps.screen.recorder.ui.FloatingWindow;
import com.duapps.screen.recorder.utils.PermissionHelper;

public class GuidancePopup extends FloatingWindow {

    public GuidancePopup(Context context) {
        super(context);

        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_keyboard_popup_guidance, null);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuidancePopup.this.dismiss();
            }
        });
        setContent(contentView);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Registration and removal both use the simple class name as key, so all instances of this
        // popup share one key.
        PermissionHelper.register(context, getClass().getSimpleName(), new PermissionHelper.PermissionCallback() {
            @Override
            public boolean onTrigger() {
                GuidancePopup.this.dismiss();
                return true;
            }
        });
    }

    /**
     * The layout must contain a TextView with id hint.
     */
    public void setHint(CharSequence hint) {
        ((TextView) getContentView().findViewById(R.id.hint)).setText(hint);
    }

    @Override
    public void show() {
        super.show();
        // The countdown handle is not stored; after five seconds dismiss runs whether or not the
        // popup is still showing.
        CancelableCountdown.start(5000, new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        PermissionHelper.unregister(context, getClass().getSimpleName());
    }

    @Override
    protected String getTag() {
        return "GIF输入弹框提示";
    }
}
