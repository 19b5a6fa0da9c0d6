/*
 * Builds a scrolling vertical list inside a BaseDialog. addItems inflates one view per item, gives
 * each view its index as its id, and leaves filling the view to the subclass's bindItem. A click
 * on any row looks up the item by that id and passes the view, index and item to the listener.
 */
package com.duapps.screen.recorder.main.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.ui.BaseDialog;

import java.util.List;

/**
 * A BaseDialog showing an option list.
 */
public abstract class OptionListDialog<T> extends BaseDialog implements View.OnClickListener {
    protected OnItemClickListener itemClickListener;
    private final ScrollView scrollView;
    private LinearLayout container;
    protected List<T> items;
    private final ViewGroup.LayoutParams itemLayoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    public OptionListDialog(Context context) {
        super(context);
        scrollView = new ScrollView(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);
        // Caps the dialog height so that long lists scroll inside scrollView.
        setMaxHeight(context.getResources().getDimensionPixelSize(R.dimen.dugif_dialog_max_height));
        setView(scrollView);
        setShowCloseButton(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * A null list is ignored and leaves the earlier items in place. Each view's id equals its
     * index in items, which onClick relies on.
     */
    public void addItems(int layoutId, List<T> items) {
        if (items != null) {
            this.items = items;
        } else {
            return;
        }
        final int itemCount = items.size();
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        for (int i = 0; i < itemCount; i++) {
            // Inflated without a parent; itemLayoutParams supplies the full-width layout when the
            // view is added.
            final View itemView = layoutInflater.inflate(layoutId, null);
            itemView.setId(i);
            itemView.setOnClickListener(this);
            container.addView(itemView, itemLayoutParams);
            bindItem(itemView, items.get(i));
        }
    }

    protected abstract void bindItem(View itemView, T item);

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(View v) {
        // The view id is the item index set in addItems.
        if (itemClickListener != null)
            itemClickListener.onItemClick(v, v.getId(), items.get(v.getId()));
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, int i, T item);
    }

}
