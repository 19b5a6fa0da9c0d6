/*
 * A full-screen dialog view that adds itself straight to the WindowManager rather than using an
 * Activity window. The constructor builds the window params, inflates durec_dialog into the view
 * and caches its parts; callers set the title, message, body and listeners, then call show().
 * While attached, a receiver for close-system-dialogs broadcasts is registered. cancel() runs the
 * cancel listener and then dismiss(), which removes the view and runs the dismiss listener; when
 * the cancelable flag is set, the back key, the home key and taps that no child handles all lead
 * to cancel().
 */
package com.duapps.screen.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briromex.base.log.Logger;
import com.duapps.gif.emoji.gifmaker.R;

/**
 * 通用对话框
 */
@SuppressWarnings("unused")
public class CommonDialog extends FrameLayout {
    private static final String TAG = CommonDialog.class.getSimpleName();

    private WindowManager.LayoutParams params;
    private boolean cancelableOnTouchOutside;
    private OnDismissListener dismissListener;
    private OnCancelListener cancelListener;
    private OnCloseListener closeListener;
    protected final WindowManager windowManager;
    
    private TextView titleView;
    private TextView messageView;
    private View titlePanel;
    private FrameLayout contentPanel;
    private TextView positiveButton;
    private TextView negativeButton;
    private View closeButton;
    private View buttonPanel;
    private View quickActionLine;

    private boolean showing = false;
    // 按钮控件间的间隔
    private int buttonMargin = 0;

    /**
     * The window params are built before inflation, and initViews must come after setContentView
     * because it looks views up in the inflated tree.
     */
    public CommonDialog(Context context) {
        super(context);
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        initWindowParams();
        setFocusable(true);
        setContentView(R.layout.durec_dialog);
        initViews();
    }

    private void initViews(){
        titleView = (TextView) findViewById(R.id.title);
        titlePanel = findViewById(R.id.title_panel);
        closeButton = findViewById(R.id.dialog_close);
        messageView = (TextView) findViewById(R.id.message);
        contentPanel = (FrameLayout) findViewById(R.id.content_panel);

        positiveButton = (TextView) findViewById(R.id.pos_btn);
        negativeButton = (TextView) findViewById(R.id.neg_btn);
        buttonPanel = findViewById(R.id.btn_panel);
        quickActionLine = findViewById(R.id.briromex_quickaction_line);

        // The cast requires pos_btn's parent in durec_dialog to be a LinearLayout, or the
        // constructor throws ClassCastException.
        buttonMargin = ((LinearLayout.LayoutParams)positiveButton.getLayoutParams()).leftMargin;
    }

