/*
 * Collects picker options into a Bundle under fixed string keys and turns them into an Intent
 * aimed at MediaPickerActivity. Each setter writes one key and returns the builder for chaining.
 * start adds the request code to the same extras and launches through the fragment, so the result
 * is delivered to that fragment's onActivityResult.
 */
package com.duapps.gifmaker.mediapicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class MediaPicker {

    public static PickerBuilder newBuilder() {
        return new PickerBuilder();
    }

    /**
     * 通过build模式设置MediaPicker参数
     */
    public static class PickerBuilder {
        /**
         * One Intent is reused by every buildIntent call, so building twice hands out the same
         * object with the extras copied in again.
         */
        private Intent intent;
        private Bundle extras = new Bundle();

        public PickerBuilder() {
            intent = new Intent();
        }

        /**
         * The extras are copied into the Intent at this point, so a setter called afterwards only
         * takes effect on the next buildIntent call.
         */
        public Intent buildIntent(Context context) {
            intent.setClass(context, MediaPickerActivity.class);
            intent.putExtras(extras);
            return intent;
        }

        public PickerBuilder setParentPage(String parentPage) {
            extras.putString("PARENT_PAGE", parentPage);
            return this;
        }

        public void start(Context context, Fragment fragment, int requestCode) {
            // The request code is stored before buildIntent runs so that the launched activity can
            // read it from its extras.
            extras.putInt("REQUEST_CODE", requestCode);
            fragment.startActivityForResult(buildIntent(context), requestCode);
        }

        public PickerBuilder setMaxCount(int maxCount) {
            extras.putInt("MAX_COUNT", maxCount);
            return this;
        }

        public PickerBuilder setDataType(int dataType) {
            extras.putInt("DATA_TYPE", dataType);
            return this;
        }

        public PickerBuilder setShowCamera(boolean show) {
            extras.putBoolean("SHOW_CAMERA", show);
            return this;
        }

        public PickerBuilder setPreviewEnabled(boolean previewEnabled) {
            extras.putBoolean("PREVIEW_ENABLED", previewEnabled);
            return this;
        }

        public PickerBuilder setShowDirectoryChooserAtBottom(boolean showAtBottom) {
            extras.putBoolean("SHOW_DIRECTORY_CHOOSER_AT_BOTTOM", showAtBottom);
            return this;
        }

        public PickerBuilder setShowTab(boolean showTab) {
            extras.putBoolean("SHOW_TAB", showTab);
            return this;
        }

        public PickerBuilder setShowSelectedAtBottom(boolean show) {
            extras.putBoolean("SHOW_SELECTED_AT_BOTTOM", show);
            return this;
        }

        public PickerBuilder setShowOnlyGif(boolean show) {
            extras.putBoolean("SHOW_ONLY_GIF", show);
            return this;
        }
    }
}
