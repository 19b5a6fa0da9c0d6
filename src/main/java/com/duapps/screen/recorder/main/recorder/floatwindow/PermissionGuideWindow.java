/*
 * Shows a full-width bottom banner with a permission hint and a close button as one shared
 * floating window. getInstance builds it once on the application context. show() fades it in,
 * starts a five-second countdown and registers a PermissionHelper callback. The close button, the
 * countdown and that callback each lead to dismiss(), which cancels the countdown and unregisters
 * the callback. showState picks which of two state indicators the layout displays, and
 * releaseInstance drops the shared reference so the next getInstance builds a new window.
 */
package com.duapps.screen.recorder.main.recorder.floatwindow;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.CancelableCountdown;
import com.duapps.screen.recorder.ui.FloatingWindow;
import com.duapps.screen.recorder.utils.PermissionHelper;

public class PermissionGuideWindow extends FloatingWindow {
    private static PermissionGuideWindow instance;
    private CancelableCountdown countdown;

    /**
     * Built on the application context, so the static instance doesn't keep the caller's context.
     */
    private PermissionGuideWindow(Context context) {
        super(context.getApplicationContext());
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;

        View contentView = createContentView(context.getApplicationContext());
        setContent(contentView);
    }

    public static PermissionGuideWindow getInstance(Context context) {
        if (null == instance) {
            synchronized (PermissionGuideWindow.class) {
                if (null == instance) {
                    instance = new PermissionGuideWindow(context);
                }
            }
        }

        return instance;
    }

    private View createContentView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with contentContainer as parent only for its layout params; setContent attaches
        // it afterwards.
        View contentView = inflater.inflate(R.layout.durec_permission_guidance, contentContainer, false);
        TextView hintView = (TextView) contentView.findViewById(R.id.hint);
        hintView.setText(context.getString(R.string.dugif_request_accessibility_permission_hint));
        contentView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return contentView;
    }

    /**
     * Shows the switch icon for NOTIFICATION and the text for USAGE_ACCESS, hiding the other.
     * These views are looked up in contentContainer, so the content must already be set.
     */
    public void showState(PermissionType permissionType) {
        switch (permissionType) {
            case NOTIFICATION:
                contentContainer.findViewById(R.id.icon_state_switch).setVisibility(View.VISIBLE);
                contentContainer.findViewById(R.id.text_state).setVisibility(View.GONE);
                break;
            case USAGE_ACCESS:
                contentContainer.findViewById(R.id.text_state).setVisibility(View.VISIBLE);
                contentContainer.findViewById(R.id.icon_state_switch).setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    @Override
    protected String getTag() {
        return "权限引导申请底部弹框";
    }

    @Override
    public void show() {
        super.show();

        contentContainer.setAlpha(0.5f);
        contentContainer.animate().alpha(1).start();

        // Counts from each show(); dismiss() cancels it, so it cannot close a later showing.
        countdown = CancelableCountdown.start(5 * 1000L, new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
        // Registered under the class's simple name, which dismiss() uses to unregister; the
        // callback returns true after closing the window.
        PermissionHelper.register(context, getClass().getSimpleName(), new PermissionHelper.PermissionCallback() {
            @Override
            public boolean onTrigger() {
                dismiss();
                return true;
            }
        });
    }

    /**
     * Clears only the static reference; the window itself is not dismissed here.
     */
    public void releaseInstance() {
        if (null != instance) {
            instance = null;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // countdown is null before the first show().
        if (countdown != null) {
            countdown.cancel();
        }
        PermissionHelper.unregister(context, getClass().getSimpleName());
    }

    public enum PermissionType {
        NOTIFICATION,
        USAGE_ACCESS
    }
}
