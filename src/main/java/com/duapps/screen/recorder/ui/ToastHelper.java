/*
 * Static helpers that show a toast using the app's own layout. Every overload funnels into
 * showToast(Context, String, int), which puts the text into that layout and shows it; the
 * overloads without a Context take GIFMakerApp.getInstance().
 */
package com.duapps.screen.recorder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;

public class ToastHelper {

    /**
     * 显示toast
     */
    public static void showToast(int id) {
        // The application instance stands in for a caller's context, so this overload needs no
        // Context from the caller.
        Context ctx = GIFMakerApp.getInstance();
        String text = ctx.getString(id);
        showToast(ctx, text);
    }

    /**
     * 显示toast
     */
    public static void showToast(Context context, int id){
        showToast(context, context.getString(id));
    }

    /**
     * 显示toast
     */
    public static void showToast(Context context, String text){
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * 显示toast
     */
    public static void showToast(Context context, String text, int duration) {
        // The layout must contain a FontTextView with id durec_toast_msg, or the cast or setText
        // fails.
        View toast = LayoutInflater.from(context).inflate(R.layout.durec_toast_layout, null);
        FontTextView textView = (FontTextView) toast.findViewById(R.id.durec_toast_msg);
        textView.setText(text);

        Toast tst = new Toast(context);
        tst.setView(toast);
        tst.setDuration(duration);
        tst.show();
    }

    public static void showToast(String text){
        showToast(GIFMakerApp.getInstance(), text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, int id) {
        showLongToast(context, context.getString(id));
    }

    public static void showLongToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }
}
