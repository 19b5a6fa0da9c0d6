/*
 * Shows a clickable title with an arrow indicator that opens a dropdown list of directories,
 * backed by a DirectoryAdapter and anchored to this view. setup must run first: it inflates the
 * layout, builds the ListPopupWindow and wires the listeners, and the other methods rely on the
 * views and popup it creates. A click toggles the popup. Picking a row closes the popup, passes
 * the position to the ChangeListener and shows that directory's path as the title. The
 * StateListener hears opens and closes.
 */
package com.duapps.gifmaker.mediapicker.c;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.ListPopupWindow;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

/**
 * Picker layout of directory.
 */
public class DirectoryChooser extends FrameLayout {
    private ListPopupWindow popupWindow;
    /**
     * Cap on the number of rows the popup height is sized for. It is static, so changing it
     * affects every instance.
     */
    public static int maxVisibleItems = 5;
    private TextView titleView;
    private ImageView indicatorView;
    /**
     * Chooses which arrow updateIndicator shows when the popup opens; restoreIndicator shows the
     * other one.
     */
    private boolean onTop;
    private ChangeListener changeListener;
    private StateListener stateListener;
    private Activity activity;
    private int titleResId;
    private DirectoryAdapter adapter;

    public DirectoryChooser(Context context) {
        super(context);
    }

    private void updateIndicator() {
        indicatorView.setImageResource(onTop ? R.drawable.__picker_file_dir_indicator_up
                : R.drawable.__picker_file_dir_indicator_down);
    }

    public void restoreIndicator() {
        indicatorView.setImageResource(onTop ? R.drawable.__picker_file_dir_indicator_down
                : R.drawable.__picker_file_dir_indicator_up);
    }

    public void updateTitle(int position) {
        setText(adapter.getDirectory(position).getPath());
    }

    public void setup(int titleResId, final DirectoryAdapter adapter) {
        // The context must be an Activity or this cast throws; toggle uses it to avoid opening
        // over a finishing activity.
        activity = (Activity) getContext();
        this.adapter = adapter;
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.media_picker_layout_directory_chooser, this);
        titleView = (TextView) findViewById(R.id.file_dir);
        indicatorView = (ImageView) findViewById(R.id.file_dir_indicator);

        this.titleResId = titleResId;
        titleView.setText(titleResId);

        popupWindow = new ListPopupWindow(getContext());
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setAnchorView(this);
        popupWindow.setAdapter(adapter);
        popupWindow.setModal(true);
        // A color of 0 gives a fully transparent popup background, so only the row layouts are
        // visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setDropDownGravity(Gravity.START);

        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is closed before the change listener runs and before the title
                // switches to the chosen directory's path.
                popupWindow.dismiss();

                if (null != changeListener) {
                    changeListener.onSelected(position);
                }
                updateTitle(position);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The indicator is restored here only when a state listener is set.
                if (stateListener != null) {
                    stateListener.onClosed();

                    // Restore indicator.
                    restoreIndicator();
                }
            }
        });

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle(adapter);
            }
        });
    }

    public void toggle(DirectoryAdapter directoryAdapter) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            restoreIndicator();
        } else if (!activity.isFinishing()) {
            // The height is recomputed on every open, so it follows the adapter's current count.
            updatePopupHeight(directoryAdapter);
            popupWindow.show();
            updateIndicator();

            if (stateListener != null) {
                stateListener.onOpened();
            }
        }
    }

    /**
     * Puts back the resource text set in setup, replacing any path written by updateTitle.
     */
    public void refreshTitle() {
        titleView.setText(titleResId);
    }

    /**
     * Height is the number of rows times the item height, capped at maxVisibleItems rows. With 8
     * directories and a cap of 5 it is 5 rows, with 3 directories it is 3 rows, and with none it
     * is 0. A null adapter leaves the height unchanged.
     */
    public void updatePopupHeight(DirectoryAdapter adapter) {
        if (adapter != null) {
            int count = adapter.getCount();
            if (count >= maxVisibleItems) {
                count = maxVisibleItems;
            }

            if (popupWindow != null) {
                popupWindow.setHeight(count * getResources().getDimensionPixelOffset(R.dimen.__picker_item_directory_height));
            }
        }
    }

    public void setOnChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setOnStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Only affects the arrow chosen on the next indicator update.
     */
    public void setOnTop(boolean onTop) {
        this.onTop = onTop;
    }

    public void setText(String text) {
        titleView.setText(text);
    }

    /**
     * Receives the adapter position of the directory clicked in the popup.
     */
    public interface ChangeListener {
        void onSelected(int position);
    }

    /**
     * onOpened fires when toggle shows the popup; onClosed fires from the popup's dismiss
     * listener.
     */
    public interface StateListener {
        void onOpened();
        void onClosed();
    }
}
