/*
 * Shows a full-screen guidance page whose two background images are sized from the screen width,
 * and closes after reporting the OK tap. BaseActivity's onCreate calls initViews and then
 * onPostInit, which is empty here.
 */
package com.duapps.gifmaker.ui.fragment;

import android.view.View;
import android.view.WindowManager;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.autoemoji.cache.KeyboardReporter;
import com.duapps.gifmaker.ui.activity.BaseActivity;
import com.duapps.gifmaker.util.ViewUtils;
import com.duapps.screen.recorder.main.recorder.floatwindow.ScreenUtils;

public class GIFKeyboardGuidanceActivity extends BaseActivity {

    @Override
    protected void initViews() {
        // 设置全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 声明开启下拉状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.gif_keyboard_guidance);
        int screenWidth = ScreenUtils.getScreenWidth(getBaseContext());
        // Multiplying before dividing keeps integer precision and the 1080:1290 ratio, e.g. a
        // 720-pixel-wide screen gives 720*1290/1080 = 860 pixels.
        int height = screenWidth * 1290 / 1080;
        ViewUtils.setHeight(findViewById(R.id.top_bg), height);
        // The same scaling for the bottom image: 720*779/1080 truncates to 519 pixels.
        height = screenWidth * 779 / 1080;
        ViewUtils.setHeight(findViewById(R.id.bottom_bg), height);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardReporter.reportKeyboardOk();
                finish();
            }
        });
    }

    @Override
    protected void onPostInit() {

    }

    @Override
    public String getActivityAlias() {
        // BaseActivity throws IllegalStateException in onCreate if this returns null or an empty
        // string.
        return "GIF 键盘引导";
    }
}
