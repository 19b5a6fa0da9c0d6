/*
 * Guides the user to the floating GIF recording window. The layout is designed for a
 * 1080-pixel-wide screen and is rescaled to the actual width after initViews sets it. The guide
 * closes in three ways: onClickGotIt, a local "start_click" broadcast caught by finishReceiver, or
 * the permission callback registered under "RecordResultActivity". Every close goes through
 * finish, which enables the float window and plays a slide-out animation. Both registrations made
 * in onPostInit are removed in onDestroy, and onStart and onStop send usage reports.
 */
package com.duapps.gifmaker.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briromex.base.thread.BackgroundExecutor;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.gif.GifFloatManager;
import com.duapps.screen.recorder.main.recorder.floatwindow.ScreenUtils;
import com.duapps.screen.recorder.utils.PermissionHelper;

public class GIFFloatWindowGuidance extends BaseActivity {

    /**
     * Closes the guide when a local broadcast with action "start_click" arrives. The receiver is
     * registered in onPostInit and unregistered in onDestroy.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && TextUtils.equals(intent.getAction(), RECEIVER_FINISH_KEY)) {
                finish();
            }

        }
    };

    /**
     * The same action is used in the IntentFilter registered in onPostInit and in the receiver's
     * check, which keeps the two matched.
     */
    private static final String RECEIVER_FINISH_KEY = "start_click";

    /**
     * Both getters read the declared LayoutParams size, not the measured size, and cast to
     * RelativeLayout.LayoutParams, so the view's parent must be a RelativeLayout.
     */
    private int getViewHeight(View view) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).height;
    }

    private int getViewWidth(View view) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).width;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, GIFFloatWindowGuidance.class);
        context.startActivity(intent);
    }

    /**
     * Each scale helper multiplies one LayoutParams value in place, and the compound assignment
     * truncates back to int, so 100 scaled by 0.6667 becomes 66. setLayoutParams is then called so
     * the new value is laid out.
     */
    private void scaleLeftMargin(View view, float scale) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin *= scale;
        view.setLayoutParams(lp);
    }

    private void scaleTopMargin(View view, float scale) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.topMargin *= scale;
        view.setLayoutParams(lp);
    }

    private void scaleBottomMargin(View view, float scale) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.bottomMargin *= scale;
        view.setLayoutParams(lp);
    }

    private void scaleHeight(View view, float scale) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.height *= scale;
        view.setLayoutParams(lp);
    }

    private void scaleWidth(View view, float scale) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.width *= scale;
        view.setLayoutParams(lp);

    }

    /**
     * Works out one factor from the screen width and applies it to the sizes, margins and text
     * sizes of the guide image, both hints and the OK button.
     */
    private void scaleViewsToScreen() {
        View guidance = findViewById(R.id.guidance);
        //以1080为标准调整像素比例
        int viewWidth = getViewWidth(guidance);
        int screenW = ScreenUtils.getScreenWidth(this);
        // The viewWidth terms cancel, leaving screenW / 1080f. On a 720-pixel-wide screen the
        // scale is about 0.667, so a 900-pixel width becomes 600.
        float scale = (viewWidth / 1080f) * screenW / viewWidth;
        scaleWidth(guidance, scale);
        scaleHeight(guidance, scale);
        TextView recordHint = (TextView) findViewById(R.id.record_hint);
        scaleTopMargin(recordHint, scale);
        scaleLeftMargin(recordHint, scale);
        scaleWidth(recordHint, scale);

        TextView closeHint = (TextView) findViewById(R.id.close_hint);
        scaleBottomMargin(closeHint, scale);
        scaleWidth(closeHint, scale);
        // getTextSize returns pixels, so the size is set back with COMPLEX_UNIT_PX to avoid a
        // second density conversion.
        recordHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, recordHint.getTextSize() * scale);
        closeHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeHint.getTextSize() * scale);

        TextView button = (TextView) findViewById(R.id.btn_ok);
        scaleWidth(button, scale);
        scaleHeight(button, scale);
        scaleTopMargin(button, scale);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * scale);
        // The height is read after scaleHeight, so the radius follows the scaled button. Half the
        // height gives fully rounded ends: a 120-pixel-tall button gets radius 60.
        int height = getViewHeight(button);
        int r = height / 2;
        // RoundRectShape takes eight values, an x and a y radius for each corner. The null inner
        // rectangle gives a solid shape with no hole.
        float[] outerR = new float[] {r, r, r, r, r, r, r, r};
        RoundRectShape roundRectShape = new RoundRectShape(outerR, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.dugif_colorPrimary_normal));
        button.setBackground(shapeDrawable);
    }

    @Override
    public void finish() {
        super.finish();
        // The float window is enabled on every finish. onClickGotIt and onTrigger call it again
        // afterwards, so it runs twice for those closes.
        GifFloatManager.enableGifFloat(GIFMakerApp.getInstance());
        // Set after super.finish so the closing uses the slide-out animation and no enter
        // animation plays.
        overridePendingTransition(0, R.anim.durec_slide_out_left);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.gif_float_window_guidance);
        // Scaling is handed to BackgroundExecutor rather than run inline within initViews.
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                scaleViewsToScreen();
            }
        });
    }

    @Override
    protected void onPostInit() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVER_FINISH_KEY);
        // Registered through LocalBroadcastManager, so only broadcasts sent through it inside this
        // app reach finishReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,intentFilter);
        // Registered under RecordResultActivity's simple name. onTrigger closes the guide and
        // returns true.
        PermissionHelper.register(this, "RecordResultActivity", new PermissionHelper.PermissionCallback() {
            @Override
            public boolean onTrigger() {
                finish();
                GifFloatManager.enableGifFloat(GIFMakerApp.getInstance());
                return true;
            }
        });
    }

    @Override
    public String getActivityAlias() {
        return "录制 GIF 悬浮框引导";
    }

    public void onClickGotIt(View v) {
        finish();
        GifFloatManager.enableGifFloat(GIFMakerApp.getInstance());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from onPostInit, using the same key and the same receiver
        // instance.
        PermissionHelper.unregister(this, "RecordResultActivity");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The report is sent on every onStart, so a guide brought back to the foreground is
        // counted again; onStop sends the matching end report.
        UsageReporter.reportRecGifGuide();
    }

    @Override
    protected void onStop() {
        super.onStop();
        UsageReporter.reportRecGuideEnd();
    }
}
