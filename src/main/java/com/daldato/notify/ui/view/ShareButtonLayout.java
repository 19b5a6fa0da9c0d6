/*
 * Holds a share list child that it looks up after inflation. It hides the list on request, or when
 * it is bound to an item that has no share channels. Clicks on the layout are received but
 * ignored.
 */
package com.daldato.notify.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.daldato.core.notify.model.NotifyItem;
import com.daldato.notify.ui.UiResources;

import java.util.List;

public class ShareButtonLayout extends LinearLayout implements View.OnClickListener {

    private NotifyItem notifyItem;
    private View shareList;


    public ShareButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public ShareButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShareButtonLayout(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        shareList = findViewById(UiResources.ViewIds.share_list);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Relies on onFinishInflate having run, so that shareList is set.
     */
    void hideShareList() {
        shareList.setVisibility(GONE);
    }


    /**
     * Hides the list when channels is null or empty; a non-empty list leaves the current
     * visibility unchanged rather than showing it. The item's display and share objects must be
     * non-null.
     */
    public void bindNotifyItem(NotifyItem item) {
        notifyItem = item;
        if (notifyItem.display.share.channels != null) {
            List<String> l = notifyItem.display.share.channels;
            if (l.isEmpty()) {
                shareList.setVisibility(GONE);
            }
        } else {
            shareList.setVisibility(GONE);
        }
    }
}
