package com.daldato.notify.ui;

import com.duapps.gif.emoji.gifmaker.R;

/**
 * The app resources the notify views use, under the names the views look them up by.
 */
public final class UiResources {

    public static final class ViewIds {
        public static final int notify_share_btn_layout = R.id.notify_share_btn_layout;
        public static final int share_list = R.id.share_list;
        public static final int btn_close = R.id.btn_close;
        public static final int push_image = R.id.push_image;
        public static final int btn_ok = R.id.btn_ok;
        public static final int button_layer = R.id.button_layer;
        public static final int btn_splash_ok = R.id.btn_splash_ok;
        public static final int btn_splash_timer = R.id.btn_splash_timer;
        public static final int btn_splash_skip = R.id.btn_splash_skip;
        public static final int splash_progress = R.id.splash_progress;
    }

    public static final class StringIds {
        public static final int splash_timer_tips = R.string.splash_timer_tips;
    }

    public static final class LayoutIds {
        public static final int notify_push_simple = R.layout.notify_push_simple;
    }
}