    private void initWindowParams(){
        // The window type comes from FloatingWindow's normal-mode choice. MATCH_PARENT in both
        // directions makes the dialog's root fill the screen, so taps outside the inflated panels
        // reach onTouchEvent.
        int windowType = FloatingWindow.getWindowType(getContext());
        params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.RGBA_8888);
        params.dimAmount = 0.5f;
        params.windowAnimations = R.style.durec_common_dialog_anim;
    }

    /**
     * 注册home键点击事件监听
     */
    private void registerHomeKeyReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // This is called from onAttachedToWindow, so the receiver is registered only while the
        // view is in the window manager.
        getContext().registerReceiver(homeKeyReceiver, filter);
    }

    /**
     * 移除home键点击事件监听
     */
    private void unregisterHomeKeyReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException on this
        // platform; here the error is only logged.
        try {
            getContext().unregisterReceiver(homeKeyReceiver);
        } catch(Exception e) {
            Logger.debug(TAG, "unregisterHomeKeyReceiver error:" + e.getMessage());
        }
    }

    private void setContentView(int layoutId){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this);
    }

    /**
     * 监听home键事件
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The system sends this broadcast for several reasons. Only the "homekey" reason
            // cancels, and only when the dialog is cancelable.
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                //是点击了home键
                if(cancelableOnTouchOutside && TextUtils.equals(reason, "homekey"))
                    cancel();
            }
        }
    };

    /**
     * The flag is set before addView. If addView throws, the flag is cleared again so that a later
     * show() can retry.
     */
    public synchronized void show(){
        if(!showing) {
            showing = true;
            try {
                windowManager.addView(this, params);
            } catch (Exception e) {
                showing = false;
                e.printStackTrace();
            }
        }
    }

    public void dismiss(){
        // The flag is cleared before removeView, so a repeated call does nothing. The dismiss
        // listener runs only if removeView returns normally, and any exception from either call is
        // swallowed.
        if(showing){
            showing = false;
            try{
                windowManager.removeView(this);
                if(dismissListener != null)
                    dismissListener.onDismiss(this);
            }catch (Exception e){}
        }
    }

    /**
     * 取消显示
     */
    public void cancel() {
        // The cancel listener runs while the view is still attached. Afterwards, dismiss also
        // fires the dismiss listener if the dialog was showing.
        if (cancelListener != null)
            cancelListener.onCancel(this);
        dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the dialog is cancelable, every back event is consumed and cancels it. Because
        // dismiss checks showing, a second event does not remove the view again.
        if(cancelableOnTouchOutside && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            // dispatchKeyEvent 会执行2次：down事件/up事件
            cancel();
            return true;
        }else{
            return super.dispatchKeyEvent(event);
        }
    }

    public WindowManager.LayoutParams getWindowParams(){
        return params;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerHomeKeyReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterHomeKeyReceiver();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reach here only if no child consumed them, so taps on the panels do not cancel.
        // Returning true for every action keeps the rest of the gesture coming to this view.
        if(cancelableOnTouchOutside && event.getAction() == MotionEvent.ACTION_DOWN){
            cancel();
        }
        return true;
    }

    public void setCanceledOnTouchOutside(boolean show){
        cancelableOnTouchOutside = show;
    }

    /**
     * @param visible 设置关闭按钮的可见性
     */
    public void setCloseVisibility(boolean visible){
        // The close button cancels even when setCanceledOnTouchOutside(false) was called.
        if(visible) {
            closeButton.setVisibility(VISIBLE);
            // The built-in click handler cancels the dialog. OnCloseListener declares no method,
            // so it is not called here.
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }else{
            closeButton.setVisibility(GONE);
        }
    }

    /**
     * @param height 当设置setView之后，其内部布局最大高度不要超过height, 单位：像素
     */
    public void setMaxHeight(int height){
        // The value is read only when setView wraps a body, so this must be called before setView
        // to affect that body.
        maxHeight = height;
    }
    private int maxHeight = 30000;

    /**
     * @param id 设置 message 内容
     */
    public void setMessage(int id){
        setMessage(getContext().getString(id));
    }

    /**
     * A null message hides the view; any non-null string, including an empty one, shows it.
     */
    public void setMessage(String msg){
        if(msg == null){
            messageView.setVisibility(GONE);
        }else{
            if(messageView.getVisibility() != VISIBLE)
                messageView.setVisibility(VISIBLE);
            messageView.setText(msg);
        }
    }

    /**
     * 设置取消监听
     */
    public void setOnCancelListener(OnCancelListener listener){
        cancelListener = listener;
    }

    /**
     * 设置关闭监听
     */
    public void setOnCloseListener(OnCloseListener listener){
        closeListener = listener;
    }

    /**
     * 设置消失监听
     */
    public void setOnDismissListener(OnDismissListener listener){
        dismissListener = listener;
    }

    /**
     * @param titleString 设置 titleview 内容
     */
    public void setTitle(String titleString){
        // A null title hides the whole panel; a non-null title shows the panel, the text and the
        // quick action line together.
        if(titleString == null){
            titlePanel.setVisibility(GONE);
        }else{
            if(titlePanel.getVisibility() != VISIBLE)
                titlePanel.setVisibility(VISIBLE);
            titleView.setVisibility(VISIBLE);
            quickActionLine.setVisibility(VISIBLE);
            titleView.setText(titleString);
        }
    }

    /**
     * 设置内部body布局
     */
    public void setView(View body){
        // Each call adds another wrapper without removing earlier ones, so bodies stack in the
        // FrameLayout. A null body changes nothing.
        if(body != null){
            messageView.setVisibility(GONE);

            MaxHeightLayout wrapper = new MaxHeightLayout(body);
            wrapper.setMaxHeight(maxHeight);
            contentPanel.addView(wrapper);
        }
    }

    public interface OnDismissListener{
        void onDismiss(CommonDialog dialog);
    }

    public interface OnCancelListener{
        void onCancel(CommonDialog dialog);
    }

    public interface OnCloseListener{
    }

    class MaxHeightLayout extends FrameLayout {
        private int maxHeight;
        public MaxHeightLayout(View body){
            super(body.getContext());
            addView(body);
        }
        public void setMaxHeight(int height){
            maxHeight = height;
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int newSpec;
            // Example: with maxHeight 800 and a parent spec of EXACTLY 1200, the limit is min(800,
            // 1200) = 800 and the child gets AT_MOST 800. Under UNSPECIFIED the limit stays 800. A
            // maxHeight of zero passes the parent's spec through unchanged.
            if(maxHeight == 0)
                newSpec = heightMeasureSpec;
            else {
                int limit = maxHeight;
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
                    limit = Math.min(limit, MeasureSpec.getSize(heightMeasureSpec));
                newSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, newSpec);
        }
    }
}
